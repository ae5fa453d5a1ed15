/*
 * Holds lobby and managed worlds in a fixed environment. In the lobby world non-player creatures
 * cannot spawn, though armor stands are allowed, and living entities in loading chunks are removed
 * unless they carry hologram metadata. Managed worlds are reset to clear weather, time 6000 and
 * disabled daylight cycle and mob spawning; weather events and chunk loads schedule that reset,
 * debounced per lowercase world name through pendingResets. busyWorlds marks a world while
 * freezeWorld changes it, so weather events raised by its own changes are ignored. Chunk loads in
 * managed worlds also debounce a hologram refresh and a scoreboard resend through
 * pendingRefreshes.
 */
package br.quatalix.abilities;

import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.GeneratorHologramManager;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.GeradorArena;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.weather.ThunderChangeEvent;
import org.bukkit.event.weather.WeatherChangeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.scheduler.BukkitTask;

public class WorldEnvironmentListener implements Listener {
    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final GeneratorHologramManager generatorHologramManager;
    /**
     * Used here only to resend data to players in managed worlds after a refresh.
     */
    private final br.quatalix.tracking.ScoreboardManager npcManager;
    private final Map<String, BukkitTask> pendingResets = new ConcurrentHashMap<String, BukkitTask>();
    /**
     * Lowercase names of worlds being changed by freezeWorld right now; entries exist only during
     * that call.
     */
    private final Set<String> busyWorlds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, BukkitTask> pendingRefreshes = new ConcurrentHashMap<String, BukkitTask>();

    public WorldEnvironmentListener(RNBWPlugin plugin, ArenaManager arenaManager,
                                    GeneratorHologramManager generatorHologramManager,
                                    br.quatalix.tracking.ScoreboardManager npcManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.generatorHologramManager = generatorHologramManager;
        this.npcManager = npcManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!arenaManager.isLobbyWorld(event.getLocation().getWorld())) {
            return;
        }

        // Armor stands are allowed; every other non-player spawn in the lobby world is cancelled.
        if (event.getEntityType() == EntityType.ARMOR_STAND) {
            return;
        }

        if (event.getEntityType() != EntityType.PLAYER) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        boolean managedWorld = arenaManager.isManagedWorld(event.getWorld());
        boolean lobbyWorld = arenaManager.isLobbyWorld(event.getWorld());
        if (!managedWorld && !lobbyWorld) {
            return;
        }

