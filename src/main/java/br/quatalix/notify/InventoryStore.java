/*
 * Saves a player's inventory, armor, ender chest, game mode, experience, health, food, flight and
 * walk speed, and puts them back later. snapshot stores at most one copy per UUID, restore applies
 * it and removes it, and discard drops it without applying it. restoringIds marks players whose
 * restore is running, so isRestoring can report it and a second restore for the same player
 * returns false.
 */
package br.quatalix.notify;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class InventoryStore {
  private final ConcurrentMap<UUID, Snapshot> snapshots = new ConcurrentHashMap<>();
  private final Set<UUID> restoringIds = ConcurrentHashMap.newKeySet();

  public void snapshot(Player player) {
    // Keeps the first snapshot. A later call for the same player does nothing until restore or
    // discard removes it, so the earliest saved state is the one kept.
    if (player != null && !this.snapshots.containsKey(player.getUniqueId())) {
      this.snapshots.put(player.getUniqueId(), new Snapshot(player));
    }

  }

  public boolean hasSnapshot(Player player) {
    return player != null && this.snapshots.containsKey(player.getUniqueId());
  }

  public boolean hasSnapshot(UUID playerId) {
    return playerId != null && this.snapshots.containsKey(playerId);
  }

  public boolean restore(Player player) {
    if (player == null) {
      return false;
    } else {
      UUID uuid = player.getUniqueId();
      // add returns false if a restore for this UUID is already running, so this call returns
      // false without touching the snapshot.
      if (!this.restoringIds.add(uuid)) {
        return false;
      } else {
        // Removed before it is applied, so each snapshot is applied at most once. If applying
        // throws, the snapshot is already gone and the finally block still clears the restoring
        // mark.
        Snapshot snapshot = this.snapshots.remove(uuid);
        if (snapshot == null) {
          // No snapshot, so the mark taken above is undone and isRestoring does not stay true.
          this.restoringIds.remove(uuid);
          return false;
        } else {
          try {
            snapshot.restore(player);
            return true;
          } finally {
            this.restoringIds.remove(uuid);
          }
        }
      }
    }
  }

  public void discard(Player player) {
    if (player != null) {
      this.snapshots.remove(player.getUniqueId());
      this.restoringIds.remove(player.getUniqueId());
    }

  }

  public void discard(UUID playerId) {
    if (playerId != null) {
      this.snapshots.remove(playerId);
      this.restoringIds.remove(playerId);
    }

  }

  public boolean isRestoring(Player player) {
    return player != null && this.isRestoring(player.getUniqueId());
  }

  public boolean isRestoring(UUID playerId) {
    return playerId != null && this.restoringIds.contains(playerId);
  }

  private static final class Snapshot {
    private final ItemStack[] contents;
    private final ItemStack[] armor;
    private final ItemStack[] enderChest;
    private final GameMode gameMode;
    private final float exp;
    private final int level;
    private final double health;
    private final int foodLevel;
    private final boolean allowFlight;
    private final boolean flying;
    private final float walkSpeed;

    private Snapshot(Player player) {
      // Each ItemStack is cloned too, so later changes to the live stacks do not reach the snapshot.
      this.contents = copy(player.getInventory().getContents());
      this.armor = copy(player.getInventory().getArmorContents());
      this.enderChest = copy(player.getEnderChest().getContents());
      this.gameMode = player.getGameMode();
      this.exp = player.getExp();
      this.level = player.getLevel();
      this.health = player.getHealth();
      this.foodLevel = player.getFoodLevel();
      this.allowFlight = player.getAllowFlight();
      this.flying = player.isFlying();
      this.walkSpeed = player.getWalkSpeed();
    }

    private void restore(Player player) {
      player.getInventory().setContents(this.contents);
      player.getInventory().setArmorContents(this.armor);
      player.getEnderChest().setContents(this.enderChest);
      player.setGameMode(this.gameMode);
      player.setExp(this.exp);
      player.setLevel(this.level);
      // Clamped between 1.0 and the current max health. A saved 0.0 restores as 1.0, and a saved
      // 24.0 with a max of 20.0 restores as 20.0.
      player.setHealth(Math.min(player.getMaxHealth(), Math.max(1.0D, this.health)));
      player.setFoodLevel(this.foodLevel);
      player.setAllowFlight(this.allowFlight);
      player.setFlying(this.flying);
      player.setWalkSpeed(this.walkSpeed);
      // Sends the changed inventory to the client.
      player.updateInventory();
    }

    /**
     * Same length as the input, with null slots kept null, so slot positions still match when the
     * arrays are set back.
     */
    private static ItemStack[] copy(ItemStack[] items) {
      ItemStack[] out = new ItemStack[items.length];
      for (int i = 0; i < items.length; i++) {
        out[i] = items[i] == null ? null : items[i].clone();
      }
      return out;
    }
  }
}
