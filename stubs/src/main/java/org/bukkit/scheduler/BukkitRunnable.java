// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    // The task this runnable was scheduled as; a runnable is scheduled at most once.
    private BukkitTask task;

    public synchronized void cancel() throws IllegalStateException {
        if (task == null) {
            throw new IllegalStateException("cancel() called on a runnable that was never scheduled");
        }
        task.cancel();
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) throws IllegalArgumentException, IllegalStateException {
        unscheduled();
        task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
        return task;
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) throws IllegalArgumentException, IllegalStateException {
        unscheduled();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, delay, period);
        return task;
    }

    private void unscheduled() {
        if (task != null) {
            throw new IllegalStateException("this runnable is already task " + task.getTaskId());
        }
    }
}
