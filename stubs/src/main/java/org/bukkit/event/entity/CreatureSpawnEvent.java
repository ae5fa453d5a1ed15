// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// Shares the HandlerList of EntitySpawnEvent, so EntitySpawnEvent listeners get it too.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        super(entity);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public enum SpawnReason {
        NATURAL,
        SPAWNER_EGG,
        CUSTOM,
        DEFAULT
    }
}
