// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
