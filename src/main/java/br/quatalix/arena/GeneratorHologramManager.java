/*
 * Keeps three floating armor-stand labels (tier, title and countdown) above each diamond and
 * emerald generator in arenas that are waiting, starting, in play, finishing or being edited. Each
 * set of stands is tracked by a key built from world, type and block coordinates, which maps to
 * the stands' three UUIDs. refresh rebuilds holograms from every arena and deletes keys that no
 * arena still wants. Public entry points called off the server main thread reschedule themselves
 * there and return at once. Countdown text comes from ArenaGeneratorManager.getRemainingTicks, and
 * tier text comes from the arena's diamond and emerald levels.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.GeradorArena;
import br.quatalix.model.TipoGerador;
import br.quatalix.util.ChatUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.FixedMetadataValue;

public class GeneratorHologramManager {
    /**
     * Tag set on every stand this class spawns. findStand's fallback search adopts only stands
     * that carry it.
     */
    public static final String HOLOGRAM_META_KEY = "rnbw_holograma_gerador";

    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final ArenaGeneratorManager generatorManager;
    /**
     * Having an entry means a stand set was spawned for that key. removeHolograms drops the entry
     * before removing the entities.
     */
    private final Map<String, HologramIds> hologramsByKey = new HashMap<String, HologramIds>();

    private boolean enabled;
    /**
     * Vertical offsets above the generator. The defaults stack tier on top, then title, then time.
     */
    private double tierHeight;
    private double titleHeight;
    private double timeHeight;
    private String diamondTierFormat;
    private String emeraldTierFormat;
    private String diamondTitle;
    private String emeraldTitle;
    private String diamondTimeFormat;
    private String emeraldTimeFormat;

    public GeneratorHologramManager(RNBWPlugin plugin, ArenaManager arenaManager, ArenaGeneratorManager generatorManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.generatorManager = generatorManager;
        // Calling reload here reads the config and spawns holograms right away on the main thread;
        // from any other thread the work runs on a later server tick.
        this.reload();
    }

    public void reload() {
        // Off the main thread this schedules itself and returns. The scheduled copy runs on the
        // main thread, where runOnMainThread returns true and the body runs.
        if (!this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GeneratorHologramManager.this.reload();
            }
        })) {
            return;
        }

        FileConfiguration config = this.plugin.getConfigLoader().getConfiguration();
        this.enabled = config.getBoolean("geradores.habilitado", true);
        this.tierHeight = config.getDouble("geradores.altura-tier", 2.22D);
        this.titleHeight = config.getDouble("geradores.altura-titulo", 1.95D);
        this.timeHeight = config.getDouble("geradores.altura-tempo", 1.68D);

        this.diamondTierFormat = config.getString("geradores.diamante.tier", "&fTier &b%tier%");
        this.emeraldTierFormat = config.getString("geradores.esmeralda.tier", "&fTier &a%tier%");
        this.diamondTitle = config.getString("geradores.diamante.titulo", "&bDiamante");
        this.emeraldTitle = config.getString("geradores.esmeralda.titulo", "&aEsmeralda");
        this.diamondTimeFormat = config.getString("geradores.diamante.tempo", "&7Nasce em &f%segundos%s");
        this.emeraldTimeFormat = config.getString("geradores.esmeralda.tempo", "&7Nasce em &f%segundos%s");

        // Turning holograms off in the config removes every tracked set.
        if (!this.enabled) {
            this.removeAll();
            return;
        }

        this.refresh();
    }

    public void refresh() {
        if (!this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GeneratorHologramManager.this.refresh();
            }
        })) {
            return;
        }

        if (!this.enabled) {
            this.removeAll();
            return;
        }

        // Keys are collected across all arenas first, so only sets no arena claims get deleted
        // afterwards.
        Set<String> wanted = new HashSet<String>();
        for (Arena arena : this.arenaManager.getAllArenas()) {
            this.spawnArenaHolograms(arena, wanted);
        }

        // Iterates over a copy because removeHolograms removes entries from the map.
        for (String key : new HashSet<String>(this.hologramsByKey.keySet())) {
            if (!wanted.contains(key)) {
                this.removeHolograms(key);
            }
        }
    }

    public void removeAll() {
        if (!this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GeneratorHologramManager.this.removeAll();
            }
        })) {
            return;
        }

        for (String key : new HashSet<String>(this.hologramsByKey.keySet())) {
            this.removeHolograms(key);
        }
    }

    public void refreshArena(final Arena arena) {
        if (arena == null) {
            return;
        }

        if (!this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GeneratorHologramManager.this.refreshArena(arena);
            }
        })) {
            return;
        }

        if (!this.enabled) {
            this.removeArenaHolograms(arena);
            return;
        }

        // The set passed in is thrown away, so this never deletes holograms belonging to other
        // arenas.
        Set<String> wanted = new HashSet<String>();
        this.spawnArenaHolograms(arena, wanted);
    }

    public void removeArena(final Arena arena) {
        if (arena == null) {
            return;
        }

        if (!this.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GeneratorHologramManager.this.removeArena(arena);
            }
        })) {
            return;
        }

        // Removing and then refreshing respawns the arena's stands from scratch when holograms are
        // enabled and the state qualifies.
        this.removeArenaHolograms(arena);
        this.refreshArena(arena);
    }

    public void spawnHolograms(Arena arena) {
        // A full refresh, so the stands of a generator just taken off the list go away as well.
        this.refresh();
    }

    public void removeHolograms(Arena arena) {
        this.removeArenaHolograms(arena);
    }

    private boolean isHologramGenerator(GeradorArena geradorArena) {
        return geradorArena != null
            && geradorArena.getLocal() != null
            && geradorArena.getLocal().getWorld() != null
            && (geradorArena.getTipo() == TipoGerador.DIAMANTE || geradorArena.getTipo() == TipoGerador.ESMERALDA);
    }

    private void spawnArenaHolograms(Arena arena, Set<String> wanted) {
        if (arena == null) {
            return;
        }

        // Arenas in any other state get no holograms. refresh then removes their old keys because
        // nothing adds them to wanted.
        if (arena.getEstado() != ArenaEstado.AGUARDANDO
            && arena.getEstado() != ArenaEstado.INICIANDO
            && arena.getEstado() != ArenaEstado.EM_JOGO
            && arena.getEstado() != ArenaEstado.FINALIZANDO
            && arena.getEstado() != ArenaEstado.EDITANDO) {
            return;
        }

        for (GeradorArena geradorArena : arena.getGeradores()) {
            Location anchor = this.getHologramLocation(arena, geradorArena);
            if (anchor == null) {
                continue;
            }

            String key = this.buildKey(geradorArena, anchor);
            if (wanted != null) {
                wanted.add(key);
            }
            this.updateHologram(key, arena, geradorArena, anchor);
        }
    }

    public void removeArenaHolograms(Arena arena) {
        if (arena == null) {
            return;
        }

        // Up to two keys are removed per generator, one for the resolved anchor (possibly the
        // match world) and one for the stored location, so stands in either world are cleared.
        for (GeradorArena geradorArena : arena.getGeradores()) {
            Location anchor = this.getHologramLocation(arena, geradorArena);
            if (anchor != null) {
                this.removeHolograms(this.buildKey(geradorArena, anchor));
            }

            if (this.isHologramGenerator(geradorArena) && geradorArena.getLocal().getWorld() != null) {
                this.removeHolograms(this.buildKey(geradorArena, geradorArena.getLocal()));
            }
        }
    }

    private void updateHologram(String key, Arena arena, GeradorArena geradorArena, Location anchor) {
        if (anchor == null || anchor.getWorld() == null) {
            return;
        }

        // If the chunk can't be loaded, nothing is updated on this pass.
        if (!this.ensureChunkLoaded(anchor)) {
            return;
        }

        HologramIds ids = this.getOrCreateIds(key, anchor);
        if (ids == null) {
            return;
        }

        ArmorStand tierStand = this.findStand(anchor, ids.tierStandId, this.tierHeight);
        ArmorStand titleStand = this.findStand(anchor, ids.titleStandId, this.titleHeight);
        ArmorStand timeStand = this.findStand(anchor, ids.timeStandId, this.timeHeight);
        // If any of the three stands is missing, the whole set is discarded, three new stands are
        // spawned and the lookup is retried once.
        if (tierStand == null || titleStand == null || timeStand == null) {
            this.removeHolograms(key);
            ids = this.getOrCreateIds(key, anchor);
            if (ids == null) {
                return;
            }
            tierStand = this.findStand(anchor, ids.tierStandId, this.tierHeight);
            titleStand = this.findStand(anchor, ids.titleStandId, this.titleHeight);
            timeStand = this.findStand(anchor, ids.timeStandId, this.timeHeight);
            if (tierStand == null || titleStand == null || timeStand == null) {
                return;
            }
        }

        // moveStand teleports only when a stand has drifted more than 0.1 blocks.
        this.moveStand(tierStand, anchor.clone().add(0D, this.tierHeight, 0D));
        this.moveStand(titleStand, anchor.clone().add(0D, this.titleHeight, 0D));
        this.moveStand(timeStand, anchor.clone().add(0D, this.timeHeight, 0D));

        tierStand.setCustomName(ChatUtil.colorize(this.formatTier(arena, geradorArena)));
        tierStand.setCustomNameVisible(true);
        titleStand.setCustomName(ChatUtil.colorize(this.getTitle(geradorArena.getTipo())));
        titleStand.setCustomNameVisible(true);
        timeStand.setCustomName(ChatUtil.colorize(this.formatTime(arena, geradorArena)));
        timeStand.setCustomNameVisible(true);
    }

    private HologramIds getOrCreateIds(String key, Location anchor) {
        HologramIds ids = this.hologramsByKey.get(key);
        if (ids != null) {
            return ids;
        }

        ArmorStand tier = this.spawnStand(anchor.clone().add(0D, this.tierHeight, 0D));
        ArmorStand title = this.spawnStand(anchor.clone().add(0D, this.titleHeight, 0D));
        ArmorStand time = this.spawnStand(anchor.clone().add(0D, this.timeHeight, 0D));
        // Spawning is all or nothing. A partial set is removed and no entry is stored, so the next
        // update tries again.
        if (tier == null || title == null || time == null) {
            if (tier != null) {
                tier.remove();
            }
            if (title != null) {
                title.remove();
            }
            if (time != null) {
                time.remove();
            }
            return null;
        }

        ids = new HologramIds(tier.getUniqueId(), title.getUniqueId(), time.getUniqueId());
        this.hologramsByKey.put(key, ids);
        return ids;
    }

    private ArmorStand spawnStand(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        if (!this.ensureChunkLoaded(location)) {
            return null;
        }

        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setSmall(true);
        stand.setBasePlate(false);
        stand.setArms(false);
        stand.setRemoveWhenFarAway(false);
        stand.setCustomNameVisible(true);
        // The tag is what lets findStand recognise this stand when its UUID lookup fails.
        stand.setMetadata(HOLOGRAM_META_KEY, new FixedMetadataValue(this.plugin, Boolean.TRUE));
        return stand;
    }

    private boolean ensureChunkLoaded(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        // Load failures are swallowed, and the result comes only from isLoaded.
        if (!location.getChunk().isLoaded()) {
            try {
                location.getChunk().load();
            } catch (Exception ignored) {
            }
        }

        return location.getChunk().isLoaded();
    }

    private boolean runOnMainThread(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            return true;
        }

        // runTask runs the runnable on the main thread during a later server tick.
        this.plugin.getServer().getScheduler().runTask(this.plugin, runnable);
        return false;
    }

    private void removeHolograms(String key) {
        HologramIds ids = this.hologramsByKey.remove(key);
        if (ids == null) {
            return;
        }

        this.removeEntity(ids.tierStandId);
        this.removeEntity(ids.titleStandId);
        this.removeEntity(ids.timeStandId);
    }

    private void removeEntity(UUID entityId) {
        // With a null anchor, findEntity scans the entities of every world.
        Entity entity = this.findEntity(null, entityId);
        if (entity != null) {
            entity.remove();
        }
    }

    private Entity findEntity(Location anchor, UUID entityId) {
        if (entityId == null) {
            return null;
        }

        // The anchor's world is searched first. The loop below skips that world by name so it
        // isn't scanned twice.
        if (anchor != null && anchor.getWorld() != null) {
            for (Entity entity : anchor.getWorld().getEntities()) {
                if (entityId.equals(entity.getUniqueId())) {
                    return entity;
                }
            }
        }

        for (World world : this.plugin.getServer().getWorlds()) {
            if (anchor != null && anchor.getWorld() != null && world.getName().equalsIgnoreCase(anchor.getWorld().getName())) {
                continue;
            }

            for (Entity entity : world.getEntities()) {
                if (entityId.equals(entity.getUniqueId())) {
                    return entity;
                }
            }
        }

        return null;
    }

    private ArmorStand findStand(Location anchor, UUID entityId, double offset) {
        Entity entity = this.findEntity(anchor, entityId);
        if (entity instanceof ArmorStand && entity.isValid()) {
            return (ArmorStand) entity;
        }

        if (anchor == null || anchor.getWorld() == null) {
            return null;
        }

        if (!this.ensureChunkLoaded(anchor)) {
            return null;
        }

        // Fall back to the closest tagged stand in the chunk at the expected height
        ArmorStand bestMatch = null;
        // The fallback accepts a tagged stand in the anchor's chunk that is within 0.13 blocks of
        // the target height and within 1.25 blocks horizontally. bestDistance shrinks with each
        // match, so the closest stand wins. Example: anchor y 64 and offset 2.22 give a target of
        // 66.22, so a stand at 66.3 passes.
        double targetY = anchor.getY() + offset;
        double bestDistance = 1.25D;
        for (Entity candidate : anchor.getChunk().getEntities()) {
            if (!(candidate instanceof ArmorStand) || !candidate.isValid() || !candidate.hasMetadata(HOLOGRAM_META_KEY)) {
                continue;
            }

            double yOffset = Math.abs(candidate.getLocation().getY() - targetY);
            Location candidateFlat = candidate.getLocation().clone();
            candidateFlat.setY(0D);
            Location anchorFlat = anchor.clone();
            anchorFlat.setY(0D);
            double horizontalDistance = candidateFlat.distance(anchorFlat);
            if (yOffset > 0.13D || horizontalDistance > bestDistance) {
                continue;
            }

            bestMatch = (ArmorStand) candidate;
            bestDistance = horizontalDistance;
        }

        return bestMatch;
    }

    private void moveStand(ArmorStand stand, Location destination) {
        if (stand == null || destination == null) {
            return;
        }
        // A squared distance of 0.01 equals 0.1 blocks.
        if (stand.getLocation().distanceSquared(destination) > 0.01D) {
            stand.teleport(destination);
        }
    }

    private String formatTime(Arena arena, GeradorArena geradorArena) {
        int seconds = this.generatorManager.getRemainingTicks(arena, geradorArena);
        String format = geradorArena.getTipo() == TipoGerador.DIAMANTE ? this.diamondTimeFormat : this.emeraldTimeFormat;
        // %segundos% must be replaced first, or the "%s" replacement would break it. Example: with
        // the default format, 1 gives "Nasce em 1" and 5 gives "Nasce em 5s".
        return format.replace("%segundos%", String.valueOf(seconds)).replace("%s", seconds == 1 ? "" : "s");
    }

    private String formatTier(Arena arena, GeradorArena geradorArena) {
        int tier = 1;
        if (arena != null) {
            if (geradorArena.getTipo() == TipoGerador.DIAMANTE) {
                // The tier is at least 1 even if the arena level is 0 or less.
                tier = Math.max(1, arena.getNivelDiamante());
            } else if (geradorArena.getTipo() == TipoGerador.ESMERALDA) {
                tier = Math.max(1, arena.getNivelEsmeralda());
            }
        }

        String format = geradorArena.getTipo() == TipoGerador.DIAMANTE ? this.diamondTierFormat : this.emeraldTierFormat;
        return format.replace("%tier%", String.valueOf(tier));
    }

    private String getTitle(TipoGerador tipo) {
        // Any type other than diamond gets the emerald title.
        return tipo == TipoGerador.DIAMANTE ? this.diamondTitle : this.emeraldTitle;
    }

    private Location getHologramLocation(Arena arena, GeradorArena geradorArena) {
        if (!this.isHologramGenerator(geradorArena)) {
            return null;
        }

        Location stored = geradorArena.getLocal();
        if (stored == null) {
            return null;
        }

        // Outside editing, when the arena names a match world that exists and differs from the
        // stored world, the same coordinates are moved into the match world.
        if (arena != null && arena.getMundoPartidaNome() != null && !arena.getMundoPartidaNome().trim().isEmpty() && arena.getEstado() != ArenaEstado.EDITANDO) {
            World match = Bukkit.getWorld(arena.getMundoPartidaNome());
            if (match != null && (stored.getWorld() == null || !match.getName().equalsIgnoreCase(stored.getWorld().getName()))) {
                return new Location(match, stored.getX(), stored.getY(), stored.getZ(), stored.getYaw(), stored.getPitch());
            }
        }

        if (stored.getWorld() == null && arena != null && arena.getMapaNome() != null && this.plugin.getWorldManager() != null) {
            World editing = Bukkit.getWorld(this.plugin.getWorldManager().getMapWorldName(arena.getMapaNome()));
            if (editing != null) {
                return new Location(editing, stored.getX(), stored.getY(), stored.getZ(), stored.getYaw(), stored.getPitch());
            }
        }

        return stored.getWorld() == null ? null : stored;
    }

    private String buildKey(GeradorArena geradorArena, Location location) {
        // Block coordinates are used, so two generators of the same type in one block share a
        // single stand set.
        return location.getWorld().getName() + ":" + geradorArena.getTipo().name() + ":"
            + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    /**
     * Only UUIDs are stored. Every update looks the stands up again, so a removed or unloaded
     * stand is noticed and replaced.
     */
    private static final class HologramIds {
        private final UUID tierStandId;
        private final UUID titleStandId;
        private final UUID timeStandId;

        private HologramIds(UUID tierStandId, UUID titleStandId, UUID timeStandId) {
            this.tierStandId = tierStandId;
            this.titleStandId = titleStandId;
            this.timeStandId = timeStandId;
        }
    }
}
