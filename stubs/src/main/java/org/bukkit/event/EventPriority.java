// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event;

// Listeners run in declaration order: LOWEST first, MONITOR last.
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
