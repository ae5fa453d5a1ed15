package br.quatalix.util;

import org.bukkit.Material;

public final class MaterialUtil {

    private MaterialUtil() {
    }

    /**
     * Blank or null names and names that match no material all return the fallback. The name is
     * upper-cased before matching, so "stone" finds STONE.
     */
    public static Material matchOr(String name, Material fallback) {
        if (name == null || name.trim().isEmpty()) {
            return fallback;
        }
        final Material material = Material.matchMaterial(name.toUpperCase());
        return material == null ? fallback : material;
    }

    /**
     * fromName, parse and parseMaterial only forward to matchOr.
     */
    public static Material fromName(String name, Material fallback) {
        return matchOr(name, fallback);
    }

    public static Material parse(String name, Material fallback) {
        return matchOr(name, fallback);
    }

    public static Material parseMaterial(String name, Material fallback) {
        return matchOr(name, fallback);
    }
}
