// Stand-in server part (not CraftBukkit): an online player. Every message the player receives is
// printed to stdout as "[name] text" (colour codes stripped) and kept in getMessages() for tests.
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Keeps a player's state in plain fields: the inventories are built in the constructor, and the
 * crafting view is what getOpenInventory returns while nothing else is open. Teleport, death and
 * respawn fire their events through the server and move the player with moveTo, which also loads
 * the 5 by 5 chunks around the target.
 */
public class StandInPlayer extends StandInEntity.Living implements Player, InventoryHolder {

    private final String name;
    private final StandInInventory.StandInPlayerInventory inventory;
    private final StandInInventory enderChest;
    private final StandInInventory.StandInView craftingView;
    private StandInInventory.StandInView openView;
    private ItemStack cursor;
    private final List<String> messages = new ArrayList<String>();
    private final Set<UUID> hidden = new HashSet<UUID>();
    private String playerListName;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20;
    private float exp;
    private int level;
    private float walkSpeed = 0.2F;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private boolean sprinting;
    private boolean online = true;
    private Scoreboard scoreboard;
    int teleports; // done teleports: a move whose event teleported the player does not go on

    public StandInPlayer(StandInServer server, String name, Location location) {
        super(server, location, offlineUuid(name));
        this.name = name;
        this.playerListName = name;
        this.inventory = new StandInInventory.StandInPlayerInventory(this);
        this.enderChest = new StandInInventory(this, 27, "container.enderchest");
        this.craftingView = new StandInInventory.StandInView(new StandInInventory(this, 5, "container.crafting"), inventory, this, true);
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public EntityType getType() {
        return EntityType.PLAYER;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return super.getUniqueId();
    }

    public String getDisplayName() {
        return name;
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setPlayerListName(String name) {
        playerListName = name == null ? this.name : name;
    }

    // ---- messages ----

    public void sendMessage(String message) {
        if (message == null) return;
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        System.out.println("[" + name + "] " + plain);
    }

    /** Every message received so far, colour codes stripped (stand-in only, for tests). */
    public List<String> getMessages() {
        return messages;
    }

    /**
     * Only respawn and sendMessage are overridden here, so every other Player.Spigot method keeps
     * the API's body, which throws UnsupportedOperationException.
     */
    public Player.Spigot spigot() {
        final StandInPlayer self = this;
        return new Player.Spigot() {
            public void respawn() {
                self.respawn();
            }

            public void sendMessage(BaseComponent... components) {
                self.sendMessage(BaseComponent.toLegacyText(components));
            }
        };
    }

    /**
     * An empty body: Bukkit's server sends the sound to the client.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // no sound in the stand-in
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- operator and permissions ----

    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    /** Ops have every permission; others those the plug-in's plugin.yml gives by default. */
    public boolean hasPermission(String permission) {
        // Unlike Bukkit, ops get every node here, including those whose default is false, and
        // permission attachments are not consulted.
        return isOp() || server.permissionDefault(permission, false);
    }

    public StandInServer getServer() {
        return server;
    }

    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean value) {
        online = value;
    }

    /**
     * A fixed true, while a real server gives false on a player's first join.
     */
    public boolean hasPlayedBefore() {
        return true;
    }

    // ---- state ----

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        if (mode == null) throw new IllegalArgumentException("Mode cannot be null");
        gameMode = mode;
        // as vanilla: creative and spectator may fly, the others lose flight
        allowFlight = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        flying = mode == GameMode.SPECTATOR || (flying && allowFlight);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getExp() {
        return exp;
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float value) throws IllegalArgumentException {
        if (value < -1 || value > 1) throw new IllegalArgumentException(value + " is too high");
        walkSpeed = value;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean flight) {
        if (flying && !flight) flying = false;
        allowFlight = flight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        if (!allowFlight && value) {
            throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        }
        flying = value;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneak) {
        sneaking = sneak;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public double getEyeHeight() {
        return sneaking ? 1.54 : 1.62;
    }

    public void hidePlayer(Player player) {
        hidden.add(player.getUniqueId());
    }

    public void showPlayer(Player player) {
        hidden.remove(player.getUniqueId());
    }

    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException {
        if (scoreboard == null) throw new IllegalArgumentException("Scoreboard cannot be null");
        this.scoreboard = scoreboard;
    }

    // ---- inventories ----

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Inventory getEnderChest() {
        return enderChest;
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInHand();
    }

    public void setItemInHand(ItemStack item) {
        inventory.setItemInHand(item);
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType() == Material.AIR ? null : item;
    }

    /**
     * An empty body: a real server resends the inventory contents to the client.
     */
    public void updateInventory() {
        // nothing to send
    }

    /** The open inventory; the player's own crafting view when nothing is open (never null). */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : craftingView;
    }

    /** Closes what is open (InventoryCloseEvent), then opens the inventory. */
    public InventoryView openInventory(Inventory inv) {
        if (openView != null) closeInventory();
        if (inv == inventory) return craftingView;
        openView = new StandInInventory.StandInView(inv, inventory, this, false);
        ((StandInInventory) inv).viewers.add(this);
        return openView;
    }

    /** Fires InventoryCloseEvent for the open view (the crafting view too, as CraftBukkit does). */
    public void closeInventory() {
        InventoryView view = getOpenInventory();
        server.callEvent(new InventoryCloseEvent(view));
        if (openView != null) ((StandInInventory) openView.getTopInventory()).viewers.remove(this);
        openView = null;
        if (cursor != null) {
            for (ItemStack left : inventory.addItem(cursor).values()) {
                getWorld().dropItemNaturally(getLocation(), left);
            }
            cursor = null;
        }
    }

    // ---- movement ----

    /** As a real server: the chunks around a player (view distance 2 here) are loaded. */
    void moveTo(Location target) {
        super.moveTo(target);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                standInWorld().getChunkAt((location.getBlockX() >> 4) + dx, (location.getBlockZ() >> 4) + dz).load();
            }
        }
    }

    /** Fires PlayerTeleportEvent (cause PLUGIN); false if cancelled. A world change fires PlayerChangedWorldEvent. */
    public boolean teleport(Location target) {
        return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (dead || !online) return false;
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone(), cause);
        server.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        // as CraftBukkit: a foreign inventory is closed on teleport
        if (openView != null) closeInventory();
        teleports++;
        moveTo(event.getTo());
        if (from.getWorld() != location.getWorld()) {
            server.callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    // ---- death and respawn ----

    /** Health reached 0: PlayerDeathEvent, death message to everyone, drops on the ground. */
    void die() {
        dead = true;
        health = 0;
        World world = getWorld();
        boolean keep = "true".equals(world.getGameRuleValue("keepInventory"));
        List<ItemStack> drops = new ArrayList<ItemStack>();
        if (!keep) {
            for (ItemStack item : inventory.items) {
                if (item != null) drops.add(item);
            }
        }
        String message = killer != null ? name + " was slain by " + killer.getName() : name + " died";
        // The dropped experience is fixed at 0 here; a real server derives it from the player's
        // level.
        PlayerDeathEvent event = new PlayerDeathEvent(this, drops, 0, message);
        server.callEvent(event);
        if (event.getDeathMessage() != null && !"false".equals(world.getGameRuleValue("showDeathMessages"))) {
            for (Player p : server.getOnlinePlayers()) p.sendMessage(event.getDeathMessage());
        }
        if (!keep) {
            for (int i = 0; i < inventory.items.length; i++) inventory.items[i] = null;
        }
        for (ItemStack item : event.getDrops()) {
            if (item != null && item.getType() != Material.AIR) world.dropItemNaturally(getLocation(), item);
        }
        closeInventory();
        System.out.println("[stand-in] " + name + " died");
    }

    /** Back to life at the first world's spawn with full health and food (spigot().respawn()). */
    public void respawn() {
        // No PlayerRespawnEvent is fired, and a bed spawn is ignored, unlike a real server.
        if (!dead) return;
        dead = false;
        health = maxHealth;
        foodLevel = 20;
        killer = null;
        setFireTicks(0);
        setFallDistance(0);
        for (PotionEffect effect : getActivePotionEffects()) removePotionEffect(effect.getType());
        Location from = getLocation();
        moveTo(server.getWorlds().get(0).getSpawnLocation());
        if (from.getWorld() != location.getWorld()) {
            server.callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        System.out.println("[stand-in] " + name + " respawned");
    }

    /** Copies what a real server keeps in the player's saved data from an earlier session. */
    void restoreFrom(StandInPlayer old) {
        location = old.location.clone();
        System.arraycopy(old.inventory.items, 0, inventory.items, 0, inventory.items.length);
        System.arraycopy(old.enderChest.items, 0, enderChest.items, 0, enderChest.items.length);
        gameMode = old.gameMode;
        allowFlight = old.allowFlight;
        flying = old.flying;
        health = old.dead ? maxHealth : old.health;
        maxHealth = old.maxHealth;
        foodLevel = old.foodLevel;
        exp = old.exp;
        level = old.level;
        walkSpeed = old.walkSpeed;
        for (PotionEffect effect : old.getActivePotionEffects()) addPotionEffect(effect);
    }

    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
