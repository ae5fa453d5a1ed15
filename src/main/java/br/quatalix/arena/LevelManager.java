/*
 * Tracks each player's BedWars progression: counters and XP kept in memory by UUID, loaded from
 * and written back to the players file, with a level curve, level colors, ranks and permission
 * tags read from the progression file. Match events call the counter methods, which bump one
 * counter and pass the configured reward to grantXp, which announces it and any level-up. Levels
 * are never stored; they are recomputed from XP through levelForXp, so ranks, colors and labels
 * all follow from XP and the current curve. Display methods build titles, tab prefixes, nametags
 * and badges by trying the tag provider and bridge first, then permission tags, then the level
 * rank. loadConfig must run before anything else, since it sets the curve and guarantees at least
 * one rank.
 */
package br.quatalix.arena;

import br.quatalix.core.PluginConfigManager;
import br.quatalix.integration.RNTagProvider;
import br.quatalix.integration.RNTagsBridge;
import br.quatalix.integration.TagProvider;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;
import br.quatalix.util.NmsPackets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class LevelManager {
    /**
     * Colorized once when the class loads; the profile menu is created with this exact title.
     */
    public static final String profileTitle = ChatUtil.colorize("&8Perfil BEDWARS");
    /**
     * Live counters keyed by player UUID. Entries are created lazily by getStats(UUID) and are
     * only removed by loadConfig, which clears the map before reloading.
     */
    private final Map<UUID, PlayerStats> stats = new HashMap<UUID, PlayerStats>();
    /**
     * Sorted ascending by minLevel in loadConfig and never empty after it, which findRank relies
     * on when it starts from index 0.
     */
    private final List<Rank> ranks = new ArrayList<Rank>();
    /**
     * Ordered level colors; each entry covers a band of ten levels (see levelColor).
     */
    private final List<String> levelColors = new ArrayList<String>();
    /**
     * Sorted by descending priority, so findPermissionTag returns the highest-priority tag the
     * player holds.
     */
    private final List<PermissionTag> permissionTags = new ArrayList<PermissionTag>();
    private final PluginConfigManager config;
    private final RNTagsBridge tagsBridge;
    private final TagProvider tagProvider;
    /**
     * XP cost of level 0; each following level costs xpIncrementPerLevel more.
     */
    private int baseXpPerLevel;
    private int xpIncrementPerLevel;
    /**
     * Rewards handed to grantXp by the event methods; a value of 0 turns off both the XP and its
     * action-bar message.
     */
    private int killXp;
    private int bedXp;
    private int victoryXp;
    private int defeatXp;
    private int matchXp;

    /**
     * The provider is built around the same bridge instance that getTagsBridge and getPowerHook
     * return, so both paths share one integration object.
     */
    public LevelManager(PluginConfigManager config) {
        this.config = config;
        this.tagsBridge = new RNTagsBridge(config);
        this.tagProvider = new RNTagProvider(this.tagsBridge);
    }

    /**
     * Rebuilds all state from the progression and players files. In-memory counters not written by
     * saveStats before this call are discarded by the clear below.
     */
    public void loadConfig() {
        this.stats.clear();
        this.ranks.clear();
        this.levelColors.clear();
        this.permissionTags.clear();
        FileConfiguration progression = this.config.getProgression();
        // The floor of 25 keeps every level cost positive, which levelForXp needs to make
        // progress; increments and rewards are only clamped to zero.
        this.baseXpPerLevel = Math.max(25, progression.getInt("xp.base-por-nivel", 100));
        this.xpIncrementPerLevel = Math.max(0, progression.getInt("xp.incremento-por-nivel", 25));
        this.killXp = Math.max(0, progression.getInt("xp.recompensas.kill", 20));
        this.bedXp = Math.max(0, progression.getInt("xp.recompensas.cama", 35));
        this.victoryXp = Math.max(0, progression.getInt("xp.recompensas.vitoria", 120));
        this.defeatXp = Math.max(0, progression.getInt("xp.recompensas.derrota", 35));
        this.matchXp = Math.max(0, progression.getInt("xp.recompensas.partida", 15));
        // An empty or missing list falls back to five defaults, so levelColor has entries to
        // choose from.
        List<String> colors = progression.getStringList("cores-nivel");
        if (colors.isEmpty()) {
            this.levelColors.add("&7");
            this.levelColors.add("&a");
            this.levelColors.add("&b");
            this.levelColors.add("&e");
            this.levelColors.add("&6");
        } else {
            this.levelColors.addAll(colors);
        }
        ConfigurationSection rankSection = progression.getConfigurationSection("ranks");
        if (rankSection != null) {
            for (String key : rankSection.getKeys(false)) {
                this.ranks.add(new Rank(key, rankSection.getInt(key + ".minimo-nivel", 0), rankSection.getString(key + ".nome", "&7" + key)));
            }
            // Ascending by minimum level; findRank walks this order and keeps the last rank
            // reached, e.g. with bronze 0, prata 10, ouro 20 a level-15 player gets prata.
            // Collections.sort is stable, so ranks sharing a minimum keep their file order.
            Collections.sort(this.ranks, new Comparator<Rank>() {
                public int compare(Rank a, Rank b) {
                    return a.minLevel - b.minLevel;
                }
            });
        }
        // Guarantees a non-empty list when the section is missing or empty, since findRank reads
        // index 0 unconditionally.
        if (this.ranks.isEmpty()) {
            this.ranks.add(new Rank("bronze", 0, "&6Bronze"));
        }
        ConfigurationSection tagSection = progression.getConfigurationSection("tags-permissao");
        if (tagSection != null) {
            for (String key : tagSection.getKeys(false)) {
                String path = key + ".";
                // A tag without an explicit permission defaults to "rntags.tag." plus the
                // lowercased key; without a name it shows the key in gray.
                this.permissionTags.add(new PermissionTag(tagSection.getString(path + "permissao", "rntags.tag." + key.toLowerCase(Locale.ROOT)), tagSection.getString(path + "nome", "&7" + key), tagSection.getInt(path + "prioridade", 0)));
            }
            // Higher priority first; tags with equal priority keep their file order.
            Collections.sort(this.permissionTags, new Comparator<PermissionTag>() {
                public int compare(PermissionTag a, PermissionTag b) {
                    return b.priority - a.priority;
                }
            });
        }
        FileConfiguration players = this.config.getPlayers();
        ConfigurationSection list = players.getConfigurationSection("jogadores");
        if (list == null) {
            return;
        }
        // Each valid key goes through getStats(UUID), so it ends up in the stats map; stored
        // negative values are raised to zero.
        for (String uuid : list.getKeys(false)) {
            try {
                PlayerStats stat = this.getStats(UUID.fromString(uuid));
                String base = "jogadores." + uuid + ".";
                stat.xp = Math.max(0, players.getInt(base + "xp", 0));
                stat.kills = Math.max(0, players.getInt(base + "kills", 0));
                stat.deaths = Math.max(0, players.getInt(base + "mortes", 0));
                stat.finalKills = Math.max(0, players.getInt(base + "final-kills", 0));
                stat.bedsDestroyed = Math.max(0, players.getInt(base + "camas", 0));
                stat.wins = Math.max(0, players.getInt(base + "vitorias", 0));
                stat.losses = Math.max(0, players.getInt(base + "derrotas", 0));
                stat.matches = Math.max(0, players.getInt(base + "partidas", 0));
            }
            catch (IllegalArgumentException ignored) {
                continue;
            }
        }
    }

    /**
     * Writes every entry in the stats map, including the all-zero rows created just by looking a
     * player up.
     */
    public void saveStats() {
        FileConfiguration players = this.config.getPlayers();
        // Removing the whole section first means players no longer in the map are dropped from the
        // file instead of keeping stale values.
        players.set("jogadores", null);
        for (Map.Entry<UUID, PlayerStats> entry : this.stats.entrySet()) {
            String path = "jogadores." + entry.getKey().toString() + ".";
            PlayerStats stat = entry.getValue();
            players.set(path + "xp", stat.xp);
            players.set(path + "kills", stat.kills);
            players.set(path + "mortes", stat.deaths);
            players.set(path + "final-kills", stat.finalKills);
            players.set(path + "camas", stat.bedsDestroyed);
            players.set(path + "vitorias", stat.wins);
            players.set(path + "derrotas", stat.losses);
            players.set(path + "partidas", stat.matches);
        }
        this.config.savePlayers();
    }

    /**
     * A null player gets a fresh PlayerStats that is not stored, so anything written to it is
     * lost.
     */
    public PlayerStats getStats(Player player) {
        return player == null ? new PlayerStats() : this.getStats(player.getUniqueId());
    }

    /**
     * Same null handling as the Player overload; a non-null offline player gets or creates its
     * stored entry.
     */
    public PlayerStats getStats(OfflinePlayer player) {
        return player == null ? new PlayerStats() : this.getStats(player.getUniqueId());
    }

    /**
     * Lazily creates and stores the entry, so the returned object is the live record and
     * increments on it persist until the next save or reload.
     */
    public PlayerStats getStats(UUID uuid) {
        PlayerStats stats = this.stats.get(uuid);
        if (stats == null) {
            stats = new PlayerStats();
            this.stats.put(uuid, stats);
        }
        return stats;
    }

    /**
     * Each event method below ignores null players, bumps one counter and then, except addDeath,
     * hands the configured reward to grantXp.
     */
    public void onMatchStart(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).matches;
        this.grantXp(player, this.matchXp, "&ePartida iniciada");
    }

    public void addKill(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).kills;
        this.grantXp(player, this.killXp, "&cKill");
    }

    /**
     * Final kills earn the same killXp reward as ordinary kills, only with a different action-bar
     * label.
     */
    public void addFinalKill(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).finalKills;
        this.grantXp(player, this.killXp, "&4Final Kill");
    }

    /**
     * Deaths only feed the KDR and grant no XP.
     */
    public void addDeath(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).deaths;
    }

    public void addBedDestroyed(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).bedsDestroyed;
        this.grantXp(player, this.bedXp, "&cCama destruida");
    }

    public void addVictory(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).wins;
        this.grantXp(player, this.victoryXp, "&6Vitoria");
    }

    public void addDefeat(Player player) {
        if (player == null) {
            return;
        }
        ++this.getStats(player).losses;
        this.grantXp(player, this.defeatXp, "&7Fim de partida");
    }

    public String getTitle(Player player) {
        return this.getRoleTitle(player);
    }

    /**
     * Only an online Player can be asked for tags or permissions, so an offline one falls back to
     * the rank earned from its level.
     */
    public String getTitle(OfflinePlayer player) {
        if (player instanceof Player) {
            return this.getTitle((Player)player);
        }
        return this.getRankName(this.getStats(player));
    }

    public String getRankName(Player player) {
        return this.getRoleTitle(player);
    }

    /**
     * Relies on ranks being non-empty, which loadConfig ensures.
     */
    public String getRankName(PlayerStats stats) {
        return this.findRank(stats).displayName;
    }

    public String getLevelLabel(Player player) {
        return this.getLevelLabel(this.getStats(player));
    }

    public String getLevelLabel(OfflinePlayer player) {
        return this.getLevelLabel(this.getStats(player));
    }

    /**
     * Returns the color code and level as uncolorized text, e.g. level 25 with the default colors
     * gives "&b25"; callers translate the & codes.
     */
    public String getLevelLabel(PlayerStats stats) {
        return this.levelColor(stats.getLevel(this)) + stats.getLevel(this);
    }

    /**
     * Each color covers ten levels and the last one is reused past the end: with the five
     * defaults, level 25 gives index 2 ("&b") and level 60 clamps from index 6 to 4 ("&6").
     * Negative levels clamp to index 0.
     */
    public String levelColor(int level) {
        if (this.levelColors.isEmpty()) {
            return "&7";
        }
        int index = Math.max(0, level / 10);
        return this.levelColors.get(Math.min(index, this.levelColors.size() - 1));
    }

    /**
     * XP gained inside the current level. With base 100 and increment 25, 250 XP is level 2;
     * levels 0 and 1 cost 225 together, so 25 XP counts into level 2.
     */
    public int xpIntoLevel(PlayerStats stats) {
        return Math.max(0, stats.xp - this.totalXpForLevel(stats.getLevel(this)));
    }

    /**
     * The full cost of the current level, not the remainder; the menu shows xpIntoLevel over this,
     * e.g. "25/150" for the example above.
     */
    public int xpToNextLevel(PlayerStats stats) {
        return this.xpForLevel(stats.getLevel(this));
    }

    /**
     * Subtracts each level's cost in turn until the rest is too small. With base 100 and increment
     * 25, 250 XP pays 100 for level 0 (150 left) and 125 for level 1 (25 left), cannot pay 150, so
     * the level is 2. The result is capped at 1000, which also bounds the loop when costs are zero
     * because the curve was never loaded.
     */
    public int levelForXp(int xp) {
        int level = 0;
        int remaining = Math.max(0, xp);
        while (remaining >= this.xpForLevel(level)) {
            remaining -= this.xpForLevel(level);
            if (++level >= 1000) break;
        }
        return level;
    }

    /**
     * 27 slots: border panes go in first, then the four info items; slot 4 lies on the top border
     * row and is overwritten by the progress item, so this order matters.
     */
    public void openProfileMenu(Player player) {
        PlayerStats stats = this.getStats(player);
        String title = this.getTitle(player);
        Inventory inv = Bukkit.createInventory(null, 27, profileTitle);
        this.fillBorder(inv);
        inv.setItem(4, ItemBuilder.create(Material.EXP_BOTTLE, "&ePerfil de Progresso", new String[]{"&7Titulo: " + title, "&7Nivel: " + this.getLevelLabel(stats), "&7XP: &f" + this.xpIntoLevel(stats) + "/" + this.xpToNextLevel(stats)}));
        inv.setItem(11, ItemBuilder.create(Material.DIAMOND_SWORD, "&cCombate", new String[]{"&7Kills: &f" + stats.kills, "&7Mortes: &f" + stats.deaths, "&7Final kills: &f" + stats.finalKills, "&7KDR: &f" + this.getKdr(stats)}));
        inv.setItem(13, ItemBuilder.create(Material.BED, "&bObjetivos", new String[]{"&7Camas destruidas: &f" + stats.bedsDestroyed, "&7Partidas: &f" + stats.matches}));
        inv.setItem(15, ItemBuilder.create(Material.NETHER_STAR, "&6Resultados", new String[]{"&7Vitorias: &f" + stats.wins, "&7Derrotas: &f" + stats.losses, "&7Winrate: &f" + this.getWinrate(stats) + "%"}));
        player.openInventory(inv);
    }

    /**
     * Lines come back already colorized and framed by two strikethrough separators; the title
     * comes from getTitle, so offline players show their rank name.
     */
    public List<String> buildStatsLines(OfflinePlayer player) {
        PlayerStats stats = this.getStats(player);
        ArrayList<String> lines = new ArrayList<String>();
        lines.add(ChatUtil.colorize("&8&m------------------------------"));
        lines.add(ChatUtil.colorize("&6Stats de &f" + this.getPlayerName(player == null ? null : player.getUniqueId())));
        lines.add(ChatUtil.colorize("&7Titulo: " + this.getTitle(player)));
        lines.add(ChatUtil.colorize("&7Nivel: &f" + this.getLevelLabel(player)));
        lines.add(ChatUtil.colorize("&7XP: &f" + this.xpIntoLevel(stats) + "/" + this.xpToNextLevel(stats)));
        lines.add(ChatUtil.colorize("&7Kills: &f" + stats.getKills() + " &8| &7Mortes: &f" + stats.getDeaths()));
        lines.add(ChatUtil.colorize("&7Final kills: &f" + stats.getFinalKills()));
        lines.add(ChatUtil.colorize("&7KDR: &f" + this.getKdr(stats)));
        lines.add(ChatUtil.colorize("&7Camas quebradas: &f" + stats.getBedsDestroyed()));
        lines.add(ChatUtil.colorize("&7Vitorias: &f" + stats.getWins() + " &8| &7Derrotas: &f" + stats.getLosses()));
        lines.add(ChatUtil.colorize("&7Winrate: &f" + this.getWinrate(stats) + "%"));
        lines.add(ChatUtil.colorize("&7Partidas: &f" + stats.getMatches()));
        lines.add(ChatUtil.colorize("&8&m------------------------------"));
        return lines;
    }

    /**
     * The level label is appended with its & codes untranslated, for the caller to colorize.
     */
    public String getNameWithLevel(Player player) {
        PlayerStats stats = this.getStats(player);
        return this.getTitle(player) + " &7| Nv " + this.getLevelLabel(stats);
    }

    /**
     * Goes through the tag provider, whereas getPlayerName asks the bridge directly.
     */
    public String getVisibleName(Player player) {
        return this.tagProvider.nomeVisivel(player);
    }

    public RNTagsBridge getTagsBridge() {
        return this.tagsBridge;
    }

    public String getDisplayName(Player player) {
        return this.getVisibleName(player);
    }

    /**
     * The power hook is the RNTags bridge: inactive while RNTags is absent.
     */
    public RNTagsBridge getPowerHook() {
        return this.tagsBridge;
    }

    /**
     * Fallback order: bridge display title, then highest-priority permission tag, then level rank.
     * Blank strings count as missing.
     */
    public String getDisplayTitle(Player player) {
        String title = this.tagsBridge.tituloExibido(player);
        if (title != null && !title.trim().isEmpty()) {
            return title;
        }
        PermissionTag tag = this.findPermissionTag(player);
        if (tag != null) {
            return tag.displayName;
        }
        return this.getRankName(this.getStats(player));
    }

    /**
     * Fallback order: provider role prefix (trimmed), bridge role wrapped in brackets, permission
     * tag name, then level rank. Only the bracket step colorizes; tag and rank names keep their &
     * codes.
     */
    public String getRoleTitle(Player player) {
        if (player == null) {
            return "&7Sem cargo";
        }
        String prefix = this.tagProvider.prefixoCargo(player);
        if (prefix != null && !prefix.trim().isEmpty()) {
            return this.trimOrEmpty(prefix);
        }
        String role = this.tagsBridge.cargo(player);
        if (role != null && !role.trim().isEmpty()) {
            return this.wrapInBrackets(role);
        }
        PermissionTag tag = this.findPermissionTag(player);
        if (tag != null) {
            return tag.displayName;
        }
        return this.getRankName(this.getStats(player));
    }

    /**
     * Fallback order: provider tab prefix, provider chosen prefix, permission tag, level rank.
     * Every non-blank result ends in one space so a name can follow directly; a null player gives
     * "".
     */
    public String getTabPrefix(Player player) {
        if (player == null) {
            return "";
        }
        String tabPrefix = this.tagProvider.prefixoTab(player);
        if (tabPrefix != null && !tabPrefix.trim().isEmpty()) {
            return this.withTrailingSpace(tabPrefix);
        }
        String prefix = this.tagProvider.prefixoEscolhido(player);
        if (prefix != null && !prefix.trim().isEmpty()) {
            return this.withTrailingSpace(prefix);
        }
        PermissionTag tag = this.findPermissionTag(player);
        if (tag != null) {
            return this.withTrailingSpace(ChatUtil.colorize(tag.displayName));
        }
        PlayerStats stats = this.getStats(player);
        return this.withTrailingSpace(ChatUtil.colorize(this.getRankName(stats)));
    }

    /**
     * Same sources as getTabPrefix minus the chosen prefix, followed by the abbreviated rank
     * badge. When the "&6Bronze" rank is the fallback this yields "§6Bronze §8[§6BRO§8] ".
     */
    public String getTabName(Player player) {
        if (player == null) {
            return "";
        }
        String prefix = "";
        String tabPrefix = this.tagProvider.prefixoTab(player);
        if (tabPrefix != null && !tabPrefix.trim().isEmpty()) {
            prefix = this.withTrailingSpace(tabPrefix);
        } else {
            PermissionTag tag = this.findPermissionTag(player);
            if (tag != null) {
                prefix = this.withTrailingSpace(ChatUtil.colorize(tag.displayName));
            } else {
                PlayerStats stats = this.getStats(player);
                prefix = this.withTrailingSpace(ChatUtil.colorize(this.getRankName(stats)));
            }
        }
        // joinTags drops the badge when its visible text matches the prefix.
        String rankBadge = this.getRankBadge(player, true);
        return this.joinTags(prefix, rankBadge);
    }

    /**
     * Like getTabName, but starts from the provider's nametag prefix and brackets the fallback
     * names; with a "&6Bronze" rank it yields "§8[§6Bronze§8] §8[§6BRO§8] ", since "[Bronze]" and
     * "[BRO]" differ in visible text.
     */
    public String getNametag(Player player) {
        if (player == null) {
            return "";
        }
        String prefix = "";
        String nameTag = this.tagProvider.prefixoNametag(player);
        if (nameTag != null && !nameTag.trim().isEmpty()) {
            prefix = this.withTrailingSpace(nameTag);
        } else {
            PermissionTag tag = this.findPermissionTag(player);
            if (tag != null) {
                prefix = this.withTrailingSpace(this.wrapInBrackets(tag.displayName));
            } else {
                PlayerStats stats = this.getStats(player);
                prefix = this.withTrailingSpace(this.wrapInBrackets(this.getRankName(stats)));
            }
        }
        String badge = this.getRankBadge(player, true);
        return this.joinTags(prefix, badge);
    }

    public String formatChat(Player player, String message) {
        String name = this.getVisibleName(player);
        // A blank visible name falls back to the account name, and a null message to an empty
        // string.
        if (name == null || name.trim().isEmpty()) {
            name = player == null ? "" : player.getName();
        }
        String safeMessage = message == null ? "" : message;
        return this.getTabPrefix(player) + safeMessage + name;
    }

    /**
     * The list name is the tab name, then the caller's color, then the visible or account name.
     */
    public String formatListName(Player player, String color) {
        String name = this.getVisibleName(player);
        if (name == null || name.trim().isEmpty()) {
            name = player == null ? "" : player.getName();
        }
        String safeColor = color == null ? "" : color;
        return this.getTabName(player) + safeColor + name;
    }

    /**
     * When abbreviated, the badge is the rank's leading color codes plus its abbreviation in dark
     * gray brackets, for example "§8[§6GM§8] ". Otherwise the full rank name is bracketed
     * instead.
     */
    private String getRankBadge(Player player, boolean abbreviated) {
        if (player == null) {
            return "";
        }
        // Once ranks is loaded findRank returns a rank, so the checks below only turn a blank
        // display name into no badge.
        PlayerStats stats = this.getStats(player);
        Rank rank = this.findRank(stats);
        if (rank == null || rank.displayName == null || rank.displayName.trim().isEmpty()) {
            return "";
        }
        if (!abbreviated) {
            return this.withTrailingSpace(this.wrapInBrackets(rank.displayName));
        }
        // The color comes from the translated name, while rankAbbreviation takes the raw name and
        // strips colors itself.
        String translated = ChatUtil.colorize(rank.displayName);
        String color = this.extractColorCodes(translated);
        String abbr = this.rankAbbreviation(rank.displayName);
        // A name with no letters or digits abbreviates to "", and then no badge is shown.
        if (abbr.isEmpty()) {
            return "";
        }
        return this.withTrailingSpace(ChatUtil.colorize("&8[") + color + abbr + ChatUtil.colorize("&8]"));
    }

    /**
     * Joins two display tags with one space and a trailing space. If either is blank the other is
     * returned alone; if both have the same visible text ignoring case, only the left is kept, so
     * a prefix and a badge saying the same thing are not shown twice.
     */
    private String joinTags(String left, String right) {
        String safeLeft = this.trimOrEmpty(left);
        String safeRight = this.trimOrEmpty(right);
        if (safeLeft.isEmpty()) {
            return this.withTrailingSpace(safeRight);
        }
        if (safeRight.isEmpty()) {
            return this.withTrailingSpace(safeLeft);
        }
        String strippedLeft = ChatUtil.stripColor(safeLeft);
        String strippedRight = ChatUtil.stripColor(safeRight);
        if (strippedLeft.equalsIgnoreCase(strippedRight)) {
            return this.withTrailingSpace(safeLeft);
        }
        return this.withTrailingSpace(safeLeft + " " + safeRight);
    }

    // Short uppercase label for a rank: fixed forms for some names, initials of multi-word names, else the first letters.
    private String rankAbbreviation(String rawName) {
        // Colors are stripped, anything other than letters, digits, '+' and spaces becomes a
        // space, and the result is uppercased, e.g. "&bDiamante-I" becomes "DIAMANTE I".
        String plain = ChatUtil.stripColor(rawName == null ? "" : rawName);
        plain = plain.replaceAll("[^A-Za-z0-9+ ]", " ").trim().toUpperCase(Locale.ROOT);
        if (plain.isEmpty()) {
            return "";
        }
        if ("GRANDMASTER".equals(plain)) {
            return "GM";
        }
        if ("CELESTIAL".equals(plain)) {
            return "CEL";
        }
        // These three names keep their first three letters, e.g. "MITICO" gives "MIT".
        if ("LENDARIO".equals(plain)) {
            return plain.substring(0, Math.min(3, plain.length()));
        }
        if ("MITICO".equals(plain)) {
            return plain.substring(0, Math.min(3, plain.length()));
        }
        if ("PLATINA".equals(plain)) {
            return plain.substring(0, Math.min(3, plain.length()));
        }
        // Short names stay whole, e.g. "OURO" or "VIP+".
        if (plain.length() <= 4) {
            return plain;
        }
        // Multi-word names give up to four initials, e.g. "DIAMANTE I" gives "DI" and "MESTRE
        // SUPREMO" gives "MS".
        String[] parts = plain.split("\\s+");
        if (parts.length > 1) {
            StringBuilder initials = new StringBuilder();
            for (String part : parts) {
                if (part != null && !part.isEmpty()) {
                    initials.append(part.charAt(0));
                    if (initials.length() >= 4) {
                        break;
                    }
                }
            }
            if (initials.length() > 0) {
                return initials.toString();
            }
        }
        // Reached only for single words longer than four characters, so three characters always
        // exist, e.g. "BRONZE" gives "BRO".
        return plain.substring(0, 3);
    }

    // Collects the leading section-sign color codes, skipping whitespace, until the first visible character.
    private String extractColorCodes(String translatedPrefix) {
        if (translatedPrefix == null || translatedPrefix.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Stopping one short of the end keeps charAt(i + 1) in range, so a lone section sign at
        // the very end is dropped. Example: "§l§6 Ouro" yields "§l§6".
        for (int i = 0; i + 1 < translatedPrefix.length(); ++i) {
            char current = translatedPrefix.charAt(i);
            if (current == ChatColor.COLOR_CHAR) {
                out.append(current).append(translatedPrefix.charAt(i + 1));
                ++i;
                continue;
            }
            if (!Character.isWhitespace(current)) break;
        }
        return out.toString();
    }

    /**
     * The tag provider is asked first and the server's own permission check only when it says no;
     * a null player or a null or blank permission is always denied.
     */
    public boolean hasPermissionOrTag(Player player, String permission) {
        if (player == null || permission == null || permission.trim().isEmpty()) {
            return false;
        }
        if (this.tagProvider.temPermissao(player, permission)) {
            return true;
        }
        return player.hasPermission(permission);
    }

    public boolean hasPermission(Player player, String permission) {
        return this.hasPermissionOrTag(player, permission);
    }

    public boolean hasRankPermission(Player player, String permission) {
        return this.hasPermissionOrTag(player, permission);
    }

    /**
     * True if the player holds any one of the three administrative permissions, through either
     * source.
     */
    public boolean isAdmin(Player player) {
        return this.hasPermissionOrTag(player, "rnbw.admin.panel") || this.hasPermissionOrTag(player, "rnbw.arena.setup") || this.hasPermissionOrTag(player, "rnbw.reload");
    }

    public boolean hasPermissionTag(Player player) {
        return this.findPermissionTag(player) != null;
    }

    public String getPermissionTagName(Player player) {
        PermissionTag tag = this.findPermissionTag(player);
        return tag == null ? "" : tag.displayName;
    }

    /**
     * Sorts a copy of the entries, leaving the stats map untouched. A null type means "top_nivel",
     * and unknown types also rank by level.
     */
    public List<LeaderboardEntry> getLeaderboard(final String type, int limit) {
        ArrayList<Map.Entry<UUID, PlayerStats>> entries = new ArrayList<Map.Entry<UUID, PlayerStats>>(this.stats.entrySet());
        final String sortType = type == null ? "top_nivel" : type.trim().toLowerCase(Locale.ROOT);
        Collections.sort(entries, new Comparator<Map.Entry<UUID, PlayerStats>>() {
            @Override
            public int compare(Map.Entry<UUID, PlayerStats> left, Map.Entry<UUID, PlayerStats> right) {
                PlayerStats a = left.getValue();
                PlayerStats b = right.getValue();
                int av = LevelManager.this.getLeaderboardValue(sortType, a);
                int bv = LevelManager.this.getLeaderboardValue(sortType, b);
                // Highest value first; ties go to more XP, then to names in case-insensitive
                // alphabetical order.
                if (av != bv) {
                    return bv - av;
                }
                if (a.getXp() != b.getXp()) {
                    return b.getXp() - a.getXp();
                }
                return LevelManager.this.getPlayerName(left.getKey()).compareToIgnoreCase(LevelManager.this.getPlayerName(right.getKey()));
            }
        });
        // The limit is clamped to 1..100, e.g. 0 gives one entry and 500 gives at most 100.
        int max = Math.max(1, Math.min(100, limit));
        ArrayList<LeaderboardEntry> out = new ArrayList<LeaderboardEntry>();
        for (Map.Entry<UUID, PlayerStats> entry : entries) {
            if (out.size() >= max) {
                break;
            }
            // Name, rank and level label are fixed when the entry is built, but the PlayerStats is
            // the same object held in the map.
            out.add(new LeaderboardEntry(entry.getKey(), this.getPlayerName(entry.getKey()), entry.getValue(), this.getRankName(entry.getValue()), this.getLevelLabel(entry.getValue())));
        }
        return out;
    }

    /**
     * Reads the level before and after adding XP, so one grant crossing several levels still fires
     * a single title and sound, showing the new level.
     */
    private void grantXp(Player player, int amount, String reason) {
        if (player == null || amount <= 0) {
            return;
        }
        PlayerStats stats = this.getStats(player);
        int before = stats.getLevel(this);
        stats.xp += amount;
        int after = stats.getLevel(this);
        // The action bar shows on every positive grant, level-up or not.
        NmsPackets.sendActionBar(player, reason + " &7+&b" + amount + " XP");
        if (after > before) {
            NmsPackets.sendTitle(player, "&6&lSUBIU DE NIVEL", "&fAgora voce esta no nivel " + this.getLevelLabel(stats), 5, 35, 10);
            player.playSound(player.getLocation(), Sound.LEVEL_UP, 1.0f, 1.1f);
        }
    }

    /**
     * Keeps the last rank whose minimum is reached in ascending order; a level below every minimum
     * still gets the lowest rank at index 0.
     */
    private Rank findRank(PlayerStats stats) {
        Rank found = this.ranks.get(0);
        int level = stats.getLevel(this);
        for (Rank rank : this.ranks) {
            if (level < rank.minLevel) continue;
            found = rank;
        }
        return found;
    }

    /**
     * Asks only the tag provider; the first match is the highest-priority tag, since the list is
     * sorted by descending priority.
     */
    private PermissionTag findPermissionTag(Player player) {
        if (player == null) {
            return null;
        }
        for (PermissionTag tag : this.permissionTags) {
            if (!this.tagProvider.temPermissao(player, tag.permission)) continue;
            return tag;
        }
        return null;
    }

    /**
     * Sum of the costs of all levels below the given one: base 100 and increment 25 give 0, 100,
     * 225 and 375 for levels 0 to 3.
     */
    private int totalXpForLevel(int level) {
        int total = 0;
        for (int i = 0; i < level; ++i) {
            total += this.xpForLevel(i);
        }
        return total;
    }

    /**
     * Linear curve: level n costs base + increment * n, e.g. 100, 125, 150 with the defaults.
     */
    private int xpForLevel(int level) {
        return this.baseXpPerLevel + this.xpIncrementPerLevel * level;
    }

    private void fillBorder(Inventory inv) {
        for (int i = 0; i < inv.getSize(); ++i) {
            // Rows are nine slots wide; the middle row's inner slots 10 to 16 stay empty, while
            // its end slots 9 and 17 and every slot of the top and bottom rows get a gray pane.
            if (i >= 9 && i < 18 && i % 9 != 0 && i % 9 != 8) continue;
            inv.setItem(i, ItemBuilder.create(Material.STAINED_GLASS_PANE, 1, (short)7, "&8 ", new String[0]));
        }
    }

    /**
     * With no deaths the KDR is the kill count itself, e.g. 7 kills and 0 deaths give "7.00".
     * Locale.US keeps a dot as the decimal separator.
     */
    private String getKdr(PlayerStats stats) {
        if (stats.deaths <= 0) {
            return stats.kills <= 0 ? "0.00" : String.format(Locale.US, "%.2f", (double)stats.kills);
        }
        return String.format(Locale.US, "%.2f", (double)stats.kills / (double)stats.deaths);
    }

    /**
     * Winrate over matches started, e.g. 3 wins in 8 matches gives "37.50"; zero matches gives
     * "0.00" instead of dividing by zero.
     */
    private String getWinrate(PlayerStats stats) {
        if (stats.matches <= 0) {
            return "0.00";
        }
        return String.format(Locale.US, "%.2f", (double)stats.wins * 100.0 / (double)stats.matches);
    }

    /**
     * "top_rank" orders by raw XP, while "top_nivel" and any unrecognized type order by computed
     * level.
     */
    private int getLeaderboardValue(String type, PlayerStats stats) {
        if ("top_camas".equals(type)) {
            return stats.getBedsDestroyed();
        }
        if ("top_kills".equals(type)) {
            return stats.getKills();
        }
        if ("top_vitorias".equals(type)) {
            return stats.getWins();
        }
        if ("top_rank".equals(type)) {
            return stats.getXp();
        }
        return stats.getLevel(this);
    }

    /**
     * Tries the bridge's visible name for an online player, then the stored account name, then the
     * first eight characters of the UUID.
     */
    private String getPlayerName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            String visible = tagsBridge.nomeVisivel(online);
            if (visible != null && !visible.trim().isEmpty()) return visible;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
        if (offline != null && offline.getName() != null && !offline.getName().trim().isEmpty()) {
            return offline.getName();
        }
        return uuid.toString().substring(0, 8);
    }

    /**
     * Blank input returns "" so callers can concatenate without stray spaces; otherwise one
     * trailing space is ensured.
     */
    private String withTrailingSpace(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        return value.endsWith(" ") ? value : value + " ";
    }

    private String trimOrEmpty(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Values whose visible text is already bracketed are only colorized, avoiding double brackets;
     * others become dark gray brackets around the value, e.g. "&cMod" gives "§8[§cMod§8]".
     */
    private String wrapInBrackets(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        String plain = ChatUtil.stripColor(value).trim();
        if (plain.startsWith("[") && plain.endsWith("]")) {
            return ChatUtil.colorize(value);
        }
        return ChatUtil.colorize("&8[" + value + "&8]");
    }

    /**
     * One configured entry of the "tags-permissao" section.
     */
    private static final class PermissionTag {
        private final String permission;
        private final String displayName;
        private final int priority;

        private PermissionTag(String permission, String displayName, int priority) {
            this.permission = permission;
            this.displayName = displayName;
            this.priority = priority;
        }
    }

    /**
     * Counters stay non-negative: loaded values are clamped to zero and the methods here only
     * increment them. LevelManager writes the private fields directly.
     */
    public static class PlayerStats {
        private int xp;
        private int kills;
        private int deaths;
        private int finalKills;
        private int bedsDestroyed;
        private int wins;
        private int losses;
        private int matches;

        public int getXp() {
            return this.xp;
        }

        public int getKills() {
            return this.kills;
        }

        public int getDeaths() {
            return this.deaths;
        }

        public int getFinalKills() {
            return this.finalKills;
        }

        public int getBedsDestroyed() {
            return this.bedsDestroyed;
        }

        public int getWins() {
            return this.wins;
        }

        public int getLosses() {
            return this.losses;
        }

        public int getMatches() {
            return this.matches;
        }

        /**
         * The level is not stored; it is recomputed from XP with the level manager's current curve,
         * so changing the curve in config shifts everyone's level.
         */
        public int getLevel(LevelManager levelManager) {
            return levelManager.levelForXp(this.xp);
        }
    }

    /**
     * One entry of the "ranks" section; minLevel is the lowest level that earns it.
     */
    private static final class Rank {
        private final String name;
        private final int minLevel;
        private final String displayName;

        private Rank(String name, int minLevel, String displayName) {
            this.name = name;
            this.minLevel = minLevel;
            this.displayName = displayName;
        }
    }

    /**
     * Read-only row returned by getLeaderboard.
     */
    public static final class LeaderboardEntry {
        private final UUID id;
        private final String name;
        private final PlayerStats stats;
        private final String rankName;
        private final String levelLabel;

        private LeaderboardEntry(UUID id, String name, PlayerStats stats, String rankName, String levelLabel) {
            this.id = id;
            this.name = name;
            this.stats = stats;
            this.rankName = rankName;
            this.levelLabel = levelLabel;
        }

        public UUID getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public PlayerStats getStats() {
            return this.stats;
        }

        public String getRankName() {
            return this.rankName;
        }

        public String getLevelLabel() {
            return this.levelLabel;
        }
    }
}
