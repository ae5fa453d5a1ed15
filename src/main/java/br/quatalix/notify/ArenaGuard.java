/*
 * Keeps per-player locks and per-arena finalizing and resetting flags in concurrent collections,
 * and decides which player state changes are allowed. A true result from beginFinalize or
 * beginReset holds its flag until endFinalize or endReset clears it. The two flags for an arena
 * share one ArenaFlags entry keyed by arenaKey, which is created by a begin call and dropped once
 * both flags are clear. The log methods write to the plugin logger only while debug is on.
 */
package br.quatalix.notify;

import br.quatalix.model.Arena;
import br.quatalix.model.GameState;
import br.quatalix.model.PlayerState;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ArenaGuard {
    private final JavaPlugin plugin;
    /**
     * Not final, so setDebug can turn logging on or off while the plugin runs; each log method
     * reads it again on every call.
     */
    private boolean debug;
    private final Set<UUID> lockedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * An entry is created by the first begin call for an arena and removed by releaseFlagsIfIdle
     * once both of its flags are false.
     */
    private final ConcurrentMap<String, ArenaFlags> arenaFlags = new ConcurrentHashMap<>();

    public ArenaGuard(JavaPlugin plugin, boolean debug) {
        this.plugin = plugin;
        this.debug = debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * A null next is refused. Staying in the same state is accepted, and moving to LOBBY is
     * accepted from any state, including null. Otherwise LOBBY may go to ARENA_LOBBY or SPECTATOR,
     * and ARENA_LOBBY to IN_GAME or SPECTATOR. IN_GAME and RESPAWNING may go to each other or to
     * SPECTATOR, and SPECTATOR nowhere else. Example: IN_GAME to ARENA_LOBBY gives false.
     */
    public boolean canTransition(PlayerState state, PlayerState next) {
        if (next == null) {
            return false;
        } else if (state == next) {
            return true;
        } else if (next != PlayerState.LOBBY) {
            if (state == null) {
                // A null state can only reach LOBBY, which was already accepted above, so this
                // returns false.
                return next == PlayerState.LOBBY;
            } else {
                switch(state) {
                    case LOBBY:
                        return next == PlayerState.ARENA_LOBBY || next == PlayerState.SPECTATOR;
                    case ARENA_LOBBY:
                        return next == PlayerState.IN_GAME || next == PlayerState.SPECTATOR || next == PlayerState.LOBBY;
                    case IN_GAME:
                        return next == PlayerState.RESPAWNING || next == PlayerState.SPECTATOR || next == PlayerState.LOBBY;
                    case RESPAWNING:
                        return next == PlayerState.IN_GAME || next == PlayerState.SPECTATOR || next == PlayerState.LOBBY;
                    case SPECTATOR:
                        return next == PlayerState.LOBBY;
                    default:
                        return false;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * True only for the call that adds the UUID. Locking an already locked player returns false
     * until unlockPlayer runs, so this works as a try-lock.
     */
    public boolean lockPlayer(UUID uuid) {
        return uuid != null && this.lockedPlayers.add(uuid);
    }

    public void unlockPlayer(UUID uuid) {
        if (uuid != null) {
            this.lockedPlayers.remove(uuid);
        }
    }

    public boolean isPlayerLocked(UUID uuid) {
        return uuid != null && this.lockedPlayers.contains(uuid);
    }

    /**
     * Only one caller gets true until endFinalize clears the flag, because compareAndSet succeeds
     * only once; a null arena gets false. The resetting flag is separate, so an arena can be
     * finalizing and resetting at the same time.
     */
    public boolean beginFinalize(Arena arena) {
        String key = this.arenaKey(arena);
        if (key == null) {
            return false;
        } else {
            ArenaFlags flags = this.arenaFlags.computeIfAbsent(key, k -> new ArenaFlags());
            if (!flags.finalizing.compareAndSet(false, true)) {
                return false;
            } else {
                this.logLock("Arena entrando em finalizacao: " + key);
                return true;
            }
        }
    }

    /**
     * Clears the flag, then drops the arena's entry if resetting is also clear. An arena with no
     * entry is ignored and nothing is logged.
     */
    public void endFinalize(Arena arena) {
        String key = this.arenaKey(arena);
        if (key != null) {
            ArenaFlags flags = this.arenaFlags.get(key);
            if (flags != null) {
                flags.finalizing.set(false);
                this.releaseFlagsIfIdle(key, flags);
                this.logLock("Arena saiu da finalizacao: " + key);
            }
        }
    }

    /**
     * Makes the same claim as beginFinalize, but on the resetting flag. It succeeds even while the
     * arena is finalizing.
     */
    public boolean beginReset(Arena arena) {
        String key = this.arenaKey(arena);
        if (key == null) {
            return false;
        } else {
            ArenaFlags flags = this.arenaFlags.computeIfAbsent(key, k -> new ArenaFlags());
            if (!flags.resetting.compareAndSet(false, true)) {
                return false;
            } else {
                this.logLock("Arena entrando em reset: " + key);
                return true;
            }
        }
    }

    public void endReset(Arena arena) {
        String key = this.arenaKey(arena);
        if (key != null) {
            ArenaFlags flags = this.arenaFlags.get(key);
            if (flags != null) {
                flags.resetting.set(false);
                this.releaseFlagsIfIdle(key, flags);
                this.logLock("Arena saiu do reset: " + key);
            }
        }
    }

    public boolean isArenaLocked(Arena arena) {
        return this.isArenaBusy(arena);
    }

    /**
     * No entry means neither flag is set, so the arena reads as not busy.
     */
    public boolean isArenaBusy(Arena arena) {
        String key = this.arenaKey(arena);
        if (key == null) {
            return false;
        } else {
            ArenaFlags flags = this.arenaFlags.get(key);
            return flags != null && (flags.finalizing.get() || flags.resetting.get());
        }
    }

    public boolean isFinalizing(Arena arena) {
        String key = this.arenaKey(arena);
        if (key == null) {
            return false;
        } else {
            ArenaFlags flags = this.arenaFlags.get(key);
            return flags != null && flags.finalizing.get();
        }
    }

    public boolean isResetting(Arena arena) {
        String key = this.arenaKey(arena);
        if (key == null) {
            return false;
        } else {
            ArenaFlags flags = this.arenaFlags.get(key);
            return flags != null && flags.resetting.get();
        }
    }

    public void logStateChange(Player player, PlayerState from, PlayerState to, Arena arena) {
        if (this.debug && player != null) {
            String arenaName = arena == null ? "-" : arena.getNome();
            this.plugin.getLogger().info("[DEBUG][STATE] " + player.getName() + " : " + from + " -> " + to + " @ " + arenaName);
        }
    }

    public void logWin(Arena arena, String message) {
        if (this.debug) {
            this.plugin.getLogger().info("[DEBUG][WIN] " + (arena == null ? "-" : arena.getNome()) + " :: " + message);
        }
    }

    public void logArenaState(Arena arena, GameState state, String message) {
        if (this.debug) {
            this.plugin.getLogger().info("[DEBUG][ARENA] " + (arena == null ? "-" : arena.getNome()) + " :: " + state + " :: " + message);
        }
    }

    /**
     * Locale.ROOT keeps the key independent of the server locale. Lower-casing lets names such as
     * Arena1 and ARENA1 share one entry.
     */
    private String arenaKey(Arena arena) {
        return arena == null ? null : arena.getNome().toLowerCase(Locale.ROOT);
    }

    private void releaseFlagsIfIdle(String key, ArenaFlags flags) {
        if (key != null && flags != null) {
            if (!flags.finalizing.get() && !flags.resetting.get()) {
                // The two-argument remove drops the entry only while the key still maps to this
                // same ArenaFlags object.
                this.arenaFlags.remove(key, flags);
            }

        }
    }

    private void logLock(String message) {
        if (this.debug) {
            this.plugin.getLogger().info("[DEBUG][LOCK] " + message);
        }
    }

    private static final class ArenaFlags {
        private final AtomicBoolean finalizing;
        private final AtomicBoolean resetting;

        private ArenaFlags() {
            this.finalizing = new AtomicBoolean(false);
            this.resetting = new AtomicBoolean(false);
        }
    }
}
