// Stand-in server part (not CraftBukkit): inventories. A plain slot array with a title, the player
// inventory (36 slots + 4 armour slots + held slot) and the inventory view (top + player's own).
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {

    protected final ItemStack[] items;
    private final String title;
    final List<HumanEntity> viewers = new ArrayList<HumanEntity>();

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return title;
    }

    /** Returns the stored stack itself (CraftBukkit hands out a live mirror too), or null if empty. */
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Stores a copy, as CraftBukkit does; null or AIR empties the slot. */
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) throws IllegalArgumentException {
        HashMap<Integer, ItemStack> leftover = new HashMap<Integer, ItemStack>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack item = stacks[i];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int left = item.getAmount();
            int max = Math.max(1, Math.min(item.getMaxStackSize(), 64));
            // first top up similar stacks, then use empty slots
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack there = items[slot];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int move = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    left -= move;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (items[slot] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    items[slot] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Slots that addItem/getContents cover (the player inventory leaves its armour slots out). */
    protected int storageSize() {
        return items.length;
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        System.arraycopy(items, 0, out, 0, out.length);
        return out;
    }

    public void setContents(ItemStack[] stacks) throws IllegalArgumentException {
        if (stacks.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + storageSize() + " or less");
        }
        for (int slot = 0; slot < storageSize(); slot++) {
            setItem(slot, slot < stacks.length ? stacks[slot] : null);
        }
    }

    public void clear() {
        for (int slot = 0; slot < storageSize(); slot++) {
            items[slot] = null;
        }
    }

    public String toString() {
        return "StandInInventory{" + title + ", " + items.length + "}";
    }

    // ------------------------------------------------------------------------------------------

    /**
     * The player's inventory: slots 0-8 hotbar, 9-35 main, then 36-39 armour (boots, leggings,
     * chestplate, helmet). getSize() and getContents() cover the 36 storage slots, as in CraftBukkit.
     */
    public static class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

        private int heldItemSlot;

        public StandInPlayerInventory(StandInPlayer owner) {
            super(owner, 40, "container.inventory");
        }

        protected int storageSize() {
            return 36;
        }

        public int getSize() {
            return 36;
        }

        public ItemStack[] getArmorContents() {
            ItemStack[] out = new ItemStack[4];
            System.arraycopy(items, 36, out, 0, 4);
            return out;
        }

        /** Boots first; null (the array or an entry) empties. */
        public void setArmorContents(ItemStack[] armour) {
            for (int i = 0; i < 4; i++) {
                setItem(36 + i, armour != null && i < armour.length ? armour[i] : null);
            }
        }

        public int getHeldItemSlot() {
            return heldItemSlot;
        }

        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            heldItemSlot = slot;
        }

        public ItemStack getItemInHand() {
            return items[heldItemSlot];
        }

        public void setItemInHand(ItemStack item) {
            setItem(heldItemSlot, item);
        }
    }

    // ------------------------------------------------------------------------------------------

    /**
     * What a player has open: a top inventory and their own inventory below it. Raw slots: top first
     * (0 .. size-1), then main slots 9-35, then the hotbar 0-8. For the player's own crafting view
     * the top is the 5-slot crafting grid and raw slots 5-8 are the armour (helmet first).
     * getItem/setItem use the live stacks (no copies), for the console's click moves.
     */
    public static class StandInView extends InventoryView {

        private final Inventory top;
        private final StandInPlayerInventory bottom;
        private final HumanEntity player;
        private final boolean crafting;

        public StandInView(Inventory top, StandInPlayerInventory bottom, HumanEntity player, boolean crafting) {
            this.top = top;
            this.bottom = bottom;
            this.player = player;
            this.crafting = crafting;
        }

        public Inventory getTopInventory() {
            return top;
        }

        public Inventory getBottomInventory() {
            return bottom;
        }

        public HumanEntity getPlayer() {
            return player;
        }

        public InventoryType getType() {
            return crafting ? InventoryType.CRAFTING : InventoryType.CHEST;
        }

        public boolean isCrafting() {
            return crafting;
        }

        /** Raw slots in the view: the top, (4 armour slots in the crafting view), 27 main, 9 hotbar. */
        public int countSlots() {
            return top.getSize() + (crafting ? 40 : 36);
        }

        /** The inventory a raw slot falls in (null outside the view). */
        public Inventory inventoryAt(int rawSlot) {
            if (rawSlot < 0 || rawSlot >= countSlots()) return null;
            return rawSlot < top.getSize() ? top : bottom;
        }

        public ItemStack getItem(int rawSlot) {
            Inventory inv = inventoryAt(rawSlot);
            return inv == null ? null : ((StandInInventory) inv).items[convertSlot(rawSlot)];
        }

        public void setItem(int rawSlot, ItemStack item) {
            Inventory inv = inventoryAt(rawSlot);
            if (inv != null) ((StandInInventory) inv).items[convertSlot(rawSlot)] = item;
        }
    }
}
