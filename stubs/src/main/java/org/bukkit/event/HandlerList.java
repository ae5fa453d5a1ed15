// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// Each event class that owns handlers keeps one of these in a static field and returns it from its
// static getHandlerList(), as in Bukkit; the stand-in plug-in manager keys its registrations on it.
package org.bukkit.event;

public class HandlerList {
}
