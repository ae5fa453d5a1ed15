/*
 * Enforces block rules for arena matches and for a protected radius around a configured global
 * lobby by cancelling or reshaping Bukkit events at HIGHEST priority. In break and place handling,
 * a player with an arena setup session passes untouched; a player in an arena may only act while
 * it is EM_JOGO and they are in survival, and may only break blocks the build checker reports as
 * placed. Placed TNT becomes a primed entity with a repeating action-bar countdown, and explosions
 * are filtered so only recorded placed blocks are destroyed. findArena and isLobbyRestricted are
 * shared lookups, and the lobby check rereads the config on each call.
 */
package br.quatalix.abilities;

import br.quatalix.arena.ArenaBuildChecker;
import br.quatalix.arena.ArenaManager;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.util.LocationUtil;
import br.quatalix.util.NmsPackets;

import java.util.Locale;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class BlockRulesListener implements Listener {
    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final ArenaBuildChecker arenaBuildChecker;

    public BlockRulesListener(RNBWPlugin plugin, ArenaManager arenaManager, ArenaBuildChecker arenaBuildChecker) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.arenaBuildChecker = arenaBuildChecker;
    }

    /**
     * Checks run in a fixed order: lobby restriction, setup session (event left as is), arena
     * membership, match state and game mode, placed-block check, then the arena manager's own
     * handling. A player in no arena and outside the lobby radius is not touched here.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (isLobbyRestricted(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        if (arenaManager.getSession(event.getPlayer()) != null) {
            return;
        }

        Arena arena = arenaManager.findPlayerArena(event.getPlayer());
        if (arena == null) {
            return;
        }

        if (arena.getEstado() != ArenaEstado.EM_JOGO || event.getPlayer().getGameMode() != GameMode.SURVIVAL) {
            event.setCancelled(true);
            return;
        }

        // Only blocks the build checker reports as placed in this arena can be broken, so the
        // arena's own structure is protected.
        if (!arenaBuildChecker.isPlacedBlock(arena, event.getBlock())) {
            event.setCancelled(true);
            return;
        }

        // The type is captured before handleBlockBreak runs, so the bed check below uses the type
        // the block had when the event fired.
        Material mat = event.getBlock().getType();
        if (!arenaManager.handleBlockBreak(event.getPlayer(), event.getBlock())) {
            event.setCancelled(true);
            return;
        }

        // A bed accepted by handleBlockBreak still has its vanilla break cancelled; whatever
        // handleBlockBreak did stands, but the server does not remove the block itself.
        if (mat == Material.BED_BLOCK) {
            event.setCancelled(true);
        }
    }

    /**
     * Mirrors the break checks, except the last one only asks whether the placed block lies inside
     * the arena, not whether it was placed before.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isLobbyRestricted(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        if (arenaManager.getSession(event.getPlayer()) != null) {
            return;
        }

        Arena arena = arenaManager.findPlayerArena(event.getPlayer());
        if (arena == null) {
            return;
        }

        if (arena.getEstado() != ArenaEstado.EM_JOGO || event.getPlayer().getGameMode() != GameMode.SURVIVAL) {
            event.setCancelled(true);
            return;
        }

        if (!arenaBuildChecker.isBlockInsideArena(arena, event.getBlockPlaced())) {
            event.setCancelled(true);
            return;
        }

        // TNT never stays as a block: the placement is cancelled, the block cleared, one item
        // taken from the hand and a primed TNT spawned instead.
        if (event.getBlockPlaced().getType() == Material.TNT) {
            event.setCancelled(true);
            event.getBlockPlaced().setType(Material.AIR);
            // With an empty or air hand nothing spawns, so a primed TNT always costs one held
            // item.
            if (!consumeHeldItem(event.getPlayer())) {
                return;
            }

            // Adding 0.5 on x and z centres the entity on the block it replaced.
            Location spawnLocation = event.getBlockPlaced().getLocation().clone().add(0.5D, 0.0D, 0.5D);
            if (spawnLocation.getWorld() == null) {
                return;
            }

            TNTPrimed tnt = spawnLocation.getWorld().spawn(spawnLocation, TNTPrimed.class);
            // 40 ticks is two seconds at 20 ticks per second; the blast has yield 4.0, starts no
            // fire, and the entity gets a small upward nudge.
            tnt.setFuseTicks(40);
            tnt.setYield(4.0F);
            tnt.setIsIncendiary(false);
            tnt.setVelocity(new Vector(0.0D, 0.15D, 0.0D));
            scheduleTntCountdown(arena, tnt, event.getPlayer());
            return;
        }

        // Only non-TNT blocks that passed every check are recorded as placed by this player.
        arenaManager.recordPlacedBlock(event.getPlayer(), event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        if (event.getEntity() == null || event.getEntity().getItemStack() == null) {
            return;
        }
        if (event.getEntity().getItemStack().getType() != Material.BED) {
            return;
        }
        // The one-argument findArena skips arenas not in EM_JOGO, so a bed item is removed only in
        // a running arena or inside the lobby radius.
        if (findArena(event.getLocation()) == null && !isInGlobalLobby(event.getLocation())) {
            return;
        }

        event.setCancelled(true);
        event.getEntity().remove();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Lobby restriction applies only to clicks on a block; clicks in the air pass.
        if (event.getClickedBlock() != null && isLobbyRestricted(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        if ((event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.LEFT_CLICK_BLOCK) || event.getClickedBlock() == null) {
            return;
        }

        Arena arena = arenaManager.findPlayerArena(event.getPlayer());
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO) {
            return;
        }
        if (event.getPlayer().getGameMode() != GameMode.SURVIVAL) {
            event.setCancelled(true);
            return;
        }

        // The chest and ender chest handlers go first; when either reports the click as handled,
        // the vanilla interaction is cancelled.
        if (arenaManager.handleChestClick(event.getPlayer(), event.getClickedBlock(), event.getAction())) {
            event.setCancelled(true);
            return;
        }
        if (arenaManager.handleEnderChestClick(event.getPlayer(), event.getClickedBlock(), event.getAction())) {
            event.setCancelled(true);
            return;
        }

        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        // Right-clicking while holding a block item is left alone so the placement reaches
        // onBlockPlace and its checks.
        if (event.getItem() != null && event.getItem().getType() != null && event.getItem().getType().isBlock()) {
            return;
        }

        // Any other right-click on a block the player may not break is cancelled, e.g. opening or
        // using map blocks.
        if (!arenaBuildChecker.canPlayerBreak(arena, event.getClickedBlock(), event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    /**
     * Emptying, like filling below, is refused in a running arena and in the restricted lobby;
     * anywhere else the event is untouched.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (isLobbyRestricted(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        Arena arena = arenaManager.findPlayerArena(event.getPlayer());
        if (arena != null && arena.getEstado() == ArenaEstado.EM_JOGO) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (isLobbyRestricted(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        Arena arena = arenaManager.findPlayerArena(event.getPlayer());
        if (arena != null && arena.getEstado() == ArenaEstado.EM_JOGO) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        // Passing true includes arenas in any state, so fire cannot start inside an arena's area
        // even between matches.
        if (findArena(event.getBlock().getLocation(), true) != null || isInGlobalLobby(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        if (findArena(event.getBlock().getLocation(), true) != null || isInGlobalLobby(event.getBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Idle arenas are included: an explosion inside an arena outside a match is cancelled and
        // breaks nothing.
        final Arena arena = findArena(event.getLocation(), true);
        if (arena == null) {
            return;
        }

        if (arena.getEstado() != ArenaEstado.EM_JOGO) {
            event.blockList().clear();
            event.setCancelled(true);
            return;
        }

        // A block survives the explosion unless it lies within the arena limits, is not a bed, is
        // recorded as placed and is not a blast-resistant material.
        event.blockList().removeIf(new Predicate<Block>() {
            public boolean test(Block block) {
                if (!LocationUtil.isWithinBounds(block.getLocation(), arena.getLimitePos1(), arena.getLimitePos2())) {
                    return true;
                }
                if (block.getType() == Material.BED_BLOCK) {
                    return true;
                }

                String key = LocationUtil.blockKey(block.getLocation());
                if (!arena.getBlocosColocados().contains(key)) {
                    return true;
                }
                if (!isBreakableByExplosion(block.getType())) {
                    return true;
                }

                // A block that will be destroyed has its key removed from the placed set inside
                // the predicate, which removeIf calls once per block.
                arena.getBlocosColocados().remove(key);
                return false;
            }
        });
    }

    /**
     * Glass, glass panes, their stained forms, obsidian and bedrock withstand explosions even when
     * placed by players.
     */
    private boolean isBreakableByExplosion(Material material) {
        return material != Material.GLASS
                && material != Material.THIN_GLASS
                && material != Material.STAINED_GLASS
                && material != Material.STAINED_GLASS_PANE
                && material != Material.OBSIDIAN
                && material != Material.BEDROCK;
    }

    /**
     * Returns false and changes nothing when the hand holds no item; a stack of 5 becomes 4, and a
     * stack of 1 clears the slot. updateInventory resends the inventory to the client after the
     * cancelled placement.
     */
    private boolean consumeHeldItem(Player player) {
        if (player == null) {
            return false;
        }

        ItemStack item = player.getItemInHand();
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }

        int amount = item.getAmount() - 1;
        if (amount <= 0) {
            player.setItemInHand(null);
        } else {
            item.setAmount(amount);
            player.setItemInHand(item);
        }
        player.updateInventory();
        return true;
    }

    private Arena findArena(Location location) {
        return findArena(location, false);
    }

    /**
     * Returns the first arena, in getAllArenas order, whose area contains the location; when
     * includeIdle is false only arenas in EM_JOGO are considered. A null location gives null.
     */
    private Arena findArena(Location location, boolean includeIdle) {
        if (location == null) {
            return null;
        }

        for (Arena arena : arenaManager.getAllArenas()) {
            if (!includeIdle && arena.getEstado() != ArenaEstado.EM_JOGO) {
                continue;
            }
            if (!arenaBuildChecker.isInsideArena(arena, location)) {
                continue;
            }
            return arena;
        }
        return null;
    }

    /**
     * True only for a player inside the lobby radius, in no arena, and without lobby build rights.
     */
    private boolean isLobbyRestricted(Player player) {
        if (player == null || player.getWorld() == null) {
            return false;
        }
        if (!isInGlobalLobby(player.getLocation())) {
            return false;
        }
        if (arenaManager.findPlayerArena(player) != null) {
            return false;
        }
        return !canBuildInLobby(player);
    }

    /**
     * A setup session or either of two permissions grants lobby building.
     */
    private boolean canBuildInLobby(Player player) {
        return player != null && (arenaManager.getSession(player) != null
                || player.hasPermission("rnbw.lobby.build")
                || player.hasPermission("rnbw.arena.setup"));
    }

    /**
     * Both the configured world name and the world of the stored lobby location must match the
     * location's world, compared case-insensitively; an empty or missing world name disables the
     * lobby check.
     */
    private boolean isInGlobalLobby(Location location) {
        if (location == null || location.getWorld() == null || plugin.getConfigLoader().getConfig() == null) {
            return false;
        }
        String configuredWorld = plugin.getConfigLoader().getConfig().getString("lobby.global.mundo", "");
        if (configuredWorld == null || configuredWorld.trim().isEmpty()) {
            return false;
        }
        if (!location.getWorld().getName().equalsIgnoreCase(configuredWorld.trim())) {
            return false;
        }

        Location lobby = LocationUtil.readLocation(plugin.getConfigLoader().getConfig(), "lobby.global");
        if (lobby == null || lobby.getWorld() == null || !lobby.getWorld().getName().equalsIgnoreCase(location.getWorld().getName())) {
            return false;
        }

        // The radius defaults to 96 and negatives clamp to 0, which protects the whole lobby
        // world. With 96 the squared distance is compared to 9216, so a point 100 blocks away
        // (10000) is outside.
        int radius = Math.max(0, plugin.getConfigLoader().getConfig().getInt("lobby.global.protecao-raio", 96));
        if (radius <= 0) {
            return true;
        }
        return location.distanceSquared(lobby) <= radius * radius;
    }

    /**
     * The task runs every 2 ticks from the first tick and only stops through cancel, once the TNT
     * is gone or dropped below.
     */
    private void scheduleTntCountdown(final Arena arena, final TNTPrimed tnt, final Player owner) {
        if (plugin == null || arena == null || tnt == null) {
            return;
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                if (tnt == null || !tnt.isValid() || tnt.isDead()) {
                    cancel();
                    return;
                }
                // When the match leaves EM_JOGO or the TNT moves outside the arena limits, the TNT
                // is removed before it can explode.
                if (arena.getEstado() != ArenaEstado.EM_JOGO
                        || !LocationUtil.isWithinBounds(tnt.getLocation(), arena.getLimitePos1(), arena.getLimitePos2())) {
                    tnt.remove();
                    cancel();
                    return;
                }

                // Remaining fuse in seconds, floored at 0.1 so the bar never shows zero; 37 ticks
                // gives 1.85, shown as 1.9s.
                String message = "&cTNT: &f" + formatFuse(Math.max(0.1D, tnt.getFuseTicks() / 20.0D));
                // The owner sees the countdown only while online and still in the same arena.
                if (owner != null && owner.isOnline() && arenaManager.isSameArena(arenaManager.findPlayerArena(owner), arena)) {
                    NmsPackets.sendActionBar(owner, message);
                }
                // Other players within 8 blocks horizontally and 6 vertically who belong to the
                // same arena also see it; the owner is skipped so it is not sent twice.
                for (Entity entity : tnt.getNearbyEntities(8.0D, 6.0D, 8.0D)) {
                    if (!(entity instanceof Player)) {
                        continue;
                    }
                    Player nearby = (Player) entity;
                    if (owner != null && nearby.getUniqueId().equals(owner.getUniqueId())) {
                        continue;
                    }
                    if (!arenaManager.isSameArena(arenaManager.findPlayerArena(nearby), arena)) {
                        continue;
                    }
                    NmsPackets.sendActionBar(nearby, message);
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Rounds up to one decimal, with Locale.US forcing a dot, then drops a trailing .0: 1.85
     * becomes 1.9s and 2.0 becomes 2s.
     */
    private String formatFuse(double seconds) {
        double rounded = Math.ceil(seconds * 10.0D) / 10.0D;
        String value = String.format(Locale.US, "%.1f", rounded);
        if (value.endsWith(".0")) {
            value = value.substring(0, value.length() - 2);
        }
        return value + "s";
    }
}
