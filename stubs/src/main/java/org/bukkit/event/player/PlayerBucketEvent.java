// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private ItemStack itemStack;
    private boolean cancelled;

    /**
     * bucket, blockClicked and blockFace are dropped here, though Bukkit keeps them for its
     * getters.
     */
    public PlayerBucketEvent(Player player, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemInHand) {
        super(player);
        this.itemStack = itemInHand;
    }

    public ItemStack getItemStack() {
        return itemStack;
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
