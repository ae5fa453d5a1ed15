/*
 * Handles a player's death during a match and runs the respawn countdown. handleDeath records the
 * kill, then either eliminates the player when the team's bed is gone or puts them in the arena's
 * respawn map with the configured seconds. In both cases a task two ticks later respawns them as a
 * spectator. tickRespawns takes one off each countdown per call. At zero it returns the player to
 * the team spawn, or eliminates them if the bed fell meanwhile. A death is handled only when
 * ArenaGuard's lockPlayer succeeds, and that lock is held until elimination finishes or the
 * countdown ends.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.CorTime;
import br.quatalix.model.PlayerState;
import br.quatalix.model.TimeArena;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import br.quatalix.notify.ArenaGuard;
import br.quatalix.notify.ArenaTaskRegistry;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.NmsPackets;

/**
 * Gerencia morte, respawn e eliminacao de jogadores.
 *
 * Se a cama do time ainda existe, o jogador entra em RESPAWNING e aguarda a
 * contagem; se a cama ja foi quebrada, ele vira espectador.
 */
public class RespawnManager {

    private final JavaPlugin plugin;
    /**
     * Optional; null skips every session-state update.
     */
    private final PlayerSessionManager playerStates;
    /**
     * Optional per-player lock; null skips all locking.
     */
    private final ArenaGuard arenaGuard;
    /**
     * Optional; when present, delayed tasks are registered under the player's UUID so tickRespawns
     * can cancel them by id.
     */
    private final ArenaTaskRegistry taskRegistry;

    public RespawnManager(JavaPlugin plugin, PlayerSessionManager playerStates, ArenaGuard arenaGuard, ArenaTaskRegistry taskRegistry) {
        this.plugin = plugin;
        this.playerStates = playerStates;
        this.arenaGuard = arenaGuard;
        this.taskRegistry = taskRegistry;
    }

    /**
     * Acts only on players whose arena is EM_JOGO; killer may be null.
     */
    public void handleDeath(final ArenaManager arenaManager, final Player player, Player killer) {
        if (arenaManager == null || player == null) {
            return;
        }

        final Arena arena = arenaManager.findPlayerArena(player);
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO) {
            return;
        }

        // The lock is released on the early returns below, in the delayed elimination task and by
        // tickRespawns. On the respawn path it stays held through the whole countdown.
        if (arenaGuard != null && !arenaGuard.lockPlayer(player.getUniqueId())) {
            return;
        }

        CorTime teamColor = arena.getTimeJogador().get(player.getUniqueId());
        if (teamColor == null) {
            if (arenaGuard != null) {
                arenaGuard.unlockPlayer(player.getUniqueId());
            }
            return;
        }

        final TimeArena team = arena.getTime(teamColor);
        if (team == null) {
            if (arenaGuard != null) {
                arenaGuard.unlockPlayer(player.getUniqueId());
            }
            return;
        }

        // A death with the bed already gone is a final kill. It credits the killer with a final
        // kill, and sendDeathMessage receives false as its last argument.
        boolean finalKill = !team.isCamaViva();
        registerKill(arenaManager, arena, player, killer, finalKill);
        arenaManager.sendDeathMessage(arena, player, killer, !finalKill);

