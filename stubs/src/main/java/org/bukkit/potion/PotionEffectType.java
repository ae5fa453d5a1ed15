// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = new Named(1, "SPEED");
    public static final PotionEffectType SLOW = new Named(2, "SLOW");
    public static final PotionEffectType FAST_DIGGING = new Named(3, "FAST_DIGGING");
    public static final PotionEffectType SLOW_DIGGING = new Named(4, "SLOW_DIGGING");
    public static final PotionEffectType INCREASE_DAMAGE = new Named(5, "INCREASE_DAMAGE");
    public static final PotionEffectType HEAL = new Named(6, "HEAL");
    public static final PotionEffectType HARM = new Named(7, "HARM");
    public static final PotionEffectType JUMP = new Named(8, "JUMP");
    public static final PotionEffectType CONFUSION = new Named(9, "CONFUSION");
    public static final PotionEffectType REGENERATION = new Named(10, "REGENERATION");
    public static final PotionEffectType DAMAGE_RESISTANCE = new Named(11, "DAMAGE_RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new Named(12, "FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = new Named(13, "WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = new Named(14, "INVISIBILITY");
    public static final PotionEffectType BLINDNESS = new Named(15, "BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = new Named(16, "NIGHT_VISION");
    public static final PotionEffectType HUNGER = new Named(17, "HUNGER");
    public static final PotionEffectType WEAKNESS = new Named(18, "WEAKNESS");
    public static final PotionEffectType POISON = new Named(19, "POISON");
    public static final PotionEffectType WITHER = new Named(20, "WITHER");
    public static final PotionEffectType HEALTH_BOOST = new Named(21, "HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = new Named(22, "ABSORPTION");
    public static final PotionEffectType SATURATION = new Named(23, "SATURATION");

    /**
     * Bukkit's equals and hashCode use this id; this stub overrides neither.
     */
    private final int id;

    protected PotionEffectType(int id) {
        this.id = id;
    }

    public abstract String getName();

    // One object per constant, so identity equality is enough.
    @Override
    public String toString() {
        // Gives the bare name, unlike Bukkit, whose toString gives PotionEffectType[id, name].
        return getName();
    }

    // Stand-in: the real constants are wrappers filled in by the server.
    private static final class Named extends PotionEffectType {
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
