// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.entity;

/** A plain hostile mob (the real one extends Monster); here for the lobby's mob rules. */
public interface Zombie extends LivingEntity {
}
