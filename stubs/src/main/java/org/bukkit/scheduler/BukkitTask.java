// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
