/*
 * Finds which team owns a bed, clears bed blocks and dropped bed items, and decides when a team
 * has no players left. findBedColor matches a location against each configured team's bed.
 * breakBed and removeBed clear the blocks and pass each bed position to scheduleBedItemCleanup,
 * which sweeps nearby bed items now, on the next tick and three ticks later. getTeamPlayers is the
 * shared test for who still counts as alive, used by eliminateTeam and hasAlivePlayers.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.CorTime;
import br.quatalix.model.PlayerState;
import br.quatalix.model.TimeArena;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import br.quatalix.util.LocationUtil;

/**
 * Controla camas, itens de cama espalhados e eliminacao de times.
 */
public class BedManager {

    /**
     * Owner used to schedule the delayed cleanup passes.
     */
    private final JavaPlugin plugin;
    /**
     * May be null, in which case getTeamPlayers skips the session-state check.
     */
    private final PlayerSessionManager playerStates;

    public BedManager(JavaPlugin plugin, PlayerSessionManager playerStates) {
        this.plugin = plugin;
        this.playerStates = playerStates;
    }

    /**
     * Returns the colour of the first configured team whose bed is the block at loc or one of its
     * four horizontal neighbours. Returns null if the block there is not a bed block or no team
     * matches. Worlds are compared by name, ignoring case.
     */
    public CorTime findBedColor(Arena arena, Location loc) {
        if (arena == null || loc == null || loc.getWorld() == null
                || loc.getBlock().getType() != Material.BED_BLOCK) {
            return null;
        }

        for (TimeArena time : arena.timesConfigurados()) {
            if (time.getCama() == null || time.getCama().getWorld() == null) {
                continue;
            }
            if (!time.getCama().getWorld().getName().equalsIgnoreCase(loc.getWorld().getName())) {
                continue;
            }
            int dx = Math.abs(time.getCama().getBlockX() - loc.getBlockX());
            int dy = Math.abs(time.getCama().getBlockY() - loc.getBlockY());
            int dz = Math.abs(time.getCama().getBlockZ() - loc.getBlockZ());
            // A cama ocupa dois blocos lado a lado na mesma altura.
            if (dy == 0 && dx + dz <= 1) {
                return time.getCor();
            }
        }
        return null;
    }

    /**
     * Clears the given block and any bed block directly north, south, east or west of it, then
     * schedules item cleanup around the centre of every cleared block.
     */
    public void breakBed(Block block) {
        if (block == null) {
            return;
        }

        List<Location> bedItemOrigins = new ArrayList<Location>();
        // The half-block offset aims the item search at the middle of the block; the location is
        // taken before the block becomes air.
        bedItemOrigins.add(block.getLocation().clone().add(0.5D, 0.5D, 0.5D));

        block.setType(Material.AIR);

        Block[] horizontal = new Block[] {
            block.getRelative(0, 0, -1),
            block.getRelative(0, 0, 1),
            block.getRelative(1, 0, 0),
            block.getRelative(-1, 0, 0)
        };

        // Only neighbours that are still bed blocks are cleared, so a lone bed half clears just
        // itself.
        for (Block other : horizontal) {
            if (other.getType() == Material.BED_BLOCK) {
                bedItemOrigins.add(other.getLocation().clone().add(0.5D, 0.5D, 0.5D));
                other.setType(Material.AIR);
            }
        }

        for (Location origin : bedItemOrigins) {
            scheduleBedItemCleanup(origin);
        }
    }

    /**
     * Loads the bed's chunk first so getBlock reads the real block type. Cleanup around the stored
     * bed position runs even when no bed block is found there, so stray bed items are still
     * removed.
     */
    public void removeBed(TimeArena time) {
        if (time == null || time.getCama() == null || time.getCama().getWorld() == null) {
            return;
        }

        if (!time.getCama().getChunk().isLoaded()) {
            time.getCama().getChunk().load();
        }

        Block block = time.getCama().getBlock();
        if (block.getType() == Material.BED_BLOCK) {
            breakBed(block);
        }

        scheduleBedItemCleanup(time.getCama().clone().add(0.5D, 0.5D, 0.5D));
    }

    /**
     * A team member counts as alive if they are in the arena's respawn countdown, their session is
     * IN_GAME or RESPAWNING, or they are online, listed as a player and not a spectator. The
     * LinkedHashSet keeps the team map's order without duplicates. Null input gives an empty set.
     */
    public Set<UUID> getTeamPlayers(Arena arena, TimeArena time) {
        Set<UUID> team = new LinkedHashSet<UUID>();
        if (arena == null || time == null) {
            return team;
        }

        for (Map.Entry<UUID, CorTime> entry : arena.getTimeJogador().entrySet()) {
            if (entry.getValue() != time.getCor()) {
                continue;
            }
            UUID playerId = entry.getKey();
            if (arena.getRespawns().containsKey(playerId)) {
                team.add(playerId);
                continue;
            }
            if (playerStates != null && playerStates.isInAnyState(playerId, PlayerState.IN_GAME, PlayerState.RESPAWNING)) {
                team.add(playerId);
                continue;
            }
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline() && arena.getJogadores().contains(playerId) && !arena.getEspectadores().contains(playerId)) {
                team.add(playerId);
            }
        }
        return team;
    }

    /**
     * Returns true only when the team was active, has no players left and its bed is gone; that
     * case also marks the team inactive. With no players but a standing bed, the active-member set
     * is still cleared and false is returned.
     */
    public boolean eliminateTeam(Arena arena, TimeArena time) {
        if (arena == null || time == null || !time.isAtivoNaPartida()) {
            return false;
        }
        if (!getTeamPlayers(arena, time).isEmpty()) {
            return false;
        }
        time.getMembrosAtivos().clear();
        if (!time.isCamaViva()) {
            time.setAtivoNaPartida(false);
            return true;
        }
        return false;
    }

    public boolean hasAlivePlayers(Arena arena, TimeArena time) {
        return !getTeamPlayers(arena, time).isEmpty();
    }

    /**
     * Looks the block up by LocationUtil.blockKey, so the key must match the format used when
     * placed blocks are recorded.
     */
    public boolean isPlacedBlock(Arena arena, Block block) {
        return arena != null && block != null && arena.getBlocosColocados().contains(LocationUtil.blockKey(block.getLocation()));
    }

    /**
     * Runs three passes with a growing radius: 2.4 now, 2.8 on the next tick and 3.2 after three
     * ticks. Bed items that appear after this call or drift further away are still removed.
     */
    private void scheduleBedItemCleanup(final Location source) {
        if (source == null || source.getWorld() == null) {
            return;
        }
        removeBedItemsNear(source, 2.4D);
        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
            public void run() {
                removeBedItemsNear(source, 2.8D);
            }
        });
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                removeBedItemsNear(source, 3.2D);
            }
        }, 3L);
    }

    /**
     * Searches a box of half-size radius around the source and removes only dropped items whose
     * stack is the BED item, leaving other drops alone.
     */
    private void removeBedItemsNear(Location source, double radius) {
        if (source == null || source.getWorld() == null) {
            return;
        }
        for (Entity entity : source.getWorld().getNearbyEntities(source, radius, radius, radius)) {
            if (!(entity instanceof Item)) {
                continue;
            }
            Item item = (Item) entity;
            if (item.getItemStack() == null || item.getItemStack().getType() != Material.BED) {
                continue;
            }
            item.remove();
        }
    }
}
