// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory;

public interface InventoryHolder {
}
