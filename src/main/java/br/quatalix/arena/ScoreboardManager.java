/*
 * Builds and keeps per-player sidebar scoreboards and colored nametags for lobby players and for
 * the players and spectators of each arena, using only the Bukkit scoreboard API. updateAll is the
 * driver: it works out each online player's context, tells the tags bridge whether this class
 * controls that player's nametag and scoreboard, and routes to a board builder for the lobby or
 * for the arena state. Each builder makes default lines, lets the visual config swap in a template
 * filled from placeholder maps, and hands the result to renderScoreboard, which writes one team
 * per row. Caches keyed by player UUID let repeated calls skip unchanged work; resetPlayer,
 * clearAll or the player going offline drops them.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.integration.RNTagsDisplayControlBridge;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.CorTime;
import br.quatalix.model.ModoArena;
import br.quatalix.model.TimeArena;
import br.quatalix.util.ChatUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.NameTagVisibility;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Scoreboard/NameTag usando Bukkit Scoreboard API pura.
 */
public class ScoreboardManager {

    /**
     * Name of the single sidebar objective registered on every per-player scoreboard;
     * renderScoreboard looks it up by this name before creating it.
     */
    private static final String objectiveName = "rnbw";

    private final RNBWPlugin plugin;
    /**
     * Source of arenas, team membership, lobby status and alive checks, used by nearly every board
     * and placeholder.
     */
    private final ArenaManager arenaManager;
    /**
     * May be null; every use is guarded, and without it the lobby board, the placeholders and the
     * nametag prefixes fall back to fixed text.
     */
    private final LevelManager levelManager;
    /**
     * Receives the controlarNametag/controlarScoreboard calls that record whether this class or
     * another plugin owns a player's nametag and sidebar.
     */
    private final RNTagsDisplayControlBridge rnTagsBridge;

    /**
     * Last rendered sidebar body per player (colorized title plus lines joined by newlines);
     * renderScoreboard rewrites the teams only when the new body differs.
     */
    private final Map<UUID, String> lastLines = new HashMap<>();
    /**
     * Last nametag state fingerprint per player from buildStateKey; refreshScoreboardState reruns
     * updateNametags only when it changes.
     */
    private final Map<UUID, String> lastStateKeys = new HashMap<>();
    /**
     * One private scoreboard per player, created lazily by renderScoreboard and reused so its line
     * and nametag teams persist between updates.
     */
    private final Map<UUID, Scoreboard> playerScoreboards = new HashMap<>();
    /**
     * Set by loadSettings; isNametagDelegated also requires an active tags bridge before lobby
     * nametags are left to the other plugin.
     */
    private boolean delegateNametags;

    /**
     * Elapsed match-time marks compared with Arena.getTempoPartida by nextThreshold; the first
     * mark not yet reached gives the countdown to the next diamond upgrade.
     */
    private static final int[] diamondThresholds = new int[]{1320, 2040};
    /**
     * Same as the diamond marks, for emerald upgrades; nextEventLabel compares the two countdowns.
     */
    private static final int[] emeraldThresholds = new int[]{960, 1680};

    public ScoreboardManager(RNBWPlugin plugin, ArenaManager arenaManager, LevelManager levelManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.levelManager = levelManager;
        // The bridge gets the level manager's tags bridge, or null when there is no level manager.
        this.rnTagsBridge = new RNTagsDisplayControlBridge(plugin, levelManager == null ? null : levelManager.getTagsBridge());
        // Called last so the delegation flag is read once all collaborators are assigned; it is
        // public so a reload can call it again.
        loadSettings();
    }

    public void loadSettings() {
        FileConfiguration cfg = getVisualConfig();
        // Main config value used as the default, and as the only source when the visual config is
        // unavailable; it is false if no config can be read.
        boolean fallback = plugin.getConfigLoader() != null && plugin.getConfigLoader().getConfig() != null && plugin.getConfigLoader().getConfig().getBoolean("visual.nametag.delegar-rntags-lobby", false);
        // The visual config key wins when present; otherwise the main config value from the line
        // above is used.
        this.delegateNametags = cfg == null ? fallback : cfg.getBoolean("nametag.delegar-rntags-lobby", fallback);
    }


