// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

// Raw slots number the top inventory first and the player's own inventory after it; a negative raw
// slot is a click outside the window.
public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final ClickType click;
    private final SlotType slotType;
    private final int raw;
    private final int numberKey;

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action) {
        this(view, type, slot, click, action, -1);
    }

    public InventoryClickEvent(InventoryView view, SlotType type, int slot, ClickType click, InventoryAction action, int key) {
        super(view);
        this.slotType = type;
        this.raw = slot;
        this.click = click;
        this.numberKey = key;
    }

    public Inventory getClickedInventory() {
        if (raw < 0) {
            return null;
        }
        Inventory top = view.getTopInventory();
        return top != null && raw < top.getSize() ? top : view.getBottomInventory();
    }

    public SlotType getSlotType() {
        return slotType;
    }

    public ItemStack getCursor() {
        return view.getCursor();
    }

    public ItemStack getCurrentItem() {
        return slotType == SlotType.OUTSIDE ? null : view.getItem(raw);
    }

    public boolean isRightClick() {
        return click.isRightClick();
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    /** The slot index inside the clicked inventory itself. */
    public int getSlot() {
        return view.convertSlot(raw);
    }

    public int getRawSlot() {
        return raw;
    }

    /** 0-8 for a number-key click, else -1. */
    public int getHotbarButton() {
        return numberKey;
    }
}
