/*
 * Tracks scheduled tasks so that each slot holds at most one live task. Arena tasks are keyed by
 * the lower-cased arena name plus a sub-key, and player tasks are keyed by UUID. Registering into
 * an occupied slot cancels the earlier task first, and every removal path cancels the task it
 * takes out. Both maps are concurrent, so callers on different threads need no outside locking.
 */
package br.quatalix.notify;

import br.quatalix.model.Arena;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scheduler.BukkitTask;

public class ArenaTaskRegistry {

    private final Map<String, BukkitTask> arenaTasks = new ConcurrentHashMap<String, BukkitTask>();
    private final Map<UUID, BukkitTask> playerTasks = new ConcurrentHashMap<UUID, BukkitTask>();

    public void register(Arena arena, String key, BukkitTask task) {
        if (arena == null || task == null) {
            return;
        }
        // The earlier task must be cancelled before the put replaces it, or it would keep running
        // with nothing left that can cancel it.
        cancel(arena, key);
        this.arenaTasks.put(taskKey(arena, key), task);
    }

    public void register(UUID playerId, BukkitTask task) {
        if (playerId == null || task == null) {
            return;
        }
        cancelPlayer(playerId);
        this.playerTasks.put(playerId, task);
    }

    public void cancel(Arena arena, String key) {
        if (arena == null) {
            return;
        }
        BukkitTask task = this.arenaTasks.remove(taskKey(arena, key));
        if (task != null) {
            task.cancel();
        }
    }

    public void cancelArena(Arena arena) {
        if (arena == null) {
            return;
        }
        // Matches the keys that taskKey builds. Arena "Alpha" gives the prefix "alpha#", which
        // hits "alpha#default" and "alpha#timer".
        final String prefix = arena.getNome().toLowerCase(Locale.ROOT) + "#";
        // Walks a copy of the key set, so the loop sees a fixed set of keys while it removes
        // entries.
        for (String key : new ArrayList<String>(this.arenaTasks.keySet())) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            BukkitTask task = this.arenaTasks.remove(key);
            if (task != null) {
                task.cancel();
            }
        }
    }

    public void cancelPlayer(UUID playerId) {
        BukkitTask task = this.playerTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
    }

    public void cancel(UUID playerId) {
        cancelPlayer(playerId);
    }

    public void cancelAll() {
        for (BukkitTask task : new ArrayList<BukkitTask>(this.arenaTasks.values())) {
            if (task != null) {
                task.cancel();
            }
        }
        for (BukkitTask task : new ArrayList<BukkitTask>(this.playerTasks.values())) {
            if (task != null) {
                task.cancel();
            }
        }
        // The maps are cleared only after every collected task has been cancelled.
        this.arenaTasks.clear();
        this.playerTasks.clear();
    }

    private String taskKey(Arena arena, String key) {
        // A null sub-key maps to "default", and both parts are case-folded, so "Arena1"/"Timer"
        // and "arena1"/"timer" share one slot.
        return arena.getNome().toLowerCase(Locale.ROOT) + "#" + (key == null ? "default" : key.toLowerCase(Locale.ROOT));
    }
}
