/*
 * Routes Bukkit player and entity events to the NPC manager. On join and on world change the
 * manager hides the player first and shows them again after a delay of 20 or 8 ticks; quitting
 * removes them. Armor stand manipulation and damage aimed at an NPC are cancelled and, when a
 * player caused it, passed to handleInteract. Interaction and arm swings are cancelled while the
 * manager reports the player's menu as locked.
 */
package br.quatalix.tracking;

import br.quatalix.core.RNBWPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class MenuListener implements Listener {
  private final RNBWPlugin plugin;
  private final ScoreboardManager npcManager;

  public MenuListener(RNBWPlugin plugin, ScoreboardManager npcManager) {
    this.plugin = plugin;
    this.npcManager = npcManager;
  }

  @EventHandler
  public void onPlayerJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    this.npcManager.hide(player);
    // The player reference is captured for the delayed task, which runs on the main server thread
    // after 20 ticks.
    this.plugin.getServer().getScheduler().runTaskLater(this.plugin, new Runnable() {
      @Override
      public void run() {
        MenuListener.this.npcManager.show(player);
      }
    }, 20L);
  }

  @EventHandler
  public void onPlayerQuit(PlayerQuitEvent event) {
    this.npcManager.remove(event.getPlayer());
  }

  @EventHandler
  public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
    Player player = event.getPlayer();
    this.npcManager.hide(player);
    this.plugin.getServer().getScheduler().runTaskLater(this.plugin, new Runnable() {
      @Override
      public void run() {
        MenuListener.this.npcManager.show(player);
      }
    }, 8L);
  }

  /**
   * With ignoreCancelled set to false, the NPC click is handled even if an earlier listener
   * already cancelled the event. Cancelling it keeps the player from changing the stand's
   * equipment.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onArmorStandManipulate(PlayerArmorStandManipulateEvent event) {
    if (this.npcManager.isNpc(event.getRightClicked())) {
      event.setCancelled(true);
      this.npcManager.handleInteract(event.getPlayer(), event.getRightClicked());
    }

  }

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onEntityDamage(EntityDamageEvent event) {
    if (this.npcManager.isNpc(event.getEntity())) {
      event.setCancelled(true);
      // Only damage from an entity that is itself a Player reaches handleInteract. Fall, fire and
      // other causes are only cancelled.
      if (event instanceof EntityDamageByEntityEvent) {
        EntityDamageByEntityEvent entityEvent = (EntityDamageByEntityEvent)event;
        if (entityEvent.getDamager() instanceof Player) {
          this.npcManager.handleInteract((Player)entityEvent.getDamager(), event.getEntity());
        }
      }

    }
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onPlayerInteract(PlayerInteractEvent event) {
    if (this.npcManager.isMenuLocked(event.getPlayer())) {
      event.setCancelled(true);
    }

  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void onPlayerAnimation(PlayerAnimationEvent event) {
    if (this.npcManager.isMenuLocked(event.getPlayer())) {
      event.setCancelled(true);
    }

  }
}
