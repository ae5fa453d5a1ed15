/*
 * Builds knockback for a hit: one tick after the call it replaces the victim's velocity with a
 * horizontal push away from the attacker and a minimum upward speed. The strength values come from
 * loadConfig, which must run before applyKnockback. Direction and strength are fixed at the moment
 * of the call, but the velocity that gets damped is the one the victim has when the task runs.
 */
package br.quatalix.arena;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class KnockbackHandler {

    private final JavaPlugin plugin;
    private double horizontalKb;
    private double verticalKb;
    private double friction;
    private boolean sprintExtra;
    private double sprintBoost;

    public KnockbackHandler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A null config sets the same defaults as the fallbacks used for missing keys.
     */
    public void loadConfig(FileConfiguration cfg) {
        if (cfg == null) {
            this.horizontalKb = 0.38D;
            this.verticalKb = 0.34D;
            this.friction = 2.0D;
            this.sprintExtra = true;
            this.sprintBoost = 0.08D;
            return;
        }

        this.horizontalKb = cfg.getDouble("kb.horizontal", 0.38D);
        this.verticalKb = cfg.getDouble("kb.vertical", 0.34D);
        // Clamped to at least 1, so dividing by it can only shrink the current speed. For example,
        // 0.5 becomes 1.
        this.friction = Math.max(1.0D, cfg.getDouble("kb.friction", 2.0D));
        this.sprintExtra = cfg.getBoolean("kb.sprint_extra", true);
        this.sprintBoost = cfg.getDouble("kb.sprint_boost", 0.08D);
    }

    public void applyKnockback(final Player attacker, final Player victim) {
        if (attacker == null || victim == null) {
            return;
        }

        final Vector direction = computeDirection(attacker, victim);
        // With the defaults and a sprinting attacker, this is 0.38 + 0.08 = 0.46.
        final double strength = horizontalKb + (sprintExtra && attacker.isSprinting() ? sprintBoost : 0.0D);

        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // The task is skipped if either player has left during the tick wait.
                if (!attacker.isOnline() || !victim.isOnline()) {
                    return;
                }

                Vector current = victim.getVelocity().clone();
                // Example: current x of 0.2, friction 2, direction x of 1 and strength 0.38 give
                // 0.1 + 0.38 = 0.48.
                double newX = (current.getX() / friction) + (direction.getX() * strength);
                double newZ = (current.getZ() / friction) + (direction.getZ() * strength);
                // Vertical speed is raised to verticalKb but never lowered, so a victim already
                // rising faster keeps that speed.
                double newY = Math.max(verticalKb, current.getY());
                victim.setVelocity(new Vector(newX, newY, newZ));
            }
        }, 1L);
    }

    /**
     * Returns a horizontal unit vector. If the players are within 0.01 blocks on x and z (squared
     * length under 0.0001), it uses the attacker's facing; if that is also vertical, it uses +Z.
     */
    private Vector computeDirection(Player attacker, Player victim) {
        Vector dir = victim.getLocation().toVector().subtract(attacker.getLocation().toVector());
        dir.setY(0.0D);

        if (dir.lengthSquared() < 0.0001D) {
            dir = attacker.getLocation().getDirection().clone();
            dir.setY(0.0D);
        }

        if (dir.lengthSquared() < 0.0001D) {
            dir = new Vector(0, 0, 1);
        }

        return dir.normalize();
    }
}
