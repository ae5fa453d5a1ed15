// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// Not Cancellable, as in Bukkit.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
    }
}
