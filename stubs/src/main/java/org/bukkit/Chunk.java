// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    World getWorld();

    Entity[] getEntities();

    boolean isLoaded();

    boolean load();

    boolean unload();
}
