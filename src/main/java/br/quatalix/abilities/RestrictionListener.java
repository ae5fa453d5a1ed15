/*
 * Shields players who are under staff monitoring. Their damage, hunger changes and item drops are
 * cancelled, and their item clicks are passed to staffModerationManager.handleItemClick. On quit
 * their monitoring state is handed back to the manager. staffModerationManager is used without
 * null checks, so it must be non-null when constructed.
 */
package br.quatalix.abilities;

import br.quatalix.arena.StaffModerationManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class RestrictionListener implements Listener {

    private final StaffModerationManager staffModerationManager;

    public RestrictionListener(StaffModerationManager staffModerationManager) {
        this.staffModerationManager = staffModerationManager;
    }

    /**
     * Without ignoreCancelled, this also sees interactions that arrive already cancelled, which
     * Bukkit does for clicks in the air.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent e) {
        Player player = e.getPlayer();
        if (!staffModerationManager.isMonitoring(player)) return;

        ItemStack item = e.getItem();
        // The event is cancelled only when the manager reports that it handled the item.
        if (staffModerationManager.handleItemClick(player, item)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player player = (Player) e.getEntity();
        if (staffModerationManager.isMonitoring(player)) {
            e.setCancelled(true);
            // Resetting the fall distance stops the fall height built up while protected from
            // being applied on a later landing.
            player.setFallDistance(0.0f);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFoodLevelChange(FoodLevelChangeEvent e) {
        if (!(e.getEntity() instanceof Player)) return;
        Player player = (Player) e.getEntity();
        if (staffModerationManager.isMonitoring(player)) {
            e.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent e) {
        if (staffModerationManager.isMonitoring(e.getPlayer())) e.setCancelled(true);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        staffModerationManager.onPlayerQuit(e.getPlayer());
    }
}
