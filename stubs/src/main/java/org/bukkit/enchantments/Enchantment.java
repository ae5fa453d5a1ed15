// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment PROTECTION_ENVIRONMENTAL = new Named(0, "PROTECTION_ENVIRONMENTAL");
    public static final Enchantment PROTECTION_FIRE = new Named(1, "PROTECTION_FIRE");
    public static final Enchantment PROTECTION_FALL = new Named(2, "PROTECTION_FALL");
    public static final Enchantment PROTECTION_EXPLOSIONS = new Named(3, "PROTECTION_EXPLOSIONS");
    public static final Enchantment PROTECTION_PROJECTILE = new Named(4, "PROTECTION_PROJECTILE");
    public static final Enchantment OXYGEN = new Named(5, "OXYGEN");
    public static final Enchantment WATER_WORKER = new Named(6, "WATER_WORKER");
    public static final Enchantment THORNS = new Named(7, "THORNS");
    public static final Enchantment DEPTH_STRIDER = new Named(8, "DEPTH_STRIDER");
    public static final Enchantment DAMAGE_ALL = new Named(16, "DAMAGE_ALL");
    public static final Enchantment DAMAGE_UNDEAD = new Named(17, "DAMAGE_UNDEAD");
    public static final Enchantment DAMAGE_ARTHROPODS = new Named(18, "DAMAGE_ARTHROPODS");
    public static final Enchantment KNOCKBACK = new Named(19, "KNOCKBACK");
    public static final Enchantment FIRE_ASPECT = new Named(20, "FIRE_ASPECT");
    public static final Enchantment LOOT_BONUS_MOBS = new Named(21, "LOOT_BONUS_MOBS");
    public static final Enchantment DIG_SPEED = new Named(32, "DIG_SPEED");
    public static final Enchantment SILK_TOUCH = new Named(33, "SILK_TOUCH");
    public static final Enchantment DURABILITY = new Named(34, "DURABILITY");
    public static final Enchantment LOOT_BONUS_BLOCKS = new Named(35, "LOOT_BONUS_BLOCKS");
    public static final Enchantment ARROW_DAMAGE = new Named(48, "ARROW_DAMAGE");
    public static final Enchantment ARROW_KNOCKBACK = new Named(49, "ARROW_KNOCKBACK");
    public static final Enchantment ARROW_FIRE = new Named(50, "ARROW_FIRE");
    public static final Enchantment ARROW_INFINITE = new Named(51, "ARROW_INFINITE");
    public static final Enchantment LUCK = new Named(61, "LUCK");
    public static final Enchantment LURE = new Named(62, "LURE");

    /**
     * The id is stored but never used for equality, which stays by identity in this stub. Bukkit's
     * Enchantment overrides equals and hashCode to compare the id.
     */
    private final int id;

    public Enchantment(int id) {
        this.id = id;
    }

    public abstract String getName();

    // One object per constant, so identity equality is enough.
    @Override
    public String toString() {
        // Returns the bare name here. Bukkit's toString gives "Enchantment[" followed by the
        // identifier and the name, then "]".
        return getName();
    }

    // Stand-in: the real constants are wrappers filled in by the server.
    private static final class Named extends Enchantment {
        private final String name;

        Named(int id, String name) {
            super(id);
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
