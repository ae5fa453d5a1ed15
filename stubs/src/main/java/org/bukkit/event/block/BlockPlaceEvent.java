// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;
    protected ItemStack itemInHand;
    protected Player player;

    /**
     * The replaced state, the placed-against block and canBuild are ignored here; Bukkit keeps
     * them for getBlockReplacedState(), getBlockAgainst() and canBuild().
     */
    public BlockPlaceEvent(Block block, BlockState replacedBlockState, Block placedAgainst,
            ItemStack itemInHand, Player player, boolean canBuild) {
        super(block);
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