        // The player leaves the active members, the respawn map and the player list before the
        // task runs, so getTeamPlayers stops counting them.
        if (finalKill) {
            team.getMembrosAtivos().remove(player.getUniqueId());
            arena.getRespawns().remove(player.getUniqueId());
            arena.getJogadores().remove(player.getUniqueId());
            arena.getEspectadores().add(player.getUniqueId());
            if (playerStates != null) {
                playerStates.setState(player, PlayerState.SPECTATOR, arena);
            }
            player.sendMessage(ChatUtil.color("&8[&cFinal&8] &fSua cama foi destruida. Voce foi eliminado."));
            // Runs two ticks after the death. It respawns the player in spectator mode and calls
            // checkTeamsAlive only after unlocking, so the team check already sees the player
            // removed.
            Runnable task = new Runnable() {
                public void run() {
                    player.spigot().respawn();
                    player.setGameMode(GameMode.SPECTATOR);
                    if (arena.getCentroMapa() != null) {
                        arenaManager.teleportSafely(player, arena.getCentroMapa());
                    }
                    arenaManager.broadcast(arena, "&8[&4Final&8] &f" + arenaManager.getColoredName(arena, player) + " &7foi eliminado da partida.");
                    NmsPackets.sendTitle(player, "&c&lELIMINADO", "&7Sua cama ja foi destruida", 5, 30, 10);
                    NmsPackets.sendActionBar(player, "&7Agora voce esta apenas espectando.");
                    player.playSound(player.getLocation(), Sound.WITHER_DEATH, 0.8f, 1.2f);
                    if (arenaGuard != null) {
                        arenaGuard.unlockPlayer(player.getUniqueId());
                    }
                    arenaManager.checkTeamsAlive(arena);
                }
            };
            if (taskRegistry != null) {
                taskRegistry.register(player.getUniqueId(), Bukkit.getScheduler().runTaskLater(plugin, task, 2L));
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, task, 2L);
            }
            return;
        }

        // The player leaves the active members but stays in the player list and the respawn map,
        // which keeps getTeamPlayers counting them as alive during the countdown.
        team.getMembrosAtivos().remove(player.getUniqueId());
        arena.getJogadores().add(player.getUniqueId());
        arena.getEspectadores().remove(player.getUniqueId());
        // The countdown starts at getRespawnSeconds and is lowered by tickRespawns.
        arena.getRespawns().put(player.getUniqueId(), arenaManager.getRespawnSeconds());
        if (playerStates != null) {
            playerStates.setState(player, PlayerState.RESPAWNING, arena);
        }
        player.sendMessage(ChatUtil.color("&8[&eRespawn&8] &fVoce vai renascer em &a" + arenaManager.getRespawnSeconds() + "s&f."));

        // While waiting, the player stays in spectator mode at the map centre, or at the team
        // spawn when no centre is set.
        final Runnable task = new Runnable() {
            public void run() {
                player.spigot().respawn();
                player.setGameMode(GameMode.SPECTATOR);
                if (arena.getCentroMapa() != null) {
                    arenaManager.teleportSafely(player, arena.getCentroMapa());
                } else {
                    arenaManager.teleportSafely(player, arenaManager.getTeamSpawn(team));
                }
                arenaManager.updateVisibility(arena);
            }
        };
        if (taskRegistry != null) {
            taskRegistry.register(player.getUniqueId(), Bukkit.getScheduler().runTaskLater(plugin, task, 2L));
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, 2L);
        }
    }

    /**
     * Each call lowers every countdown by one. Example: an entry at 4 becomes 3 and is stored,
     * showing an action bar plus a title and a sound because 3 is at most 3. An entry at 1 becomes
     * 0, and the player is brought back or eliminated.
     */
    public void tickRespawns(ArenaManager arenaManager, Arena arena) {
        if (arenaManager == null || arena == null) {
            return;
        }

        // Looping over a copy lets the loop put and remove entries in the live respawn map without
        // disturbing the iteration.
        Map<UUID, Integer> snapshot = new HashMap<UUID, Integer>(arena.getRespawns());
        for (Map.Entry<UUID, Integer> entry : snapshot.entrySet()) {
            UUID playerId = entry.getKey();
            int left = entry.getValue().intValue() - 1;
            Player player = Bukkit.getPlayer(playerId);
            // Bukkit.getPlayer gives null for a player who is not online. Their entry, session,
            // pending task and lock are all cleared so nothing is left waiting for them.
            if (player == null) {
                arena.getRespawns().remove(playerId);
                if (playerStates != null) {
                    playerStates.removeSession(playerId);
                }
                if (taskRegistry != null) {
                    taskRegistry.cancel(playerId);
                }
                if (arenaGuard != null) {
                    arenaGuard.unlockPlayer(playerId);
                }
                continue;
            }

            if (left > 0) {
                arena.getRespawns().put(playerId, left);
                NmsPackets.sendActionBar(player, "&eRespawn em &f" + left + "s");
                if (left <= 3) {
                    NmsPackets.sendTitle(player, "&c&l" + left, "&fVoce vai renascer em instantes", 0, 15, 5);
                    player.playSound(player.getLocation(), Sound.NOTE_PLING, 0.8f, 1.7f);
                }
                continue;
            }

            // The entry is removed and any pending task for the player is cancelled before the
            // outcome is decided.
            arena.getRespawns().remove(playerId);
            if (taskRegistry != null) {
                taskRegistry.cancel(playerId);
            }

            CorTime teamColor = arena.getTimeJogador().get(playerId);
            TimeArena team = arena.getTime(teamColor);
            // Respawn needs the team to exist, its bed to stand and a spawn to be set. Otherwise
            // the player is eliminated here with the same list and state changes as a final kill,
            // but at once and without a respawn call.
            boolean canRespawn = team != null && team.isCamaViva() && team.getSpawn() != null;
            if (!canRespawn) {
                if (team != null) {
                    team.getMembrosAtivos().remove(playerId);
                }
                arena.getJogadores().remove(playerId);
                arena.getEspectadores().add(playerId);
                if (playerStates != null) {
                    playerStates.setState(player, PlayerState.SPECTATOR, arena);
                }
                player.setGameMode(GameMode.SPECTATOR);
                if (arena.getCentroMapa() != null) {
                    arenaManager.teleportSafely(player, arena.getCentroMapa());
                }
                arenaManager.broadcast(arena, "&8[&4Final&8] &f" + arenaManager.getColoredName(arena, player) + " &7foi eliminado da partida.");
                NmsPackets.sendTitle(player, "&c&lELIMINADO", "&7Sua cama ja foi destruida", 5, 30, 10);
                NmsPackets.sendActionBar(player, "&7Agora voce esta apenas espectando.");
                player.playSound(player.getLocation(), Sound.WITHER_DEATH, 0.8f, 1.2f);
                if (arenaGuard != null) {
                    arenaGuard.unlockPlayer(playerId);
                }
                // Runs after the player has moved to spectators and been unlocked, so the team
                // check no longer counts them.
                arenaManager.checkTeamsAlive(arena);
                continue;
            }

            // The player rejoins the active members and player list, then is moved to the team
            // spawn in survival mode and given the starting kit.
            team.getMembrosAtivos().add(playerId);
            arena.getJogadores().add(playerId);
            arena.getEspectadores().remove(playerId);
            if (playerStates != null) {
                playerStates.setState(player, PlayerState.IN_GAME, arena);
            }
            arenaManager.teleportSafely(player, arenaManager.getTeamSpawn(team));
            player.setGameMode(GameMode.SURVIVAL);
            arenaManager.updatePlayerVisibility(player);
            arenaManager.giveStartingKit(player, team);
            // Two ticks later the fall distance is reset, so distance built up before the teleport
            // is not applied, and visibility is refreshed again.
            if (taskRegistry != null) {
                taskRegistry.register(playerId, Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                    public void run() {
                        player.setFallDistance(0.0f);
                        arenaManager.updateVisibility(arena);
                    }
                }, 2L));
            } else {
                Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                    public void run() {
                        player.setFallDistance(0.0f);
                        arenaManager.updateVisibility(arena);
                    }
                }, 2L);
            }
            NmsPackets.sendTitle(player, "&a&lRESPAWN", "&fVoce voltou para a partida", 5, 25, 10);
            NmsPackets.sendActionBar(player, "&eVolte para a luta e proteja sua cama.");
            player.playSound(player.getLocation(), Sound.ORB_PICKUP, 1.0f, 1.5f);
            // Released only here at the end of the countdown, pairing with the lock taken in
            // handleDeath.
            if (arenaGuard != null) {
                arenaGuard.unlockPlayer(playerId);
            }
        }
    }

    /**
     * Always records the victim's death. A kill is credited only when the killer exists, is not
     * the victim and is in the same arena per isSameArena. A final kill is credited on top of that
     * when the bed was already gone.
     */
    private void registerKill(ArenaManager arenaManager, Arena arena, Player victim, Player killer, boolean finalKill) {
        if (arenaManager == null || arena == null || victim == null) {
            return;
        }

        UUID victimId = victim.getUniqueId();
        arena.registrarMortePartida(victimId);

        if (killer == null || killer.getUniqueId().equals(victimId)) {
            return;
        }

        Arena killerArena = arenaManager.findPlayerArena(killer);
        if (killerArena == null || !arenaManager.isSameArena(killerArena, arena)) {
            return;
        }

        arena.registrarKillPartida(killer.getUniqueId());
        if (finalKill) {
            arena.registrarFinalKillPartida(killer.getUniqueId());
        }
    }
}
