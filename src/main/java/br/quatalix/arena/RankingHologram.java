/*
 * Shows leaderboards as stacks of invisible small armor stands, one per text line, defined under
 * the "rankings" section of the holograms configuration. reload reads the layout settings and
 * entries and draws them. tick, called repeatedly, redraws every entry once per interval.
 * createRanking and removeRanking change the in-memory map, then rewrite and save the whole
 * section. A redraw builds the title and rows from LevelManager, grows or shrinks the entry's
 * stand list to the line count, then moves and renames each stand. Stands are tracked only by UUID
 * and found by scanning every loaded world.
 */
package br.quatalix.arena;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.Plugin;

import br.quatalix.core.PluginConfigManager;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.LocationUtil;

public class RankingHologram {

    /**
     * Attached with the value true to each stand that spawnStand creates.
     */
    public static final String hologramMetadataKey = "rnbw_holograma_ranking";

    private final Plugin plugin;
    private final PluginConfigManager config;
    private final LevelManager levelManager;
    /**
     * Keyed by the lowercased ranking name, which is also the entry's name and its section key
     * when saved.
     */
    private final Map<String, RankingEntry> entries = new HashMap<>();

    /**
     * Counts tick calls since the last periodic refresh; reload resets it to zero.
     */
    private int tickCounter;
    /**
     * Compared against tick calls, not elapsed time, so it equals seconds only if tick runs once a
     * second.
     */
    private int updateIntervalSeconds;
    private double lineSpacing;
    private double titleHeight;
    private int maxLines;

    public RankingHologram(Plugin plugin, PluginConfigManager config, LevelManager levelManager) {
        this.plugin = plugin;
        this.config = config;
        this.levelManager = levelManager;
    }

    public void reload() {
        // Stands are removed while the old entries still hold their UUIDs; clearing the map first
        // would leave those stands in the world.
        clearAll();
        entries.clear();
        tickCounter = 0;

        FileConfiguration cfg = config.getHolograms();
        // Interval is at least 1, spacing at least 0.18 and the line cap between 1 and 100, so
        // maximo-linhas of 250 becomes 100; title height is taken as read.
        this.updateIntervalSeconds = Math.max(1, cfg.getInt("ranking.intervalo-atualizacao-segundos", 10));
        this.lineSpacing = Math.max(0.18d, cfg.getDouble("ranking.espacamento-linhas", 0.28d));
        this.titleHeight = cfg.getDouble("ranking.altura-titulo", 2.2d);
        this.maxLines = Math.max(1, Math.min(100, cfg.getInt("ranking.maximo-linhas", 100)));

        ConfigurationSection section = cfg.getConfigurationSection("rankings");
        if (section == null) {
            return;
        }

        for (String name : section.getKeys(false)) {
            ConfigurationSection item = section.getConfigurationSection(name);
            if (item == null) {
                continue;
            }

            Location loc = LocationUtil.readLocation(item, "local");
            // Entries whose location or world cannot be read are not loaded, and since save writes
            // only the map, they drop out of the file on the next save.
            if (loc == null || loc.getWorld() == null) {
                continue;
            }

            // Unlike createRanking, this type is not passed through normalizeType; a type outside
            // the five known ones shows the level value in formatLine.
            String type = item.getString("tipo", "top_nivel").toLowerCase(Locale.ROOT);
            // Capped by the line limit, so limite 10 with maximo-linhas 5 gives 5, and 0 gives 1.
            int limit = Math.max(1, Math.min(maxLines, item.getInt("limite", 10)));
            entries.put(name.toLowerCase(Locale.ROOT), new RankingEntry(name.toLowerCase(Locale.ROOT), type, loc, limit));
        }

        refreshAll();
    }

    /**
     * The counter rises before the check, so with an interval of 10 the tenth call refreshes and
     * resets it.
     */
    public void tick() {
        tickCounter++;
        if (tickCounter < updateIntervalSeconds) {
            return;
        }
        tickCounter = 0;
        refreshAll();
    }

    /**
     * Returns false for a blank name, a null type or location, a location without a world, or a
     * type alias normalizeType rejects. A ranking with the same name is replaced after its stands
     * are removed, and the location is cloned before it is stored.
     */
    public boolean createRanking(String name, String type, Location location, int limit) {
        if (name == null || name.trim().isEmpty() || type == null || location == null || location.getWorld() == null) {
            return false;
        }

        String normalizedType = normalizeType(type);
        if (normalizedType == null) {
            return false;
        }

        String key = name.trim().toLowerCase(Locale.ROOT);
        RankingEntry current = entries.remove(key);
        if (current != null) {
            clearStands(current);
        }

        RankingEntry entry = new RankingEntry(key, normalizedType, location.clone(), Math.max(1, Math.min(maxLines, limit)));
        entries.put(key, entry);
        // Saved before drawing, so the file holds the new entry even if no stand can be spawned.
        save();
        refreshEntry(entry);
        return true;
    }

