// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// Shares the HandlerList of EntitySpawnEvent, so EntitySpawnEvent listeners get it too.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemSpawnEvent extends EntitySpawnEvent {
    public ItemSpawnEvent(Item entity) {
        super(entity);
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }
}
