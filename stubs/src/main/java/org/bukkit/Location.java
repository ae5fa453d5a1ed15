// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;
    private float pitch;
    private float yaw;

    public Location(final World world, final double x, final double y, final double z) {
        this(world, x, y, z, 0, 0);
    }

    public Location(final World world, final double x, final double y, final double z, final float yaw, final float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.yaw = yaw;
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return world.getChunkAt(this);
    }

    public Block getBlock() {
        return world.getBlockAt(this);
    }

    public double getX() {
        return x;
    }

    public int getBlockX() {
        return locToBlock(x);
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getBlockY() {
        return locToBlock(y);
    }

    public double getZ() {
        return z;
    }

    public int getBlockZ() {
        return locToBlock(z);
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    // Unit vector the yaw/pitch look along (yaw 0 faces +z, pitch 90 faces down).
    public Vector getDirection() {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double flat = Math.cos(pitchRad);
        return new Vector(-Math.sin(yawRad) * flat, -Math.sin(pitchRad), Math.cos(yawRad) * flat);
    }

    public Location add(Vector vec) {
        this.x += vec.getX();
        this.y += vec.getY();
        this.z += vec.getZ();
        return this;
    }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    public Location subtract(double x, double y, double z) {
        this.x -= x;
        this.y -= y;
        this.z -= z;
        return this;
    }

    public double distance(Location o) {
        return Math.sqrt(distanceSquared(o));
    }

    // Only within one world: another (or no) world is an IllegalArgumentException.
    public double distanceSquared(Location o) {
        if (o == null || world == null || o.world != world) {
            throw new IllegalArgumentException("distance needs two locations in the same world: " + this + " / " + o);
        }
        double dx = x - o.x;
        double dy = y - o.y;
        double dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        }
        Location o = (Location) obj;
        return Objects.equals(world, o.world) && Arrays.equals(parts(), o.parts());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(world) * 31 + Arrays.hashCode(parts());
    }

    private double[] parts() {
        return new double[] {x, y, z, yaw, pitch};
    }

    @Override
    public String toString() {
        // This differs from the library's Location.toString, which prints
        // Location{world=...,x=...,y=...,z=...,pitch=...,yaw=...}. This stub gives the world name
        // (or no world), then the coordinates, yaw and pitch in parentheses.
        return "(" + (world == null ? "no world" : world.getName()) + " " + x + ", " + y + ", " + z + " yaw " + yaw + " pitch " + pitch + ")";
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public static int locToBlock(double loc) {
        return (int) Math.floor(loc);
    }
}
