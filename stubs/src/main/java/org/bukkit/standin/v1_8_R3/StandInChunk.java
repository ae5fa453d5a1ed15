// Stand-in server part (not CraftBukkit): a 16x16 column of a StandInWorld; loading fires ChunkLoadEvent (once, and again after an unload).
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class StandInChunk implements Chunk {

    private final StandInWorld world;
    private final int x;
    private final int z;
    private boolean loaded;
    private final List<StandInEntity> stored = new ArrayList<StandInEntity>();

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
            // the entities saved with the chunk come back before the event, as on a real server
            for (StandInEntity e : stored) {
                e.spawned = true;
                world.entities.add(e);
            }
            stored.clear();
            world.fireChunkLoad(this);
        }
        return true;
    }

    /** As a real server's safe unload: refused while a player is in view (2 chunks); the entities leave the world until the next load. */
    public boolean unload() {
        for (Player p : world.getPlayers()) {
            if (Math.abs((p.getLocation().getBlockX() >> 4) - x) <= 2 && Math.abs((p.getLocation().getBlockZ() >> 4) - z) <= 2) return false;
        }
        if (loaded) {
            loaded = false;
            for (Entity e : getEntities()) {
                if (!e.isValid()) continue;
                stored.add((StandInEntity) e);
                ((StandInEntity) e).spawned = false;
                world.entities.remove(e);
            }
        }
        return true;
    }

    public String toString() {
        return "StandInChunk{" + world.getName() + " " + x + "," + z + "}";
    }
}
