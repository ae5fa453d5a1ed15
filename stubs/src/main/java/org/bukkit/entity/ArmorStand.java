// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setBasePlate(boolean basePlate);

    void setGravity(boolean gravity);

    void setVisible(boolean visible);

    void setArms(boolean arms);

    void setSmall(boolean small);
}
