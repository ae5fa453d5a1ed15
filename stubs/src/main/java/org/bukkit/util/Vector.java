// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.util;

/**
 * This stub, unlike Bukkit's Vector, keeps Object's equals and hashCode, so vectors compare by
 * identity.
 */
public class Vector implements Cloneable {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {
    }

    public Vector(int x, int y, int z) {
        this((double) x, (double) y, (double) z);
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // The arithmetic below changes this vector in place and returns it, for chaining.
    public Vector subtract(Vector vec) {
        return set(x - vec.x, y - vec.y, z - vec.z);
    }

    public Vector multiply(double m) {
        return set(x * m, y * m, z * m);
    }

    public Vector normalize() {
        return multiply(1 / Math.sqrt(lengthSquared()));
    }

    public double lengthSquared() {
        return dot(this);
    }

    public double dot(Vector other) {
        return x * other.x + y * other.y + z * other.z;
    }

    private Vector set(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
        return this;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public String toString() {
        // Bukkit gives x,y,z, without brackets or spaces.
        return "<" + x + ", " + y + ", " + z + ">";
    }
}
