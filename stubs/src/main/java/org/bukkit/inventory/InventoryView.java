// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public abstract class InventoryView {
    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();

    // Raw slot: the top inventory's slots first, then the player's own.
    public void setItem(int slot, ItemStack item) {
        holderOf(slot).setItem(convertSlot(slot), item);
    }

    public ItemStack getItem(int slot) {
        return holderOf(slot).getItem(convertSlot(slot));
    }

    private Inventory holderOf(int rawSlot) {
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    public final void setCursor(ItemStack item) {
        getPlayer().setItemOnCursor(item);
    }

    public final ItemStack getCursor() {
        return getPlayer().getItemOnCursor();
    }

    // Raw slot to the index inside its own inventory. Below the top inventory come (in the
    // player's crafting view only) 4 armour slots, helmet first = player slots 39..36, then the
    // 27 storage slots = player slots 9..35, then the 9 hotbar slots = player slots 0..8.
    public int convertSlot(int rawSlot) {
        int below = rawSlot - getTopInventory().getSize();
        if (below < 0) {
            return rawSlot;
        }
        boolean armour = getType() == InventoryType.CRAFTING;
        if (armour && below < 4) {
            return 39 - below;
        }
        int index = armour ? below - 4 : below;
        return index < 27 ? 9 + index : index - 27;
    }

    public final String getTitle() {
        return getTopInventory().getTitle();
    }
}
