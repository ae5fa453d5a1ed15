// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void damage(double amount);

    double getHealth();

    void setHealth(double health);

    double getMaxHealth();
}
