// Stand-in server part (not the real CraftBukkit CraftScheduler): sync tasks run only when the
// driver calls tick(); async tasks run at once on a plain thread.
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final Map<Integer, Task> tasks = new TreeMap<>(); // id order
    private int nextId = 1;
    private int currentTick;

    /** Runs one server tick: every sync task due by now, in id order; tasks added meanwhile wait a tick. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : tasks.values()) {
                if (task.sync && task.nextRun <= currentTick) due.add(task);
            }
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.runnable.run();
            } catch (Throwable t) {
                System.err.println("[stand-in] task " + task.id + " of " + task.owner.getName() + " failed:");
                t.printStackTrace();
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancelled = true;
                    tasks.remove(task.id);
                }
            }
        }
    }

    public synchronized int getCurrentTick() {
        return currentTick;
    }

    /**
     * CraftScheduler throws IllegalPluginAccessException when a disabled plug-in schedules a task,
     * while this stub accepts tasks from any plug-in.
     */
    private synchronized Task add(Plugin plugin, Runnable runnable, long delay, long period, boolean sync) {
        // As Bukkit: a delay of 0 (or 1) runs on the next tick; a period of 0 means every tick.
        Task task = new Task(nextId++, plugin, runnable, sync, period == 0 ? 1 : period);
        task.nextRun = currentTick + Math.max(delay, 0);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, true);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, period, true);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    /**
     * CraftScheduler hands async tasks to a thread pool from its next tick onwards. This stub
     * starts a new daemon thread at once, whether or not tick() is ever called.
     */
    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, final Runnable runnable) {
        final Task task = add(plugin, runnable, 0, -1, false);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!task.cancelled) runnable.run();
                } catch (Throwable t) {
                    System.err.println("[stand-in] async task " + task.id + " failed:");
                    t.printStackTrace();
                } finally {
                    cancelTask(task.id);
                }
            }
        }, "StandIn async task #" + task.id);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) task.cancelled = true;
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : new ArrayList<>(tasks.values())) {
            if (task.owner == plugin) cancelTask(task.id);
        }
    }

    private final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable runnable;
        final boolean sync;
        final long period;
        long nextRun;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable runnable, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }
}