    /**
     * Expected to be called repeatedly; the caches make calls with no visible change cheap.
     */
    public void updateAll() {
        // Players already served as arena members or spectators, so the online-player pass below
        // does not also give them a lobby board.
        Set<UUID> handled = new HashSet<>();
        // Iterates a copy so arenas added or removed during the pass cannot disturb the loop.
        for (Arena arena : new ArrayList<>(arenaManager.getAllArenas())) {
            for (UUID uuid : arena.getJogadores()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null) continue;
                handled.add(uuid);
                // Arena members always get both nametag and scoreboard control, whatever the lobby
                // delegation setting.
                rnTagsBridge.controlarNametag(player, true);
                rnTagsBridge.controlarScoreboard(player, true);
                updatePlayerBoard(player, arena);
            }
            // Spectators get the same board as players; showInGameBoard chooses the spectator
            // template by checking this same list.
            for (UUID uuid : arena.getEspectadores()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null) continue;
                handled.add(uuid);
                rnTagsBridge.controlarNametag(player, true);
                rnTagsBridge.controlarScoreboard(player, true);
                updatePlayerBoard(player, arena);
            }
        }

        // Copy of the online list; players who appear in no arena fall into the lobby, reset or
        // release branches below.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (handled.contains(player.getUniqueId())) {
                continue;
            }
            if (arenaManager.isInLobby(player)) {
                // In the lobby, another plugin owning the sidebar or the nametag removes that part
                // from this class's control.
                boolean scoreboardExterno = rnTagsBridge.scoreboardControladoPorOutroPlugin(player);
                boolean nametagExterno = rnTagsBridge.nametagControladoPorOutroPlugin(player);
                boolean delegarNametag = isNametagDelegated();
                rnTagsBridge.controlarScoreboard(player, !scoreboardExterno);
                // The nametag is claimed only when delegation is off and no other plugin already
                // controls it.
                rnTagsBridge.controlarNametag(player, !delegarNametag && !nametagExterno);
                if (scoreboardExterno) {
                    // When another plugin owns the lobby sidebar, state from earlier is cleared
                    // only if this class had rendered for the player; untouched players are left
                    // as they are.
                    if (lastLines.containsKey(player.getUniqueId()) || playerScoreboards.containsKey(player.getUniqueId())) {
                        resetPlayer(player);
                    }
                } else {
                    showLobbyBoard(player);
                }
            } else if (lastLines.containsKey(player.getUniqueId()) || playerScoreboards.containsKey(player.getUniqueId())) {
                resetPlayer(player);
            } else {
                // Nothing tracked for this player, so only the bridge is told to release control.
                rnTagsBridge.controlarNametag(player, false);
                rnTagsBridge.controlarScoreboard(player, false);
            }
        }

        // Prunes players who went offline without a reset, so the four caches do not keep growing;
        // it scans a copy because it removes while iterating.
        for (UUID uuid : new HashSet<>(lastLines.keySet())) {
            if (Bukkit.getPlayer(uuid) == null) {
                lastLines.remove(uuid);
                lastStateKeys.remove(uuid);
                playerScoreboards.remove(uuid);
                lineCounts.remove(uuid);
            }
        }
    }

    /**
     * Drops every cache entry for the player and releases both controls; safe to call for a player
     * this class never rendered.
     */
    public void resetPlayer(Player player) {
        if (player == null) return;
        lastLines.remove(player.getUniqueId());
        lastStateKeys.remove(player.getUniqueId());
        lineCounts.remove(player.getUniqueId());
        Scoreboard scoreboard = playerScoreboards.remove(player.getUniqueId());
        rnTagsBridge.controlarNametag(player, false);
        rnTagsBridge.controlarScoreboard(player, false);
        // The player is moved back to the main scoreboard only if they still display this class's
        // board, so a board set by another plugin is never replaced.
        if (scoreboard != null && player.getScoreboard() == scoreboard) {
            // Line and nametag teams are cleared before the board is detached.
            clearTeams(scoreboard);
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /**
     * Picks the builder from the arena state; any other state (such as editing or resetting) shows
     * the lobby board even while the player is in an arena.
     */
    private void updatePlayerBoard(Player player, Arena arena) {
        switch (arena.getEstado()) {
            case AGUARDANDO:
                showWaitingBoard(player, arena);
                break;
            case INICIANDO:
                showStartingBoard(player, arena);
                break;
            case EM_JOGO:
                showInGameBoard(player, arena);
                break;
            case FINALIZANDO:
                showEndingBoard(player, arena);
                break;
            default:
                showLobbyBoard(player);
                break;
        }
    }

    /**
     * Lobby board: level, XP bar and role when a level manager exists, then player counts per
     * mode, server totals and the domain.
     */
    private void showLobbyBoard(Player player) {
        List<String> def = new ArrayList<>();
        if (levelManager != null) {
            LevelManager.PlayerStats stats = levelManager.getStats(player);
            def.add("&fSeu nivel: " + levelManager.getLevelLabel(stats));
            def.add(xpBar(stats));
            def.add("&8 ");
            def.add("&fTag: " + levelManager.getRoleTitle(player));
        } else {
            def.add("&fJogando BedWars");
            def.add("&8 ");
        }
        def.add("&fSolo: &a" + playersInMode(ModoArena.SOLO));
        def.add("&fDupla: &a" + playersInMode(ModoArena.DUPLA));
        def.add("&fTrio: &a" + playersInMode(ModoArena.TRIO));
        def.add("&fQuarteto: &a" + playersInMode(ModoArena.SQUAD));
        def.add("&8 ");
        def.add("&fJogadores: &b" + Bukkit.getOnlinePlayers().size());
        def.add("&fEm jogo: &a" + totalPlayersInArenas());
        def.add("&fPartidas: &e" + countActiveMatches());
        def.add("&8 ");
        def.add("&b" + getDomain());

        // Passes no team lines, so a {times} template line goes through normal placeholder
        // substitution instead of being expanded.
        List<String> lines = buildLines("scoreboard.lobby.linhas", def, basePlaceholders(player), null);
        // No arena is passed, so the nametag state is built in lobby mode, scoped to the player's
        // world.
        renderScoreboard(player, getTitle("&b&lBED WARS"), lines, null);
    }

    private void showWaitingBoard(Player p, Arena a) {
        // Players still needed to reach the minimum, clamped at 0 once the arena is full enough.
        int faltam = Math.max(0, a.minimoParaIniciar() - a.getJogadores().size());
        CorTime time = arenaManager.getPlayerTeam(a, p.getUniqueId());

        List<String> def = new ArrayList<>();
        def.add("&7" + todayDate());
        def.add("&fMapa: &e" + truncateName(a.getMapaNome(), 12));
        def.add("&fJogadores: &a" + a.getJogadores().size() + "/" + a.capacidadeMaxima());
        def.add("&fModo: &b" + a.getModo().nomeExibicao());
        def.add("&fFaltam: &e" + faltam);
        // Shows "Definindo" until the arena manager assigns the player a team.
        def.add("&fTime: " + (time == null ? "&7Definindo" : time.colorido()));
        def.add("&fForja: &6" + formatDouble(a.getMultiplicadorForja()) + "x");
        def.add(a.isSalaCustom() ? "&dSala custom" : "&eSala publica");
        def.add("&eUse /l para sair");

        List<String> lines = buildLines("scoreboard.aguardando.linhas", def, arenaPlaceholders(p, a), null);
        renderScoreboard(p, getTitle("&6&lBEDWARS"), lines, a);
    }

    /**
     * Same layout as the waiting board, with the start countdown in place of the missing-players
     * line.
     */
    private void showStartingBoard(Player p, Arena a) {
        int faltam = Math.max(0, a.minimoParaIniciar() - a.getJogadores().size());
        CorTime time = arenaManager.getPlayerTeam(a, p.getUniqueId());

        List<String> def = new ArrayList<>();
        def.add("&7" + todayDate());
        def.add("&fMapa: &e" + truncateName(a.getMapaNome(), 12));
        def.add("&fJogadores: &a" + a.getJogadores().size() + "/" + a.capacidadeMaxima());
        // The arena countdown value is shown through formatTime as mm:ss.
        def.add("&fInicia em: &a" + formatTime(a.getContagem()));
        def.add("&fModo: &b" + a.getModo().nomeExibicao());
        def.add("&fTime: " + (time == null ? "&7Definindo" : time.colorido()));
        def.add("&fForja: &6" + formatDouble(a.getMultiplicadorForja()) + "x");
        def.add(a.isSalaCustom() ? "&dSala custom" : "&eSala publica");
        def.add("&aPrepare sua estrategia");

        List<String> lines = buildLines("scoreboard.iniciando.linhas", def, arenaPlaceholders(p, a), null);
        renderScoreboard(p, getTitle("&6&lBEDWARS"), lines, a);
    }

    private void showInGameBoard(Player p, Arena a) {
        List<String> def = new ArrayList<>();
        CorTime time = arenaManager.getPlayerTeam(a, p.getUniqueId());
        // Null or 0 when the player is not waiting to respawn; a positive value swaps the mode
        // line for a respawn countdown.
        Integer tempoRespawn = a.getRespawns().get(p.getUniqueId());

        def.add("&7" + todayDate());
        def.add("&fMapa: &a" + truncateName(a.getMapaNome(), 14));

        if (tempoRespawn != null && tempoRespawn > 0) {
            def.add("&fRespawn: &c" + formatTime(tempoRespawn));
        } else {
            def.add("&fModo: &b" + a.getModo().nomeExibicao());
        }

        def.add("&fTimes vivos: &a" + countActiveTeams(a));
        def.add(diamondStatus(a));
        def.add(emeraldStatus(a));
        def.add("&8 ");

        // The player's own team comes first, then the other configured teams.
        for (TimeArena t : relevantTeams(a, time)) {
            def.add(teamLine(a, t, time));
        }

        List<String> lines;
        Map<String, String> ph = arenaPlaceholders(p, a);
        // Spectator status is checked before respawn, so a spectator with a leftover respawn entry
        // still gets the spectator template.
        if (a.getEspectadores().contains(p.getUniqueId())) {
            // Team lines are passed separately so a custom template can place them with a {times}
            // line.
            lines = buildLines("scoreboard.espectador.linhas", def, ph, teamLines(a, time));
        } else if (tempoRespawn != null && tempoRespawn > 0) {
            lines = buildLines("scoreboard.respawn.linhas", def, ph, teamLines(a, time));
        } else {
            lines = buildLines("scoreboard.partida.linhas", def, ph, teamLines(a, time));
        }
        renderScoreboard(p, getTitle("&6&lBEDWARS"), lines, a);
    }

    private void showEndingBoard(Player p, Arena a) {
        List<String> def = new ArrayList<>();
        // First configured team that is still active and has living players, or null, which shows
        // "Definindo".
        TimeArena vencedor = getWinningTeam(a);

        def.add("&7" + todayDate());
        def.add("&fArena: &a" + truncateName(a.getNome(), 12));
        def.add("&fVencedor: " + (vencedor == null ? "&7Definindo" : vencedor.getCor().colorido()));
        // Time until players are returned, clamped so a negative timer shows 00:00.
        def.add("&fRetorno: &b" + formatTime(Math.max(0, a.getTempoEncerramento())));
        def.add("&8---------------");
        def.add("&7Obrigado por jogar");
        def.add("&e/l para voltar");

        List<String> lines = buildLines("scoreboard.finalizando.linhas", def, arenaPlaceholders(p, a), null);
        renderScoreboard(p, getTitle("&6&lBEDWARS"), lines, a);
    }

    private FileConfiguration getVisualConfig() {
        // Null when no config loader exists; every caller then uses its built-in default.
        return plugin.getConfigLoader() == null ? null : plugin.getConfigLoader().getVisual();
    }

    private String getTitle(String def) {
        FileConfiguration cfg = getVisualConfig();
        // One title key applies to every board; each builder passes its own default title.
        return cfg == null ? def : cfg.getString("scoreboard.titulo", def);
    }

    /**
     * Builds the final lines: a non-empty string list at the config path replaces the default
     * list, each line gets placeholders applied, and a line equal to {times} (any case) is
     * replaced by the given team lines.
     */
    private List<String> buildLines(String path, List<String> def, Map<String, String> ph, List<String> times) {
        FileConfiguration cfg = getVisualConfig();
        // A missing path gives an empty list, which is treated the same as no config.
        List<String> template = cfg == null ? null : cfg.getStringList(path);
        if (template == null || template.isEmpty()) {
            template = def;
        }

        List<String> out = new ArrayList<>();
        for (String line : template) {
            // Team lines are added as they are, so placeholders inside them are not substituted.
            if ("{times}".equalsIgnoreCase(line) && times != null) {
                out.addAll(times);
                continue;
            }
            out.add(applyPlaceholders(line, ph));
        }
        return out;
    }

    /**
     * Lobby-level placeholders: branding, player stats (0 or dash fallbacks when stats or the
     * level manager are missing), and server-wide counts.
     */
    private Map<String, String> basePlaceholders(Player player) {
        Map<String, String> m = commonPlaceholders();
        LevelManager.PlayerStats stats = levelManager == null ? null : levelManager.getStats(player);

        m.put("nivel", levelManager == null || stats == null ? "&7-" : levelManager.getLevelLabel(stats));
        m.put("xp_barra", levelManager == null || stats == null ? "&8[&7----------&8]" : xpBar(stats));
        m.put("cargo", levelManager == null ? "&7Sem cargo" : levelManager.getRoleTitle(player));
        m.put("vitorias", String.valueOf(stats == null ? 0 : stats.getWins()));
        m.put("kills", String.valueOf(stats == null ? 0 : stats.getKills()));
        m.put("mortes", String.valueOf(stats == null ? 0 : stats.getDeaths()));
        m.put("camas_quebradas", String.valueOf(stats == null ? 0 : stats.getBedsDestroyed()));
        m.put("partidas_jogadas", String.valueOf(stats == null ? 0 : stats.getMatches()));
        m.put("winrate", winrate(stats));
        m.put("kdr", kdr(stats));
        // Two keys carry the same value so templates can use either name.
        m.put("final_kills", String.valueOf(stats == null ? 0 : stats.getFinalKills()));
        m.put("fkills", String.valueOf(stats == null ? 0 : stats.getFinalKills()));
        m.put("solo", String.valueOf(playersInMode(ModoArena.SOLO)));
        m.put("dupla", String.valueOf(playersInMode(ModoArena.DUPLA)));
        m.put("trio", String.valueOf(playersInMode(ModoArena.TRIO)));
        m.put("quarteto", String.valueOf(playersInMode(ModoArena.SQUAD)));
        m.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        m.put("em_jogo", String.valueOf(totalPlayersInArenas()));
        m.put("partidas", String.valueOf(countActiveMatches()));
        return m;
    }

    private Map<String, String> arenaPlaceholders(Player player, Arena arena) {
        // Starts from the lobby placeholders and adds arena keys; with a null arena only the lobby
        // set is returned.
        Map<String, String> m = basePlaceholders(player);
        if (arena == null) {
            return m;
        }

        // A null player leaves team and respawn empty, which gives "Definindo" and "00:00" below.
        CorTime time = player == null ? null : arenaManager.getPlayerTeam(arena, player.getUniqueId());
        Integer respawn = player == null ? null : arena.getRespawns().get(player.getUniqueId());
        TimeArena vencedor = getWinningTeam(arena);

        m.put("arena", truncateName(arena.getNome(), 14));
        m.put("mapa", truncateName(arena.getMapaNome(), 14));
        m.put("modo", arena.getModo().nomeExibicao());
        m.put("jogadores", String.valueOf(arena.getJogadores().size()));
        m.put("max", String.valueOf(arena.capacidadeMaxima()));
        m.put("faltam", String.valueOf(Math.max(0, arena.minimoParaIniciar() - arena.getJogadores().size())));
        m.put("time", time == null ? "&7Definindo" : time.colorido());
        m.put("forja", formatDouble(arena.getMultiplicadorForja()));
        m.put("tipo_sala", arena.isSalaCustom() ? "&dSala custom" : "&eSala publica");
        m.put("contagem", formatTime(arena.getContagem()));
        m.put("status", statusLabel(arena));
        m.put("inicio", startStatus(arena));
        m.put("times_vivos", String.valueOf(countActiveTeams(arena)));
        m.put("diamante", diamondStatus(arena));
        m.put("esmeralda", emeraldStatus(arena));
        m.put("respawn", respawn == null ? "00:00" : formatTime(respawn));
        m.put("vencedor", vencedor == null ? "&7Definindo" : vencedor.getCor().colorido());
        m.put("retorno", formatTime(Math.max(0, arena.getTempoEncerramento())));
        m.put("evento", nextEventLabel(arena));
        m.put("cama", bedStatus(arena, time));

        // During a match the lifetime stats from the base map are overwritten by this match's
        // counts for the player.
        if (player != null && arena.getEstado() == ArenaEstado.EM_JOGO) {
            UUID uuid = player.getUniqueId();
            m.put("kills", String.valueOf(countFor(arena.getKillsPartida(), uuid)));
            m.put("mortes", String.valueOf(countFor(arena.getMortesPartida(), uuid)));
            m.put("final_kills", String.valueOf(countFor(arena.getFinalKillsPartida(), uuid)));
            m.put("fkills", String.valueOf(countFor(arena.getFinalKillsPartida(), uuid)));
        }

        return m;
    }

    /**
     * Reads a per-match counter, giving 0 for a missing map, player or entry, and clamping
     * negative values to 0.
     */
    private int countFor(Map<UUID, Integer> mapa, UUID uuid) {
        if (mapa == null || uuid == null) return 0;
        Integer v = mapa.get(uuid);
        return v == null ? 0 : Math.max(0, v);
    }

    private Map<String, String> commonPlaceholders() {
        Map<String, String> m = new HashMap<>();
        m.put("data", todayDate());
        // Branding values come from the visual config, with built-in defaults.
        m.put("separador", getConfigString("scoreboard.separador", "&8---------------"));
        m.put("servidor", getConfigString("branding.servidor", "Nimbrel"));
        // The domain default is read from the main config through getDomain, so the visual key
        // overrides the main one.
        m.put("dominio", getConfigString("branding.dominio", getDomain()));
        return m;
    }

    /**
     * One line per relevant team, in relevantTeams order, for a {times} template line.
     */
    private List<String> teamLines(Arena arena, CorTime playerTeam) {
        List<String> lines = new ArrayList<>();
        for (TimeArena time : relevantTeams(arena, playerTeam)) {
            lines.add(teamLine(arena, time, playerTeam));
        }
        return lines;
    }

    /**
     * Replaces every "{key}" with its value, null values becoming empty; a null text yields an
     * empty string.
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        if (text == null) return "";
        String out = text;
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                out = out.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return out;
    }

    /**
     * Reads one string from the visual config, falling back to the default when the config or the
     * key is missing.
     */
    private String getConfigString(String path, String def) {
        FileConfiguration cfg = getVisualConfig();
        return cfg == null ? def : cfg.getString(path, def);
    }

    /**
     * Number of sidebar rows written last time for each player, so rows left over when the line
     * count shrinks can be removed.
     */
    private final Map<UUID, Integer> lineCounts = new HashMap<>();


    /**
     * Writes the sidebar using one team per row: each row's text sits in the team's prefix and
     * suffix, attached to an invisible unique entry, so text can change without removing scores.
     */
    private void renderScoreboard(Player player, String title, List<String> lines, Arena arena) {
        if (player == null || Bukkit.getScoreboardManager() == null) return;

        // The sidebar holds at most 15 rows; extra lines are dropped.
        int maxLines = Math.min(15, lines.size());
        StringBuilder bodyBuilder = new StringBuilder(ChatUtil.colorize(title));
        for (int i = 0; i < maxLines; i++) {
            bodyBuilder.append('\n').append(ChatUtil.colorize(lines.get(i)));
        }
        String body = bodyBuilder.toString();
        // The body includes the title, so a title change alone also counts as a change.
        boolean changed = !body.equals(lastLines.get(player.getUniqueId()));

        UUID uuid = player.getUniqueId();
        Scoreboard scoreboard = playerScoreboards.get(uuid);
        if (scoreboard == null) {
            scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            playerScoreboards.put(uuid, scoreboard);
        }

        Objective objective = scoreboard.getObjective(objectiveName);
        if (objective == null) {
            // Dummy criterion: scores are set only by this method, never by game events.
            objective = scoreboard.registerNewObjective(objectiveName, "dummy");
        }
        // Set each call so the sidebar is shown again if another objective took the slot.
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        String safeTitle = ChatUtil.colorize(title);
        if (!safeTitle.equals(objective.getDisplayName())) {
            objective.setDisplayName(safeTitle);
        }

        if (changed) {
            int previousLines = lineCounts.containsKey(uuid) ? lineCounts.get(uuid) : 0;

            for (int i = 0; i < maxLines; i++) {
                // Row i uses the i-th ChatColor code as its entry, which is unique per row and
                // shows no text of its own.
                String entry = ChatColor.values()[i].toString();
                // Row teams are named l0 to l14; clearTeams recognizes them by the l prefix.
                String teamName = "l" + i;
                Team team = scoreboard.getTeam(teamName);
                if (team == null) {
                    team = scoreboard.registerNewTeam(teamName);
                }
                if (!team.hasEntry(entry)) {
                    team.addEntry(entry);
                }

                // Splits the colorized line into prefix and suffix halves, each within 16
                // characters.
                String[] parts = splitLine(ChatUtil.colorize(lines.get(i)));
                if (!Objects.equals(team.getPrefix(), parts[0])) {
                    team.setPrefix(parts[0]);
                }
                String suffix = parts[1];
                if (!Objects.equals(team.getSuffix(), suffix)) {
                    team.setSuffix(suffix);
                }
                // The sidebar sorts by descending score, so with 10 rows the first line gets 10
                // and shows at the top, the last gets 1.
                objective.getScore(entry).setScore(maxLines - i);
            }

            // Removes rows from the old count down to the new one; for example going from 12 to 9
            // lines removes rows 9, 10 and 11.
            for (int i = maxLines; i < previousLines; i++) {
                String entry = ChatColor.values()[i].toString();
                Team team = scoreboard.getTeam("l" + i);
                if (team != null) {
                    for (String oldEntry : new ArrayList<>(team.getEntries())) {
                        team.removeEntry(oldEntry);
                        scoreboard.resetScores(oldEntry);
                    }
                    team.unregister();
                } else {
                    scoreboard.resetScores(entry);
                }
            }

            // Caches are stored only after a write, so an unchanged body skips all team work next
            // time.
            lastLines.put(uuid, body);
            lineCounts.put(uuid, maxLines);
        }

        // Nametags are checked on every render, even when the sidebar body did not change.
        refreshScoreboardState(scoreboard, player, arena);

        // Assigned only when needed, so an unchanged board is not set again on every call.
        if (player.getScoreboard() != scoreboard) {
            player.setScoreboard(scoreboard);
        }
    }

    /**
     * Reruns updateNametags only when the fingerprint from buildStateKey differs from the last
     * stored one for this player.
     */
    private void refreshScoreboardState(Scoreboard scoreboard, Player player, Arena arena) {
        if (scoreboard == null || player == null) return;
        UUID uuid = player.getUniqueId();
        String stateKey = buildStateKey(player, arena);
        String previous = lastStateKeys.get(uuid);
        if (stateKey.equals(previous)) {
            return;
        }
        updateNametags(scoreboard, player, arena);
        lastStateKeys.put(uuid, stateKey);
    }


    /**
     * Builds a text fingerprint of everything that decides the nametags this player sees, so any
     * change in a team, color, level prefix, membership or state alters the key.
     */
    private String buildStateKey(Player player, Arena arena) {
        StringBuilder key = new StringBuilder();
        if (arena == null) {
            String world = player == null || player.getWorld() == null ? "" : player.getWorld().getName();
            // Lobby keys are scoped to the viewer's world, matching updateNametags, which only
            // tags players in the same world.
            key.append("lobby|").append(world).append('|');
            List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
            // Sorted by UUID string so the same set of players always yields the same key
            // regardless of iteration order; nulls go last.
            Collections.sort(players, new Comparator<Player>() {
                @Override
                public int compare(Player a, Player b) {
                    if (a == null && b == null) return 0;
                    if (a == null) return 1;
                    if (b == null) return -1;
                    return a.getUniqueId().toString().compareTo(b.getUniqueId().toString());
                }
            });
            for (Player current : players) {
                if (current == null || !current.isOnline() || current.getWorld() == null) continue;
                if (!world.equalsIgnoreCase(current.getWorld().getName())) continue;
                String color = playerChatColor(current);
                // The stripped prefix is included so a change in a player's level tag also
                // triggers a refresh.
                key.append(current.getUniqueId()).append(':').append(color).append(':').append(plainNametagPrefix(current, color)).append(';');
            }
            return key.toString();
        }

        // Arena keys include name and state, so a state change refreshes the tags even with the
        // same players.
        key.append("arena|").append(arena.getNome()).append('|').append(arena.getEstado().name()).append('|');
        List<UUID> players = new ArrayList<>(arena.getJogadores());
        // UUIDs are sorted so membership order does not change the key.
        Collections.sort(players);
        for (UUID uuid : players) {
            CorTime corTime = arenaManager.getPlayerTeam(arena, uuid);
            Player current = Bukkit.getPlayer(uuid);
            // Used only for the prefix text here; the team name itself is appended separately, or
            // SEM when there is none.
            String color = corTime == null ? ChatColor.WHITE.toString() : corTime.getChatColor().toString();
            key.append(uuid).append(':').append(corTime == null ? "SEM" : corTime.name()).append(':').append(plainNametagPrefix(current, color)).append(';');
        }
        // Separator between players and spectators, so moving a UUID from one list to the other
        // changes the key.
        key.append('|');
        List<UUID> spectators = new ArrayList<>(arena.getEspectadores());
        Collections.sort(spectators);
        for (UUID uuid : spectators) {
            Player current = Bukkit.getPlayer(uuid);
            key.append(uuid).append(':').append(plainNametagPrefix(current, ChatColor.GRAY.toString())).append(';');
        }
        return key.toString();
    }

    /**
     * Resets each online player, then empties the caches so entries for offline players are
     * dropped too.
     */
    public void clearAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            resetPlayer(player);
        }
        lastLines.clear();
        lastStateKeys.clear();
        lineCounts.clear();
        playerScoreboards.clear();
    }

    /**
     * Puts every visible player into a per-player nametag team on this viewer's scoreboard, then
     * removes stale ones.
     */
    private void updateNametags(Scoreboard scoreboard, Player subject, Arena arena) {
        if (scoreboard == null) return;
        Set<String> activeNames = new HashSet<>();

        if (arena == null) {
            // When lobby tags are delegated, all nametag teams are removed (empty active set) so
            // the other plugin's tags show.
            if (isNametagDelegated()) {
                removeStaleTeams(scoreboard, Collections.<String>emptySet());
                return;
            }
            // A null world means the viewer's world is unknown and every online player is tagged.
            String world = subject == null || subject.getWorld() == null ? null : subject.getWorld().getName();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player == null || !player.isOnline()) continue;
                if (world != null && (player.getWorld() == null || !world.equalsIgnoreCase(player.getWorld().getName()))) continue;
                updatePlayerNametag(scoreboard, player, playerChatColor(player));
                activeNames.add(player.getName());
            }
            removeStaleTeams(scoreboard, activeNames);
            return;
        }

        // Arena members get their team color, or white without a team.
        for (UUID uuid : new HashSet<>(arena.getJogadores())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;
            CorTime time = arenaManager.getPlayerTeam(arena, uuid);
            updatePlayerNametag(scoreboard, player, time == null ? ChatColor.WHITE.toString() : time.getChatColor().toString());
            activeNames.add(player.getName());
        }

        // Spectators are always tagged gray.
        for (UUID uuid : arena.getEspectadores()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player == null || !player.isOnline()) continue;
            updatePlayerNametag(scoreboard, player, ChatColor.GRAY.toString());
            activeNames.add(player.getName());
        }

        removeStaleTeams(scoreboard, activeNames);
    }


    /**
     * Ensures one team per target player on the viewer's scoreboard, with the level prefix plus
     * color and an always-visible nametag.
     */
    private void updatePlayerNametag(Scoreboard scoreboard, Player player, String color) {
        if (scoreboard == null || player == null) return;
        // "p" followed by the first 15 hex characters of the UUID without dashes gives a
        // 16-character name; removeStaleTeams and clearTeams recognize these teams by the p
        // prefix.
        String teamName = "p" + player.getUniqueId().toString().replace("-", "").substring(0, 15);
        Team team = scoreboard.getTeam(teamName);
        if (team == null) {
            team = scoreboard.registerNewTeam(teamName);
        }
        String prefix = nametagPrefix(player, color);
        // Each setter runs only on a real difference, so unchanged tags are not rewritten.
        if (!Objects.equals(team.getPrefix(), prefix)) {
            team.setPrefix(prefix);
        }
        if (!"".equals(team.getSuffix())) {
            team.setSuffix("");
        }
        if (team.getNameTagVisibility() != NameTagVisibility.ALWAYS) {
            team.setNameTagVisibility(NameTagVisibility.ALWAYS);
        }

        // An entry can belong to only one team per scoreboard, so the player is taken out of any
        // other team first.
        Team currentTeam = scoreboard.getEntryTeam(player.getName());
        if (currentTeam != null && !teamName.equals(currentTeam.getName())) {
            currentTeam.removeEntry(player.getName());
        }
        if (!team.hasEntry(player.getName())) {
            team.addEntry(player.getName());
        }
    }

    /**
     * Removes names not in the active set from nametag teams and unregisters teams left empty; row
     * teams starting with l are skipped.
     */
    private void removeStaleTeams(Scoreboard scoreboard, Set<String> activeNames) {
        if (scoreboard == null) return;
        for (Team team : new ArrayList<>(scoreboard.getTeams())) {
            if (team == null) continue;
            String name = team.getName();
            if (name == null || !name.startsWith("p")) continue;
            for (String entry : new ArrayList<>(team.getEntries())) {
                if (entry == null) continue;
                if (!activeNames.contains(entry)) {
                    team.removeEntry(entry);
                }
            }
            if (team.getEntries().isEmpty()) {
                team.unregister();
            }
        }
    }

    /**
     * Removes both row and nametag teams with their entries and scores; other teams on the board
     * are skipped.
     */
    private void clearTeams(Scoreboard scoreboard) {
        if (scoreboard == null) return;
        for (Team team : new ArrayList<>(scoreboard.getTeams())) {
            if (team == null || team.getName() == null) continue;
            if (!team.getName().startsWith("l") && !team.getName().startsWith("p")) continue;
            for (String entry : new ArrayList<>(team.getEntries())) {
                team.removeEntry(entry);
                scoreboard.resetScores(entry);
            }
            team.unregister();
        }
    }

    /**
     * Builds a nametag prefix from the level tag plus the color, so the player's name takes that
     * color.
     */
    private String nametagPrefix(Player player, String color) {
        String safe = color == null ? ChatColor.WHITE.toString() : color;
        String prefix = levelManager == null ? "" : levelManager.getNametag(player);
        if (prefix == null) prefix = "";
        // prefix + color deve caber no limite de 16 chars do prefix/suffix.
        int limit = Math.max(0, 16 - safe.length());
        if (prefix.length() > limit) {
            prefix = prefix.substring(0, limit);
        }
        // A trailing '§' left by the cut would mix with the color that follows, so it is dropped.
        if (!prefix.isEmpty() && prefix.charAt(prefix.length() - 1) == '§') {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        return prefix + safe;
    }


    /**
     * Color-stripped prefix for state keys; a missing (offline) player gives "-".
     */
    private String plainNametagPrefix(Player player, String color) {
        if (player == null) return "-";
        return ChatUtil.stripColors(nametagPrefix(player, color));
    }

    /**
     * Divide linha em prefix/suffix.
     */
    private String[] splitLine(String line) {
        // Lines of 16 characters or fewer go entirely into the prefix.
        if (line == null) return new String[]{"", ""};
        if (line.length() <= 16) {
            return new String[]{line, ""};
        }

        // Regra:
        // - Evitar prefix/suffix com mais de 16 caracteres.
        // - Não terminar o corte em '§'.
        int split = 16;
        // If the 16th character starts a color code, the cut moves one back so the code and its
        // letter stay together in the suffix.
        if (line.charAt(split - 1) == '§') {
            split--;
        }

        String left = line.substring(0, split);
        String right = line.substring(split);

        // Mantém o visual original: cores ativas antes do corte são reaplicadas no início do suffix.
        String carry = ChatColor.getLastColors(left) + right;
        if (carry.length() > 16) {
            carry = carry.substring(0, 16);
        }
        // A cap that ends on '§' would leave a lone color marker, so it is removed.
        if (!carry.isEmpty() && carry.charAt(carry.length() - 1) == '§') {
            carry = carry.substring(0, carry.length() - 1);
        }

        return new String[]{left, carry};
    }

    /**
     * One team row: the team's chat color, a square, the team name, and a check when the bed is
     * alive or a cross when it is destroyed.
     */
    private String teamLine(Arena arena, TimeArena time, CorTime playerTeam) {
        String nome = time.getCor().getNome();
        String status = time.isCamaViva() ? "&a✔" : "&c✘";
        return time.getCor().getChatColor() + "■ " + nome + " &f" + status;
    }

    /**
     * Lists the player's own team first (when it is active in the match or configured), then every
     * other configured team, skipping nulls and the own team.
     */
    private List<TimeArena> relevantTeams(Arena arena, CorTime playerTeam) {
        List<TimeArena> out = new ArrayList<>();
        if (arena == null) return out;
        TimeArena own = playerTeam == null ? null : arena.getTime(playerTeam);
        if (own != null && (own.isAtivoNaPartida() || own.configurado())) out.add(own);
        for (TimeArena time : arena.timesConfigurados()) {
            if (time == null || time == own) continue;
            out.add(time);
        }
        return out;
    }

    /**
     * Bed label for the player's team; no arena or team shows Espectador, and an unknown team
     * shows OFF.
     */
    private String bedStatus(Arena arena, CorTime playerTeam) {
        if (arena == null || playerTeam == null) return "&7Espectador";
        TimeArena time = arena.getTime(playerTeam);
        if (time == null) return "&8OFF";
        return time.isCamaViva() ? "&a✔ Intacta" : "&c✘ Destruida";
    }

    /**
     * Rounded win percentage, for example 3 wins and 1 loss gives 75; no games gives "0".
     */
    private String winrate(LevelManager.PlayerStats stats) {
        if (stats == null) return "0";
        int total = stats.getWins() + stats.getLosses();
        return total <= 0 ? "0" : String.valueOf((int) Math.round((stats.getWins() * 100.0D) / total));
    }

    /**
     * Kills divided by deaths, with deaths floored at 1, so 5 kills and 0 deaths gives 5.00.
     */
    private String kdr(LevelManager.PlayerStats stats) {
        if (stats == null) return "0.00";
        double deaths = Math.max(1, stats.getDeaths());
        return String.format(Locale.US, "%.2f", stats.getKills() / deaths);
    }

    /**
     * Countdown to the next diamond upgrade; for example elapsed 1500 has passed 1320, so 2040 -
     * 1500 = 540 shows 09:00, and after 2040 it shows MAX.
     */
    private String diamondStatus(Arena arena) {
        int faltam = nextThreshold(diamondThresholds, Math.max(0, arena.getTempoPartida()));
        if (faltam < 0) return "&bDiamante: &aMAX";
        // Level shown is the current diamond level plus one, capped at 3.
        int nivel = Math.min(3, arena.getNivelDiamante() + 1);
        return "&bDiamante " + nivel + ": &f" + formatTime(faltam);
    }

    /**
     * Same as the diamond status, using the emerald marks and level.
     */
    private String emeraldStatus(Arena arena) {
        int faltam = nextThreshold(emeraldThresholds, Math.max(0, arena.getTempoPartida()));
        if (faltam < 0) return "&aEsmeralda: &aMAX";
        int nivel = Math.min(3, arena.getNivelEsmeralda() + 1);
        return "&aEsmeralda " + nivel + ": &f" + formatTime(faltam);
    }

    /**
     * Returns the first configured team that is active and has living players, in
     * timesConfigurados order.
     */
    private TimeArena getWinningTeam(Arena arena) {
        if (arena == null) return null;
        for (TimeArena time : arena.timesConfigurados()) {
            if (time.isAtivoNaPartida() && arenaManager.hasAlivePlayers(arena, time)) {
                return time;
            }
        }
        return null;
    }

    private int countArenasForMode(ModoArena mode) {
        return arenaManager.getArenasByMode(mode, true).size();
    }


    /**
     * Counts both players and spectators across all arenas.
     */
    private int totalPlayersInArenas() {
        int total = 0;
        for (Arena arena : arenaManager.getAllArenas()) {
            total += arena.getJogadores().size() + arena.getEspectadores().size();
        }
        return total;
    }

    private int countConfiguredArenas() {
        int total = 0;
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.configurada() && (arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO)) total++;
        }
        return total;
    }

    /**
     * Arenas in a match or ending it count as active matches.
     */
    private int countActiveMatches() {
        int total = 0;
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.getEstado() == ArenaEstado.EM_JOGO || arena.getEstado() == ArenaEstado.FINALIZANDO) total++;
        }
        return total;
    }

    /**
     * Counts only players, not spectators, in arenas of the mode, skipping arenas being edited.
     */
    private int playersInMode(ModoArena modo) {
        int total = 0;
        if (modo == null) return total;
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.getModo() != modo) continue;
            if (arena.getEstado() == ArenaEstado.EDITANDO) continue;
            total += arena.getJogadores().size();
        }
        return total;
    }

    private String playerTeamLabel(Arena arena, Player player) {
        if (arena == null || player == null) return "&fNenhum";
        CorTime corTime = arenaManager.getPlayerTeam(arena, player.getUniqueId());
        return corTime == null ? "&7Espectador" : corTime.colorido();
    }

    private String teamAbbrev(CorTime time) {
        if (time == null) return "?";
        String nome = time.getNome().toUpperCase(Locale.ROOT);
        if (nome.length() <= 3) return nome;
        return nome.substring(0, 3);
    }


    /**
     * Counts teams that are active in the match and still have living players.
     */
    private int countActiveTeams(Arena arena) {
        int total = 0;
        for (TimeArena time : arena.timesConfigurados()) {
            if (time.isAtivoNaPartida() && arenaManager.hasAlivePlayers(arena, time)) total++;
        }
        return total;
    }

    private boolean canManage(Player player) {
        if (player == null) return false;
        if (levelManager != null) return levelManager.isAdmin(player);
        return player.hasPermission("rnbw.admin.panel") || player.hasPermission("rnbw.arena.setup") || player.hasPermission("rnbw.reload");
    }

    /**
     * Blank names show "-"; cutting is by raw length, so color codes count toward the limit.
     */
    private String truncateName(String value, int max) {
        if (value == null || value.trim().isEmpty()) return "-";
        return truncateText(value, max);
    }

    private String truncateText(String value, int max) {
        if (value == null || value.trim().isEmpty()) return "-";
        return value.length() > max ? value.substring(0, max) : value;
    }

    /**
     * Formats seconds as mm:ss with negatives shown as 00:00; for example 125 gives 02:05, and
     * minutes are not capped, so 6000 gives 100:00.
     */
    private String formatTime(int seconds) {
        int min = Math.max(0, seconds) / 60;
        int sec = Math.max(0, seconds) % 60;
        return (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
    }

    private String statusLabel(Arena arena) {
        if (arena == null || arena.getEstado() == null) return "&7Indefinido";
        // The default branch covers editing and any other state not listed.
        switch (arena.getEstado()) {
            case AGUARDANDO:
                return "&eAguardando";
            case INICIANDO:
                return "&aIniciando";
            case EM_JOGO:
                return "&aEm jogo";
            case FINALIZANDO:
                return "&6Encerrando";
            case RESETANDO:
                return "&cResetando";
            default:
                return "&7Editando";
        }
    }

    private String startStatus(Arena arena) {
        if (arena == null) return "&cAguardando...";
        // While starting it shows the countdown, for example "&e10s"; otherwise it shows ready
        // once the minimum is met.
        if (arena.getEstado() == ArenaEstado.INICIANDO) return "&e" + Math.max(0, arena.getContagem()) + "s";
        if (arena.getJogadores().size() >= arena.minimoParaIniciar()) return "&aPronto";
        return "&cAguardando...";
    }

    /**
     * Two decimals with trailing zeros removed: 2.00 gives "2", 1.50 gives "1.5", 1.25 stays.
     */
    private String formatDouble(double value) {
        String v = String.format(Locale.US, "%.2f", value);
        if (v.endsWith("00")) return v.substring(0, v.length() - 3);
        if (v.endsWith("0")) return v.substring(0, v.length() - 1);
        return v;
    }

    /**
     * Ten-segment bar: filled = round(into * 10 / need), clamped to 0..10; for example 45 of 100
     * XP gives 4.5, rounded to 5 green bars, then "(45/100)".
     */
    private String xpBar(LevelManager.PlayerStats s) {
        if (levelManager == null || s == null) return "&8[&7----------&8]";
        int into = Math.max(0, levelManager.xpIntoLevel(s));
        // need is at least 1, so the division never divides by zero.
        int need = Math.max(1, levelManager.xpToNextLevel(s));
        int filled = Math.max(0, Math.min(10, (int) Math.round((into * 10D) / need)));
        StringBuilder sb = new StringBuilder("&8[");
        for (int i = 0; i < 10; i++) {
            sb.append(i < filled ? "&a" : "&7").append("|");
        }
        sb.append("&8] &7(").append("&f").append(into).append("&7/").append("&a").append(need).append("&7)");
        return sb.toString();
    }

    private String todayDate() {
        // A new formatter per call, using the default locale and time zone.
        return new SimpleDateFormat("dd/MM/yy").format(new Date());
    }

    /**
     * Shows whichever upgrade comes sooner, with ties going to emerald; at elapsed 0 emerald (960
     * left) beats diamond (1320 left), and at 1000 diamond (320 left) wins.
     */
    private String nextEventLabel(Arena arena) {
        if (arena == null) return "&7-";
        int elapsed = Math.max(0, arena.getTempoPartida());
        int diamond = nextThreshold(diamondThresholds, elapsed);
        int emerald = nextThreshold(emeraldThresholds, elapsed);
        if (diamond < 0 && emerald < 0) return "&aGeradores maximizados";
        if (emerald >= 0 && (diamond < 0 || emerald <= diamond)) {
            int level = Math.min(3, arena.getNivelEsmeralda() + 1);
            return "&aEsmeralda " + level + " &7em &f" + formatTime(emerald);
        }
        int level = Math.min(3, arena.getNivelDiamante() + 1);
        return "&bDiamante " + level + " &7em &f" + formatTime(diamond);
    }

    /**
     * Nametag color in the lobby: white outside an arena or without a team, gray for spectators,
     * otherwise the team color.
     */
    private String playerChatColor(Player current) {
        if (current == null) return ChatColor.WHITE.toString();
        Arena arena = arenaManager.findPlayerArena(current);
        if (arena == null) {
            return ChatColor.WHITE.toString();
        }
        if (arena.getEspectadores().contains(current.getUniqueId())) {
            return ChatColor.GRAY.toString();
        }
        CorTime corTime = arenaManager.getPlayerTeam(arena, current.getUniqueId());
        return corTime == null ? ChatColor.WHITE.toString() : corTime.getChatColor().toString();
    }

    /**
     * Returns how far elapsed is from the first mark not yet reached, or -1 once all are passed;
     * the marks must be in ascending order.
     */
    private int nextThreshold(int[] thresholds, int elapsed) {
        for (int t : thresholds) {
            if (elapsed < t) return t - elapsed;
        }
        return -1;
    }

    private String getDomain() {
        // Blank or missing values fall back to the built-in domain, trimmed otherwise.
        String d = plugin.getConfigLoader().getConfig().getString("branding.dominio", "nimbrel.example");
        return d == null || d.trim().isEmpty() ? "nimbrel.example" : d.trim();
    }

    private boolean isNametagDelegated() {
        // Delegation needs the config flag and an existing, active tags bridge; if any is missing
        // this class keeps drawing lobby nametags.
        return delegateNametags && levelManager != null && levelManager.getTagsBridge() != null && levelManager.getTagsBridge().ativo();
    }


}
