// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// No HandlerList of its own (as in Bukkit 1.8.8): it shares EntitySpawnEvent's.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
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
