// Stand-in server part (not CraftBukkit): entities. The base class, living entities, and the
// entities the plug-in spawns: armour stands, dropped items, primed TNT, fireballs and eggs.
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public abstract class StandInEntity extends StandInMetadata implements Entity {

    protected final StandInServer server;
    private final int entityId;
    private final UUID uniqueId;
    protected Location location;
    protected Vector velocity = new Vector(0, 0, 0);
    protected boolean dead;
    boolean spawned; // in its world's entity list
    protected boolean onGround = true;
    protected int ticksLived;
    private String customName;
    private boolean customNameVisible;
    private float fallDistance;
    private int fireTicks;

    protected StandInEntity(StandInServer server, Location location, UUID uniqueId) {
        this.server = server;
        this.entityId = server.nextEntityId();
        this.uniqueId = uniqueId == null ? UUID.randomUUID() : uniqueId;
        this.location = location.clone();
    }

    public abstract EntityType getType();

    /** One server tick; subclasses add their behaviour. */
    void tick() {
        ticksLived++;
        // Fire only counts down here; unlike Minecraft, a burning entity takes no damage.
        if (fireTicks > 0) fireTicks--;
    }

    public StandInServer getServer() {
        return server;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    StandInWorld standInWorld() {
        return (StandInWorld) location.getWorld();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean isOnGround() {
        return onGround;
    }

    /** Moves the entity, changing its world's entity list if needed. No event (players override). */
    public boolean teleport(Location target) {
        // Returns true even for a dead entity, unlike CraftBukkit, which refuses (false) to
        // teleport a dead entity or one with a passenger.
        moveTo(target);
        return true;
    }

    void moveTo(Location target) {
        StandInWorld from = standInWorld();
        StandInWorld to = (StandInWorld) target.getWorld();
        location = target.clone();
        if (from != to) {
            from.entities.remove(this);
            to.entities.add(this);
        }
        to.loadChunkAt(location);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<Entity>(standInWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    public void remove() {
        dead = true;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isValid() {
        return !dead && spawned;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public String toString() {
        return getClass().getSimpleName() + "{id=" + entityId + ", " + describeLocation(location) + "}";
    }

    static String describeLocation(Location l) {
        return l.getWorld().getName() + String.format(" %.2f %.2f %.2f", l.getX(), l.getY(), l.getZ());
    }

    /**
     * A plain explosion: every block within `power` blocks but air, liquids, bedrock, barrier and
     * obsidian goes into the EntityExplodeEvent's list; the blocks left in it afterwards become air.
     * Entities are not damaged or pushed (the plug-in applies its own knockback).
     */
    static void explode(StandInEntity source, Location center, float power) {
        List<Block> blocks = new ArrayList<Block>();
        int r = (int) Math.ceil(power);
        StandInWorld world = (StandInWorld) center.getWorld();
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Minecraft casts rays whose reach depends on a random factor and on each
                    // block's blast resistance, so real craters are uneven; here the crater is an
                    // exact sphere and the same every time.
                    if (dx * dx + dy * dy + dz * dz > power * power) continue;
                    Block block = world.getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    Material type = block.getType();
                    if (type == Material.AIR || type == Material.BEDROCK || type == Material.BARRIER
                            || type == Material.OBSIDIAN || block.isLiquid()) {
                        continue;
                    }
                    blocks.add(block);
                }
            }
        }
        EntityExplodeEvent event = new EntityExplodeEvent(source, center.clone(), blocks, power > 0 ? 1.0F / power : 0.0F);
        source.server.callEvent(event);
        if (event.isCancelled()) return;
        for (Block block : event.blockList()) {
            // Unlike Minecraft, the destroyed blocks drop no items, whatever the event's yield.
            block.setType(Material.AIR);
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Health, potion effects, damage and projectiles; the base of armour stands and players. */
    public abstract static class Living extends StandInEntity implements LivingEntity {

        protected double health = 20;
        protected double maxHealth = 20;
        private int noDamageTicks;
        private int maximumNoDamageTicks = 20;
        private boolean removeWhenFarAway = true;
        protected Player killer;
        private int killerTicks; // a player's hit counts for the kill for 100 ticks, as in Minecraft
        // effect and the tick count left
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<PotionEffectType, PotionEffect>();
        private final Map<PotionEffectType, Integer> effectTicks = new HashMap<PotionEffectType, Integer>();

        protected Living(StandInServer server, Location location, UUID uniqueId) {
            super(server, location, uniqueId);
        }

        void tick() {
            super.tick();
            if (noDamageTicks > 0) noDamageTicks--;
            if (killerTicks > 0 && --killerTicks == 0 && !dead) killer = null;
            // Effects are only timed here; unlike Minecraft, none of them changes health, speed or
            // damage.
            for (PotionEffectType type : new ArrayList<PotionEffectType>(effectTicks.keySet())) {
                int left = effectTicks.get(type) - 1;
                if (left <= 0) {
                    removePotionEffect(type);
                } else {
                    effectTicks.put(type, left);
                }
            }
        }

        public double getEyeHeight() {
            // The player value serves every living type here, though Minecraft gives a zombie
            // higher eyes (1.74).
            return 1.62;
        }

        public Location getEyeLocation() {
            Location eye = getLocation();
            eye.setY(eye.getY() + getEyeHeight());
            return eye;
        }

        public double getHealth() {
            return health;
        }

        public void setHealth(double value) {
            if (value < 0 || value > maxHealth) {
                throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", got " + value);
            }
            health = value;
            if (health <= 0 && !dead) die();
        }

        public double getMaxHealth() {
            return maxHealth;
        }

        /** Fires EntityDamageEvent (cause CUSTOM), then takes the (possibly changed) damage from health. */
        public void damage(double amount) {
            damage(amount, null);
        }

        public void damage(double amount, Entity source) {
            EntityDamageEvent event = source == null
                    ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                    : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
            applyDamage(event);
        }

        /** Calls the event and, unless cancelled, lowers health (death at 0). Returns false if cancelled. */
        boolean applyDamage(EntityDamageEvent event) {
            server.callEvent(event);
            if (event.isCancelled()) return false;
            if (event instanceof EntityDamageByEntityEvent) {
                Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
                if (damager instanceof Projectile && ((Projectile) damager).getShooter() instanceof Player) {
                    damager = (Player) ((Projectile) damager).getShooter();
                }
                if (damager instanceof Player) {
                    killer = (Player) damager;
                    killerTicks = 100;
                }
            }
            if (dead) return true;
            // Unlike Minecraft, armour and Resistance do not reduce the damage, and noDamageTicks
            // is set but never checked, so a hit during the invulnerable ticks still lowers
            // health.
            health = Math.max(0, health - event.getDamage());
            noDamageTicks = maximumNoDamageTicks;
            if (health <= 0) die();
            return true;
        }

        /** Non-player living entities just go away. */
        void die() {
            // Unlike CraftBukkit, no EntityDeathEvent fires and nothing drops.
            remove();
        }

        public Player getKiller() {
            return killer;
        }

        public void setNoDamageTicks(int ticks) {
            noDamageTicks = ticks;
        }

        public void setMaximumNoDamageTicks(int ticks) {
            maximumNoDamageTicks = ticks;
        }

        public void setRemoveWhenFarAway(boolean remove) {
            removeWhenFarAway = remove;
        }

        public boolean addPotionEffect(PotionEffect effect) {
            return addPotionEffect(effect, false);
        }

        /** As CraftBukkit 1.8: an effect of the same type already there wins unless force is true. */
        public boolean addPotionEffect(PotionEffect effect, boolean force) {
            if (effects.containsKey(effect.getType())) {
                if (!force) return false;
                removePotionEffect(effect.getType());
            }
            effects.put(effect.getType(), effect);
            effectTicks.put(effect.getType(), effect.getDuration());
            return true;
        }

        public boolean hasPotionEffect(PotionEffectType type) {
            return effects.containsKey(type);
        }

        public void removePotionEffect(PotionEffectType type) {
            effects.remove(type);
            effectTicks.remove(type);
        }

        public Collection<PotionEffect> getActivePotionEffects() {
            return new ArrayList<PotionEffect>(effects.values());
        }

        /** Launches a fireball (straight, no gravity) or an egg (falls) from the eye location. */
        @SuppressWarnings("unchecked")
        public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
            Location eye = getEyeLocation();
            Vector direction = eye.getDirection();
            Location start = eye.clone().add(direction.clone().multiply(0.5));
            StandInEntity entity;
            if (Fireball.class.isAssignableFrom(projectile)) {
                entity = new StandInFireball(server, start, this);
                entity.setVelocity(direction.clone().multiply(1.0));
            } else if (Egg.class.isAssignableFrom(projectile)) {
                entity = new StandInEgg(server, start, this);
                // Unlike Minecraft, which adds a small random spread to a thrown egg, the egg
                // flies exactly along the look direction.
                entity.setVelocity(direction.clone().multiply(1.5));
            } else {
                // CraftBukkit can also launch snowballs, arrows and other projectiles; here any
                // type other than a fireball or an egg throws.
                throw new IllegalArgumentException("The stand-in server cannot launch " + projectile.getName());
            }
            standInWorld().addEntity(entity);
            return (T) entity;
        }
    }

    // ------------------------------------------------------------------------------------------

    public static class StandInArmorStand extends Living implements ArmorStand {

        private boolean basePlate = true;
        private boolean gravity = true;
        private boolean visible = true;
        private boolean arms;
        private boolean small;

        public StandInArmorStand(StandInServer server, Location location) {
            super(server, location, null);
        }

        public EntityType getType() {
            return EntityType.ARMOR_STAND;
        }

        public void setBasePlate(boolean basePlate) {
            this.basePlate = basePlate;
        }

        public void setGravity(boolean gravity) {
            this.gravity = gravity;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setArms(boolean arms) {
            this.arms = arms;
        }

        public void setSmall(boolean small) {
            this.small = small;
        }

        public String toString() {
            return "ArmorStand{id=" + getEntityId() + ", name=" + getCustomName() + ", " + describeLocation(location) + "}";
        }
    }

    // ------------------------------------------------------------------------------------------

    /** A mob that stands still (no AI in the stand-in). */
    public static class StandInZombie extends Living implements Zombie {

        public StandInZombie(StandInServer server, Location location) {
            super(server, location, null);
        }

        public EntityType getType() {
            return EntityType.ZOMBIE;
        }
    }

    // ------------------------------------------------------------------------------------------

    /** A dropped item stack. Players within reach pick it up (after the pickup delay); gone after 5 minutes. */
    public static class StandInItem extends StandInEntity implements Item {

        private ItemStack itemStack;
        private int pickupDelay = 10;

        public StandInItem(StandInServer server, Location location, ItemStack itemStack) {
            super(server, location, null);
            this.itemStack = itemStack == null ? null : itemStack.clone();
        }

        public EntityType getType() {
            return EntityType.DROPPED_ITEM;
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        /**
         * Unlike Minecraft, the item never falls or merges with nearby stacks; it stays where it
         * was spawned.
         */
        void tick() {
            super.tick();
            if (ticksLived >= 6000 || itemStack == null || itemStack.getType() == Material.AIR) {
                remove();
                return;
            }
            if (pickupDelay > 0) {
                pickupDelay--;
                return;
            }
            for (Player p : standInWorld().getPlayers()) {
                StandInPlayer player = (StandInPlayer) p;
                if (player.isDead() || player.getGameMode() == org.bukkit.GameMode.SPECTATOR) continue;
                Location pl = player.getLocation();
                double dy = location.getY() - pl.getY();
                if (Math.abs(location.getX() - pl.getX()) > 1.425 || Math.abs(location.getZ() - pl.getZ()) > 1.425
                        || dy < -0.75 || dy > 2.3) {
                    continue;
                }
                // Unlike CraftBukkit, no PlayerPickupItemEvent fires, so the pickup cannot be
                // cancelled.
                HashMap<Integer, ItemStack> left = player.getInventory().addItem(itemStack.clone());
                if (left.isEmpty()) {
                    remove();
                    return;
                }
                itemStack.setAmount(left.values().iterator().next().getAmount());
            }
        }

        public String toString() {
            return "Item{id=" + getEntityId() + ", " + (itemStack == null ? "-" : itemStack.getType() + " x" + itemStack.getAmount())
                    + ", " + describeLocation(location) + "}";
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Primed TNT: the fuse counts down one a tick; at 0 it dies and explodes (EntityExplodeEvent). */
    public static class StandInTNT extends StandInEntity implements TNTPrimed {

        private int fuseTicks = 80;
        private float yield = 4.0F;
        private boolean incendiary;

        public StandInTNT(StandInServer server, Location location) {
            super(server, location, null);
        }

        public EntityType getType() {
            return EntityType.PRIMED_TNT;
        }

        public int getFuseTicks() {
            return fuseTicks;
        }

        public void setFuseTicks(int fuseTicks) {
            this.fuseTicks = fuseTicks;
        }

        public void setYield(float yield) {
            this.yield = yield;
        }

        public void setIsIncendiary(boolean isIncendiary) {
            incendiary = isIncendiary;
        }

        void tick() {
            super.tick();
            if (fuseTicks-- <= 0) {
                remove();
                // Unlike CraftBukkit, no ExplosionPrimeEvent fires first, and the incendiary flag
                // is ignored, so no fire is set.
                explode(this, location, yield);
            }
        }
    }

    // ------------------------------------------------------------------------------------------

    /** Base of the projectiles: moves by its velocity each tick and hits the first solid block. */
    public abstract static class StandInProjectile extends StandInEntity implements Projectile {

        private ProjectileSource shooter;

        protected StandInProjectile(StandInServer server, Location location, ProjectileSource shooter) {
            super(server, location, null);
            this.shooter = shooter;
            this.onGround = false;
        }

        public ProjectileSource getShooter() {
            return shooter;
        }

        abstract double gravity();

        void tick() {
            super.tick();
            if (ticksLived > 1200 || location.getY() < -64) {
                remove();
                return;
            }
            Location next = location.clone().add(velocity);
            velocity.setY(velocity.getY() - gravity());
            // Only the block at the end point is tested: unlike Minecraft, which traces the whole
            // path, a projectile passes through entities and can skip the corner of a block.
            if (next.getBlock().getType() != Material.AIR && !next.getBlock().isLiquid()) {
                onGround = true;
                server.callEvent(new ProjectileHitEvent(this));
                if (isValid()) hit();
                return;
            }
            location = next;
        }

        /** What happens after the ProjectileHitEvent when it hits a block. */
        abstract void hit();
    }

    public static class StandInFireball extends StandInProjectile implements Fireball {

        private float yield = 1.0F;
        private boolean incendiary = true;

        public StandInFireball(StandInServer server, Location location, ProjectileSource shooter) {
            super(server, location, shooter);
        }

        public EntityType getType() {
            return EntityType.FIREBALL;
        }

        double gravity() {
            return 0;
        }

        public void setYield(float yield) {
            this.yield = yield;
        }

        public void setIsIncendiary(boolean isIncendiary) {
            incendiary = isIncendiary;
        }

        void hit() {
            // As with TNT, no ExplosionPrimeEvent fires, and the incendiary flag sets no fire
            // here, unlike CraftBukkit.
            explode(this, location, yield);
            remove();
        }
    }

    public static class StandInEgg extends StandInProjectile implements Egg {

        public StandInEgg(StandInServer server, Location location, ProjectileSource shooter) {
            super(server, location, shooter);
        }

        public EntityType getType() {
            return EntityType.EGG;
        }

        double gravity() {
            return 0.03;
        }

        /** A thrown egg that lands fires PlayerEggThrowEvent; no chicken is ever hatched here. */
        void hit() {
            remove();
            if (getShooter() instanceof Player) {
                server.callEvent(new PlayerEggThrowEvent((Player) getShooter(), this, false, (byte) 0, EntityType.CHICKEN));
            }
        }
    }
}
