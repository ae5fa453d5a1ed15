// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.weather;

import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class WeatherEvent extends Event {
    protected World world;

    public WeatherEvent(World world) {
        this.world = world;
    }

    public final World getWorld() {
        return world;
    }
}
