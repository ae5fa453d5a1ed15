// Stand-in server part (not CraftBukkit): a 16x16 column of a StandInWorld; loading fires ChunkLoadEvent once.
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

public class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;
    private boolean loaded;

    public StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<Entity>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) out.add(e);
        }
        return out.toArray(new Entity[0]);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean load() {
        if (!loaded) {
            loaded = true;
            world.fireChunkLoad(this);
        }
        return true;
    }

    public String toString() {
        return "StandInChunk{" + world.getName() + " " + x + "," + z + "}";
    }
}
