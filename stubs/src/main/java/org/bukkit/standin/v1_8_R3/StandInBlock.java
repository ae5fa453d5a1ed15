// Stand-in server part (not CraftBukkit): a block is a view of one x/y/z of a StandInWorld's block map.
package org.bukkit.standin.v1_8_R3;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class StandInBlock implements Block {

    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    public StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setBlockAt(x, y, z, type, (byte) 0);
    }

    public byte getData() {
        return world.getDataAt(x, y, z);
    }

    public void setData(byte data) {
        world.setBlockAt(x, y, z, getType(), data);
    }

    public void setTypeAndData(Material type, byte data) {
        world.setBlockAt(x, y, z, type, data);
    }

    public Block getRelative(int modX, int modY, int modZ) {
        // The block is built directly, so unlike CraftBukkit, whose getRelative goes through the
        // world's getBlockAt and loads the chunk there, this call never loads a chunk or fires
        // ChunkLoadEvent.
        return new StandInBlock(world, x + modX, y + modY, z + modZ);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.STATIONARY_WATER
                || type == Material.LAVA || type == Material.STATIONARY_LAVA;
    }

    public boolean isEmpty() {
        return getType() == Material.AIR;
    }

    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        world.blockMetadata(x, y, z).setMetadata(metadataKey, newMetadataValue);
    }

    public List<MetadataValue> getMetadata(String metadataKey) {
        return world.blockMetadata(x, y, z).getMetadata(metadataKey);
    }

    public boolean hasMetadata(String metadataKey) {
        return world.blockMetadata(x, y, z).hasMetadata(metadataKey);
    }

    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        world.blockMetadata(x, y, z).removeMetadata(metadataKey, owningPlugin);
    }

    public boolean equals(Object o) {
        if (!(o instanceof StandInBlock)) return false;
        StandInBlock b = (StandInBlock) o;
        return b.world == world && b.x == x && b.y == y && b.z == z;
    }

    public int hashCode() {
        return (y << 24 ^ x ^ z) * 31 + world.hashCode();
    }

    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + ":" + getData() + "}";
    }
}
