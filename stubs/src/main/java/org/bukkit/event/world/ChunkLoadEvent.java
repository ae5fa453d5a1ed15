// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// Not Cancellable: listeners cannot stop a chunk load.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    public ChunkLoadEvent(Chunk chunk, boolean newChunk) {
        super(chunk);
    }
}
