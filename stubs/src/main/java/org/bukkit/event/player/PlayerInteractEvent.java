// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event.Result;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    protected ItemStack item;
    protected Action action;
    protected Block blockClicked;
    private Result blockUse;
    private Result itemUse = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace) {
        super(player);
        this.action = action;
        this.item = item;
        this.blockClicked = clickedBlock;
        // a click in the air has no block to use, so such an event starts out cancelled
        this.blockUse = clickedBlock == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    /** Cancelled means the clicked block is not to be used. */
    @Override
    public boolean isCancelled() {
        return blockUse == Result.DENY;
    }

    /** Cancelling denies both uses; lifting the cancel only turns a denial back to DEFAULT. */
    @Override
    public void setCancelled(boolean cancel) {
        if (cancel) {
            blockUse = Result.DENY;
            itemUse = Result.DENY;
            return;
        }
        if (blockUse == Result.DENY) {
            blockUse = Result.DEFAULT;
        }
        if (itemUse == Result.DENY) {
            itemUse = Result.DEFAULT;
        }
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return blockClicked;
    }

    public Result useInteractedBlock() {
        return blockUse;
    }

    public void setUseInteractedBlock(Result useInteractedBlock) {
        blockUse = useInteractedBlock;
    }

    public Result useItemInHand() {
        return itemUse;
    }

    public void setUseItemInHand(Result useItemInHand) {
        itemUse = useItemInHand;
    }
}
