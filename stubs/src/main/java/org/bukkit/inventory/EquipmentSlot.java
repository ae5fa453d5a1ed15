// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, FEET, LEGS, CHEST, HEAD
}
