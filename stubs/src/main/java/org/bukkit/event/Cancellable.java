// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
