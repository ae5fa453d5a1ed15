// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerArmorStandManipulateEvent extends PlayerInteractAtEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Both items and the slot are ignored here; Bukkit keeps them for getPlayerItem(),
     * getArmorStandItem() and getSlot().
     */
    public PlayerArmorStandManipulateEvent(Player player, ArmorStand clickedEntity, ItemStack playerItem,
            ItemStack armorStandItem, EquipmentSlot slot) {
        super(player, clickedEntity, null);
    }

    @Override
    public ArmorStand getRightClicked() {
        return (ArmorStand) clickedEntity;
    }
}
