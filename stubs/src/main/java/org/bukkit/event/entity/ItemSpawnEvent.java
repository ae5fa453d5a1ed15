// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// No HandlerList of its own (as in Bukkit 1.8.8): it shares EntitySpawnEvent's.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item spawnee) {
        super(spawnee);
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }
}