        // A world can be both managed and lobby, in which case both branches run.
        if (managedWorld) {
            scheduleWorldReset(event.getWorld(), 1L);
        }
        if (lobbyWorld) {
            for (Entity entity : event.getChunk().getEntities()) {
                // Players and entities tagged with any of the three hologram metadata keys are
                // kept; other living entities are removed, and non-living ones are left alone.
                if (entity instanceof Player
                        || entity.hasMetadata("rnbw_holograma_gerador")
                        || entity.hasMetadata("rnbw_holograma_ranking")
                        || entity.hasMetadata("rnbw_holograma")) {
                    continue;
                }
                if (entity instanceof LivingEntity) {
                    entity.remove();
                }
            }
        }
        if (!managedWorld) {
            return;
        }
        refreshWorld(event.getWorld());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onWeatherChange(WeatherChangeEvent event) {
        if (!arenaManager.isManagedWorld(event.getWorld())) {
            return;
        }
        // While freezeWorld runs on this world, the events it triggers pass without scheduling
        // another reset.
        if (isBusy(event.getWorld())) {
            return;
        }
        // Only a change toward rain is cancelled; a change toward clear weather goes through.
        // Either way a reset is scheduled to restore every frozen value.
        if (event.toWeatherState()) {
            event.setCancelled(true);
        }
        scheduleWorldReset(event.getWorld(), 2L);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onThunderChange(ThunderChangeEvent event) {
        if (!arenaManager.isManagedWorld(event.getWorld())) {
            return;
        }
        if (isBusy(event.getWorld())) {
            return;
        }
        if (event.toThunderState()) {
            event.setCancelled(true);
        }
        scheduleWorldReset(event.getWorld(), 2L);
    }

    /**
     * One refresh is pending per lowercase world name. A new call for the same world cancels the
     * previous one, and the 4-tick delay restarts.
     */
    private void refreshWorld(final World world) {
        final String worldName = world.getName().toLowerCase(Locale.ROOT);
        BukkitTask existing = pendingRefreshes.remove(worldName);
        if (existing != null) {
            existing.cancel();
        }
        pendingRefreshes.put(worldName, plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                // The entry is removed first so a later call schedules a fresh task instead of
                // cancelling a finished one.
                pendingRefreshes.remove(worldName);
                if (generatorHologramManager != null) {
                    // An arena counts as affected when its match world name equals this world or
                    // any of its generators lies in it; with no match, the whole hologram manager
                    // is refreshed instead.
                    List<Arena> affectedArenas = new ArrayList<Arena>();
                    for (Arena arena : arenaManager.getAllArenas()) {
                        if (arena == null || world == null) {
                            continue;
                        }
                        if (arena.getMundoPartidaNome() != null && world.getName().equalsIgnoreCase(arena.getMundoPartidaNome())) {
                            affectedArenas.add(arena);
                            continue;
                        }
                        for (GeradorArena generator : arena.getGeradores()) {
                            if (generator == null || generator.getLocal() == null || generator.getLocal().getWorld() == null) {
                                continue;
                            }
                            if (world.getName().equalsIgnoreCase(generator.getLocal().getWorld().getName())) {
                                affectedArenas.add(arena);
                                break;
                            }
                        }
                    }
                    if (affectedArenas.isEmpty()) {
                        generatorHologramManager.refresh();
                    } else {
                        for (Arena arena : affectedArenas) {
                            // Each affected arena's holograms are removed and then rebuilt.
                            generatorHologramManager.removeArena(arena);
                            generatorHologramManager.refreshArena(arena);
                        }
                    }
                }
                if (npcManager != null) {
                    for (Player player : plugin.getServer().getOnlinePlayers()) {
                        if (!arenaManager.isManagedWorld(player.getWorld())) {
                            continue;
                        }
                        npcManager.resend(player);
                    }
                }
            }
        }, 4L));
    }

    /**
     * Does nothing while the world is busy; otherwise any pending reset for the world is cancelled
     * and replaced, so several weather events in one tick leave one task. The delay is at least 1
     * tick.
     */
    private void scheduleWorldReset(final World world, long delayTicks) {
        if (world == null) {
            return;
        }
        final String worldName = world.getName().toLowerCase(Locale.ROOT);
        if (busyWorlds.contains(worldName)) {
            return;
        }
        BukkitTask existing = pendingResets.remove(worldName);
        if (existing != null) {
            existing.cancel();
        }
        BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            public void run() {
                pendingResets.remove(worldName);
                freezeWorld(world);
            }
        }, Math.max(1L, delayTicks));
        pendingResets.put(worldName, task);
    }

    private boolean isBusy(World world) {
        return world != null && busyWorlds.contains(world.getName().toLowerCase(Locale.ROOT));
    }

    private void freezeWorld(World world) {
        if (world == null) {
            return;
        }
        String worldName = world.getName().toLowerCase(Locale.ROOT);
        // A false add means a freeze for this world is already running, e.g. reached again through
        // an event its own setters fired.
        if (!busyWorlds.add(worldName)) {
            return;
        }
        try {
            // Each setter is guarded by a comparison, so a reset on an already frozen world writes
            // nothing.
            if (world.hasStorm()) {
                world.setStorm(false);
            }
            if (world.isThundering()) {
                world.setThundering(false);
            }
            // Any duration below the threshold is raised to Integer.MAX_VALUE, keeping clear
            // weather for as long as the value allows.
            if (world.getWeatherDuration() < 1073741823) {
                world.setWeatherDuration(Integer.MAX_VALUE);
            }
            if (world.getThunderDuration() != 0) {
                world.setThunderDuration(0);
            }
            // 6000 ticks is midday in a Minecraft day; with doDaylightCycle off the time stays
            // there.
            if (world.getTime() != 6000L) {
                world.setTime(6000L);
            }
            if (world.getFullTime() != 6000L) {
                world.setFullTime(6000L);
            }
            if (!"false".equalsIgnoreCase(world.getGameRuleValue("doDaylightCycle"))) {
                world.setGameRuleValue("doDaylightCycle", "false");
            }
            if (!"false".equalsIgnoreCase(world.getGameRuleValue("doMobSpawning"))) {
                world.setGameRuleValue("doMobSpawning", "false");
            }
        } finally {
            // Runs even if a setter throws, so the world is never left marked busy.
            busyWorlds.remove(worldName);
        }
    }
}