    public boolean removeRanking(String name) {
        if (name == null) {
            return false;
        }

        // Trims and lowercases like createRanking, so the same spelling rules apply when removing.
        RankingEntry entry = entries.remove(name.trim().toLowerCase(Locale.ROOT));
        if (entry == null) {
            return false;
        }

        clearStands(entry);
        save();
        return true;
    }

    public List<String> listRankings() {
        List<String> lines = new ArrayList<>();
        for (RankingEntry entry : entries.values()) {
            // Order follows HashMap iteration, not creation order or name.
            lines.add("&7- &f" + entry.name + " &8(" + entry.type + "&8) &7limite: &f" + entry.limit + " &7em &f" + formatLocation(entry.origin));
        }
        return lines;
    }

    public List<String> getRankingNames() {
        // Returns a copy, so changes to the list do not touch the map.
        return new ArrayList<>(entries.keySet());
    }

    public void refreshAll() {
        for (RankingEntry entry : entries.values()) {
            refreshEntry(entry);
        }
    }

    public void clearAll() {
        for (RankingEntry entry : entries.values()) {
            clearStands(entry);
        }
    }

    private void refreshEntry(RankingEntry entry) {
        if (entry == null || entry.origin == null || entry.origin.getWorld() == null) {
            return;
        }

        // One line per stand: the title plus either one row per leaderboard entry or a single
        // empty-data line.
        List<String> lines = buildLines(entry);
        ensureStandCount(entry, lines.size());

        double height = titleHeight;
        for (int i = 0; i < lines.size(); i++) {
            ArmorStand stand = findStand(entry, i);
            // A stand that cannot be found keeps its UUID in the list, so ensureStandCount does
            // not spawn a replacement for that line.
            if (stand == null) {
                continue;
            }

            Location target = entry.origin.clone().add(0.0d, height - (i * lineSpacing), 0.0d);
            // A squared distance of 0.01 means the stand is moved only when it is more than 0.1
            // blocks away from its target.
            if (stand.getLocation().distanceSquared(target) > 0.01d) {
                stand.teleport(target);
            }
            stand.setCustomName(ChatUtil.colorize(lines.get(i)));
            stand.setCustomNameVisible(true);
        }
    }

    private List<String> buildLines(RankingEntry entry) {
        FileConfiguration cfg = config.getHolograms();
        List<String> lines = new ArrayList<>();

        // A type of top_kills reads formatos.top_kills.titulo, .linha and .vazio, each falling
        // back to the default given here.
        String formatPath = "formatos." + entry.type + ".";
        lines.add(cfg.getString(formatPath + "titulo", "&6Top Ranking"));

        // The leaderboard is asked for at most the entry's limit, so the stand count is at most
        // limit plus one.
        List<LevelManager.LeaderboardEntry> leaderboard = levelManager.getLeaderboard(entry.type, entry.limit);
        String linePattern = cfg.getString(formatPath + "linha", "&e#%pos% &f%player% &7- %valor%");
        if (leaderboard.isEmpty()) {
            lines.add(cfg.getString(formatPath + "vazio", "&7Nenhum dado ainda."));
            return lines;
        }

        // Positions start at 1 and follow the order LevelManager returns.
        int pos = 1;
        for (LevelManager.LeaderboardEntry leaderboardEntry : leaderboard) {
            lines.add(formatLine(linePattern, pos, leaderboardEntry, entry.type));
            pos++;
        }

        return lines;
    }

    /**
     * Only %valor% depends on the type, while the other placeholders are filled every time. With
     * the default pattern, type top_kills, position 3 and 42 kills, the text becomes "&e#3 &f"
     * plus the name plus " &7- 42". Rank and level are stripped of colour inside the value but
     * inserted raw for %rank% and %nivel%.
     */
    private String formatLine(String pattern, int pos, LevelManager.LeaderboardEntry leaderboardEntry, String type) {
        LevelManager.PlayerStats stats = leaderboardEntry.getStats();
        String value;
        if ("top_camas".equals(type)) {
            value = String.valueOf(stats.getBedsDestroyed());
        } else if ("top_kills".equals(type)) {
            value = String.valueOf(stats.getKills());
        } else if ("top_vitorias".equals(type)) {
            value = String.valueOf(stats.getWins());
        } else if ("top_rank".equals(type)) {
            value = ChatUtil.strip(leaderboardEntry.getRankName()) + " Nv " + ChatUtil.strip(leaderboardEntry.getLevelLabel());
        } else {
            value = "Nivel " + ChatUtil.strip(leaderboardEntry.getLevelLabel());
        }

        return pattern
                .replace("%pos%", String.valueOf(pos))
                .replace("%player%", leaderboardEntry.getName())
                .replace("%rank%", leaderboardEntry.getRankName())
                .replace("%nivel%", leaderboardEntry.getLevelLabel())
                .replace("%xp%", String.valueOf(stats.getXp()))
                .replace("%camas%", String.valueOf(stats.getBedsDestroyed()))
                .replace("%kills%", String.valueOf(stats.getKills()))
                .replace("%vitorias%", String.valueOf(stats.getWins()))
                .replace("%valor%", value);
    }

