/*
 * Stores and restores locations in a configuration section as world name, x, y, z, yaw and pitch
 * under a path. Also builds block-level string keys and tests whether a location lies in the box
 * spanned by two corners. load can bring a world in from disk if its folder exists. readLocation,
 * writeLocation, blockKey and isWithinBounds forward to load, save, toKey and isInside.
 */
package br.quatalix.util;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;

public final class LocationUtil {

    private LocationUtil() {
    }

    public static void save(ConfigurationSection section, String path, Location location) {
        // A missing location or world sets the path to null, which removes it, so a later load
        // returns null.
        if (location == null || location.getWorld() == null) {
            section.set(path, null);
            return;
        }

        save(section, path, location.getWorld().getName(), location);
    }

    public static void save(ConfigurationSection section, String path, String worldName, Location location) {
        // A blank world name also clears the path, so no entry is ever written without a world.
        if (location == null || worldName == null || worldName.trim().isEmpty()) {
            section.set(path, null);
            return;
        }

        // The keys mundo, x, y, z, yaw and pitch must match the names load reads, so both places
        // change together.
        section.set(path + ".mundo", worldName);
        section.set(path + ".x", location.getX());
        section.set(path + ".y", location.getY());
        section.set(path + ".z", location.getZ());
        section.set(path + ".yaw", location.getYaw());
        section.set(path + ".pitch", location.getPitch());
    }

    public static Location load(ConfigurationSection section, String path) {
        final String worldName = section.getString(path + ".mundo");
        // Only the world key decides whether an entry exists. Missing coordinates read as 0.
        if (worldName == null) {
            return null;
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            // Load the world from disk if its folder exists but it is not loaded yet.
            File worldFolder = new File(Bukkit.getWorldContainer(), worldName);
            if (worldFolder.exists() && worldFolder.isDirectory()) {
                world = Bukkit.createWorld(new WorldCreator(worldName));
            }
        }
        // A world that is neither loaded nor on disk gives null rather than a location without a
        // world.
        if (world == null) {
            return null;
        }

        return new Location(
            world,
            section.getDouble(path + ".x"),
            section.getDouble(path + ".y"),
            section.getDouble(path + ".z"),
            (float) section.getDouble(path + ".yaw"),
            (float) section.getDouble(path + ".pitch")
        );
    }

    public static String toKey(Location location) {
        // Uses block coordinates, so every position inside one block shares a key such as
        // "world:10:64:-3".
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    public static boolean isInside(Location target, Location first, Location second) {
        if (target == null || first == null || second == null || target.getWorld() == null) {
            return false;
        }
        // World names are compared ignoring case.
        if (!target.getWorld().getName().equalsIgnoreCase(first.getWorld().getName())
            || !target.getWorld().getName().equalsIgnoreCase(second.getWorld().getName())) {
            return false;
        }

        // The corners may come in either order because min and max sort them, and both bounds are
        // inclusive. Corners (0,60,0) and (10,70,10) contain block (10,65,5).
        final int minX = Math.min(first.getBlockX(), second.getBlockX());
        final int maxX = Math.max(first.getBlockX(), second.getBlockX());
        final int minY = Math.min(first.getBlockY(), second.getBlockY());
        final int maxY = Math.max(first.getBlockY(), second.getBlockY());
        final int minZ = Math.min(first.getBlockZ(), second.getBlockZ());
        final int maxZ = Math.max(first.getBlockZ(), second.getBlockZ());
        return target.getBlockX() >= minX && target.getBlockX() <= maxX
            && target.getBlockY() >= minY && target.getBlockY() <= maxY
            && target.getBlockZ() >= minZ && target.getBlockZ() <= maxZ;
    }

    public static Location readLocation(ConfigurationSection section, String path) {
        return load(section, path);
    }

    public static void writeLocation(ConfigurationSection section, String path, Location location) {
        save(section, path, location);
    }

    public static String blockKey(Location location) {
        return toKey(location);
    }

    public static boolean isWithinBounds(Location target, Location first, Location second) {
        return isInside(target, first, second);
    }
}
