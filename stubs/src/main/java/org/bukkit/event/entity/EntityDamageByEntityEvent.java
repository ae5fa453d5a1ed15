// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
// Shares the HandlerList of EntityDamageEvent, so EntityDamageEvent listeners get it too.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    @Deprecated
    public EntityDamageByEntityEvent(Entity damager, Entity target, DamageCause cause, double damage) {
        super(target, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