    /**
     * New stands spawn at the origin and are moved into place by refreshEntry. Growth stops early
     * if spawning fails. Extra stands are removed from the end, so the remaining indexes still
     * match line numbers.
     */
    private void ensureStandCount(RankingEntry entry, int count) {
        while (entry.standIds.size() < count) {
            ArmorStand stand = spawnStand(entry.origin);
            if (stand == null) {
                return;
            }
            entry.standIds.add(stand.getUniqueId());
        }

        while (entry.standIds.size() > count) {
            removeEntity(entry.standIds.remove(entry.standIds.size() - 1));
        }
    }

    private ArmorStand spawnStand(Location location) {
        if (location == null || location.getWorld() == null) {
            return null;
        }

        // Gravity is turned off after spawning so the stand stays at whatever height it is
        // teleported to.
        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setSmall(true);
        stand.setBasePlate(false);
        stand.setArms(false);
        stand.setCustomNameVisible(true);
        stand.setMetadata(hologramMetadataKey, new FixedMetadataValue(plugin, true));
        return stand;
    }

    private ArmorStand findStand(RankingEntry entry, int index) {
        if (entry == null || index < 0 || index >= entry.standIds.size()) {
            return null;
        }

        Entity entity = findEntity(entry.standIds.get(index));
        // An entity that no longer exists, is invalid or is not an armor stand is treated as
        // missing.
        return entity instanceof ArmorStand && entity.isValid() ? (ArmorStand) entity : null;
    }

    /**
     * A full scan of every entity in every loaded world per lookup; refreshEntry does one per
     * line, so the cost grows with lines times entities.
     */
    private Entity findEntity(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (uuid.equals(entity.getUniqueId())) {
                    return entity;
                }
            }
        }
        return null;
    }

    private void clearStands(RankingEntry entry) {
        if (entry == null) {
            return;
        }

        // Iterates a copy and clears the list afterwards, so the entry ends with no tracked
        // stands.
        for (UUID uuid : new ArrayList<>(entry.standIds)) {
            removeEntity(uuid);
        }
        entry.standIds.clear();
    }

    private void removeEntity(UUID uuid) {
        Entity entity = findEntity(uuid);
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * Deletes and rebuilds the whole section from the map, so the file ends up holding exactly the
     * entries currently loaded.
     */
    private void save() {
        FileConfiguration cfg = config.getHolograms();
        cfg.set("rankings", null);

        ConfigurationSection section = cfg.createSection("rankings");
        for (RankingEntry entry : entries.values()) {
            ConfigurationSection item = section.createSection(entry.name);
            item.set("tipo", entry.type);
            item.set("limite", entry.limit);
            LocationUtil.writeLocation(item, "local", entry.origin);
        }
        config.saveHolograms();
    }

    // Maps user-typed aliases to the canonical ranking type, or null if unknown
    private String normalizeType(String type) {
        if (type == null) {
            return null;
        }

        // Hyphens and spaces become underscores after lowercasing, so " Top-Kills " becomes
        // top_kills and "camas" maps to top_camas.
        String value = type.trim().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        if ("nivel".equals(value) || "topnivel".equals(value)) {
            return "top_nivel";
        }
        if ("rank".equals(value) || "toprank".equals(value)) {
            return "top_rank";
        }
        if ("camas".equals(value) || "topcamas".equals(value) || "top_camas_quebradas".equals(value)) {
            return "top_camas";
        }
        if ("kills".equals(value) || "topkills".equals(value)) {
            return "top_kills";
        }
        if ("vitorias".equals(value) || "topvitorias".equals(value)) {
            return "top_vitorias";
        }
        if ("top_nivel".equals(value) || "top_rank".equals(value) || "top_camas".equals(value)
                || "top_kills".equals(value) || "top_vitorias".equals(value)) {
            return value;
        }
        return null;
    }

    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "-";
        }
        // Uses block coordinates, for example "world 10,64,-3".
        return location.getWorld().getName() + " " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * One configured ranking plus the UUIDs of its stands in line order, index 0 being the title.
     */
    private static final class RankingEntry {
        private final String name;
        private final String type;
        private final Location origin;
        private final int limit;
        private final List<UUID> standIds = new ArrayList<>();

        private RankingEntry(String name, String type, Location origin, int limit) {
            this.name = name;
            this.type = type;
            this.origin = origin;
            this.limit = limit;
        }
    }
}
