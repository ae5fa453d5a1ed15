/*
 * Maps an arena's stored ArenaEstado to a GameState and back, and checks state changes against a
 * fixed transition table. Reads go through getGameState, which treats a missing arena or state as
 * EDITING. Every write ends in applyState. changeState checks the move against isValidTransition
 * first, while forceState and resetState write without that check. The class keeps no fields, so
 * one instance can serve any number of arenas.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.GameState;

public class ArenaStateManager {

    /**
     * A null arena or null stored state reads as EDITING, so callers never get null back.
     */
    public GameState getGameState(Arena arena) {
        if (arena == null || arena.getEstado() == null) {
            return GameState.EDITING;
        }
        switch (arena.getEstado()) {
            case AGUARDANDO:
                return GameState.WAITING;
            case INICIANDO:
                return GameState.STARTING;
            case EM_JOGO:
                return GameState.IN_GAME;
            case FINALIZANDO:
                return GameState.ENDING;
            case RESETANDO:
                return GameState.RESETTING;
            case EDITANDO:
            default:
                return GameState.EDITING;
        }
    }

    /**
     * Returns true only when the state was actually written. It returns false for a null argument,
     * for a target equal to the current state and for a pair the table rejects. For example,
     * IN_GAME to WAITING is refused because IN_GAME allows only ENDING or RESETTING.
     */
    public boolean changeState(Arena arena, GameState target) {
        if (arena == null || target == null) {
            return false;
        }
        GameState current = getGameState(arena);
        // Equal states stop here, before the table is read, so EDITING to EDITING returns false
        // even though the table lists it.
        if (current == target) {
            return false;
        }
        if (!isValidTransition(current, target)) {
            return false;
        }
        applyState(arena, target);
        return true;
    }

    /**
     * Writes the target without the transition check, so a jump such as IN_GAME to EDITING goes
     * through; null arguments are ignored.
     */
    public void forceState(Arena arena, GameState target) {
        if (arena == null || target == null) {
            return;
        }
        applyState(arena, target);
    }

    /**
     * Picks WAITING when the arena reports itself configured and EDITING otherwise, skipping the
     * transition check like forceState.
     */
    public void resetState(Arena arena) {
        if (arena == null) {
            return;
        }
        applyState(arena, arena.configurada() ? GameState.WAITING : GameState.EDITING);
    }

    /**
     * Allowed moves for each source state; RESETTING, for instance, may lead only to WAITING or
     * EDITING.
     */
    private boolean isValidTransition(GameState from, GameState to) {
        switch (from) {
            case EDITING:
                return to == GameState.WAITING || to == GameState.EDITING;
            case WAITING:
                return to == GameState.STARTING || to == GameState.EDITING || to == GameState.RESETTING;
            case STARTING:
                return to == GameState.WAITING || to == GameState.IN_GAME || to == GameState.RESETTING;
            case IN_GAME:
                return to == GameState.ENDING || to == GameState.RESETTING;
            case ENDING:
                return to == GameState.RESETTING || to == GameState.WAITING || to == GameState.EDITING;
            case RESETTING:
                return to == GameState.WAITING || to == GameState.EDITING;
            default:
                return true;
        }
    }

    /**
     * Translates each GameState back to its ArenaEstado; this mapping must stay the inverse of
     * getGameState so a written state reads back unchanged.
     */
    private void applyState(Arena arena, GameState target) {
        switch (target) {
            case EDITING:
                arena.setEstado(ArenaEstado.EDITANDO);
                break;
            case WAITING:
                arena.setEstado(ArenaEstado.AGUARDANDO);
                break;
            case STARTING:
                arena.setEstado(ArenaEstado.INICIANDO);
                break;
            case IN_GAME:
                arena.setEstado(ArenaEstado.EM_JOGO);
                break;
            case ENDING:
                arena.setEstado(ArenaEstado.FINALIZANDO);
                break;
            case RESETTING:
                arena.setEstado(ArenaEstado.RESETANDO);
                break;
            default:
                arena.setEstado(ArenaEstado.EDITANDO);
                break;
        }
    }
}
