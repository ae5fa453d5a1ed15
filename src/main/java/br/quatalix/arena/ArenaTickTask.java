/*
 * Drives one step of each arena's lifecycle per call to tick, choosing the work from the game
 * state read after the arena's player list is refreshed. Waiting arenas check auto-start, starting
 * ones advance their countdown, running ones add one to the match time and run generators,
 * respawns and trap regeneration, and ending ones count down to a reset. The generator, trap and
 * upgrade managers are passed in per call, while the arena, state and respawn managers are fixed
 * at construction.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.GameState;

public class ArenaTickTask {

    private final ArenaManager arenaManager;
    private final ArenaStateManager arenaStateManager;
    private final RespawnManager respawnManager;

    public ArenaTickTask(ArenaManager arenaManager, ArenaStateManager arenaStateManager, RespawnManager respawnManager) {
        this.arenaManager = arenaManager;
        this.arenaStateManager = arenaStateManager;
        this.respawnManager = respawnManager;
    }

    /**
     * Match time grows by one per call while the arena stays in game, so the limit from
     * getMaxGameSeconds is reached after that many calls.
     */
    public void tick(ArenaGeneratorManager generators, TrapManager traps, UpgradeShop upgrades) {
        for (Arena arena : arenaManager.getAllArenas()) {
            arenaManager.refreshPlayers(arena);
            GameState state = arenaStateManager.getGameState(arena);

            switch (state) {
                case WAITING:
                    arenaManager.checkAutoStart(arena);
                    break;

                case STARTING:
                    arenaManager.advanceCountdown(arena);
                    break;

                case IN_GAME:
                    arena.setTempoPartida(arena.getTempoPartida() + 1);
                    generators.tick(arena);
                    respawnManager.tickRespawns(arenaManager, arena);
                    traps.applyRegeneration(arena, upgrades);

                    // Time limit reached: end the match without a winning team.
                    if (arena.getTempoPartida() >= arenaManager.getMaxGameSeconds()) {
                        arenaManager.endMatch(arena, null);
                        // continue moves straight to the next arena, so checkTeamsAlive is not run
                        // for a match that has just ended.
                        continue;
                    }

                    arenaManager.checkTeamsAlive(arena);
                    break;

                case ENDING:
                    // The end timer drops by one per call and, at zero or below, the arena is
                    // reset before its state; a timer of 3 resets on the third call.
                    arena.setTempoEncerramento(arena.getTempoEncerramento() - 1);
                    if (arena.getTempoEncerramento() <= 0) {
                        arenaManager.resetArena(arena);
                        arenaStateManager.resetState(arena);
                    }
                    break;

                case RESETTING:
                    arenaStateManager.resetState(arena);
                    break;
            }
        }
    }
}
