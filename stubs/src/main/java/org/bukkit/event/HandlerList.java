// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// A marker object only: every event class listeners can subscribe to holds one in a static field and
// hands it out from a static getHandlerList() and from getHandlers(); StandInPluginManager files the
// registered listeners under it.
package org.bukkit.event;

public class HandlerList {
}
