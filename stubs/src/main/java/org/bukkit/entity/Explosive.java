// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.entity;

public interface Explosive extends Entity {
    void setYield(float yield);

    void setIsIncendiary(boolean isIncendiary);
}
