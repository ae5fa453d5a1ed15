// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// No HandlerList of its own (as in Bukkit 1.8.8): it shares EntitySpawnEvent's.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public SpawnReason getSpawnReason() {
        return spawnReason;
    }

    public enum SpawnReason {
        NATURAL,
        SPAWNER_EGG,
        CUSTOM,
        DEFAULT
    }
}
