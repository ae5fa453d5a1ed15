// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();

    void setArmorContents(ItemStack[] items);
}
