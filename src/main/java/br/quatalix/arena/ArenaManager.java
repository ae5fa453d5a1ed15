package br.quatalix.arena;

import br.quatalix.abilities.AbilityListener;
import br.quatalix.core.PluginConfigManager;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.CorTime;
import br.quatalix.model.GameState;
import br.quatalix.model.GeradorArena;
import br.quatalix.model.ModoArena;
import br.quatalix.model.PlayerState;
import br.quatalix.model.SessaoEdicao;
import br.quatalix.model.TimeArena;
import br.quatalix.model.TipoGerador;
import br.quatalix.notify.ArenaGuard;
import br.quatalix.notify.ArenaTaskRegistry;
import br.quatalix.notify.InventoryStore;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;
import br.quatalix.util.LocationUtil;
import br.quatalix.util.NmsPackets;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Central coordinator: the arena registry and its file, the players in and out of arenas,
 * the match and the in-world editor. Each step is handed on to the managers given to it.
 */
public class ArenaManager {
    private final RNBWPlugin plugin;
    private final PluginConfigManager config;
    private final TeamSelector teamSelector;
    private final WorldManager worldManager;
    private final ArenaWorldManager arenaWorldManager;
    private ShopManager shopManager;
    private br.quatalix.tracking.ScoreboardManager npcManager;
    private LevelManager levelManager;
    private PartyManager partyManager;
    private UpgradeShop upgradeShop;
    private PlayerSessionManager sessionManager;
    private ArenaStateManager stateManager;
    private ArenaGuard guard;
    private ArenaTaskRegistry taskRegistry;
    private InventoryStore inventoryStore;
    private ArenaTickTask tickTask;
    private BedManager bedManager;
    private RespawnManager respawnManager;
    private PlayerPreparer playerPreparer;
    private GameTicker gameTicker;
    private final Map<String, Arena> arenas = new LinkedHashMap<>();
    private final Map<UUID, Arena> playerArenas = new HashMap<>();
    private final Map<UUID, SessaoEdicao> editSessions = new HashMap<>();
    private boolean running;
    /**
     * Guards saveArenas against being entered again while it writes.
     */
    private boolean savingArenas;

    /**
     * Title of the team selector; clicks in it come back through handleSlotClick.
     */
    public static final String SELECTOR_TITLE = ChatUtil.colorize("&8Selecionar Time");
    /**
     * The selector shows the active colours from this slot on, in CorTime order.
     */
    private static final int SELECTOR_FIRST_SLOT = 10;

    /**
     * Only stores its collaborators: the arenas are loaded by loadArenas, once every setter ran.
     */
    public ArenaManager(RNBWPlugin plugin, PluginConfigManager config, TeamSelector teamSelector,
                        WorldManager worldManager, ArenaWorldManager arenaWorldManager) {
        this.plugin = plugin;
        this.config = config;
        this.teamSelector = teamSelector;
        this.worldManager = worldManager;
        this.arenaWorldManager = arenaWorldManager;
    }

    public void setShopManager(ShopManager shopManager) {
        this.shopManager = shopManager;
    }

    public void setNpcManager(br.quatalix.tracking.ScoreboardManager npcManager) {
        this.npcManager = npcManager;
    }

    public void setLevelManager(LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    public void setPartyManager(PartyManager partyManager) {
        this.partyManager = partyManager;
    }

    public void setUpgradeShop(UpgradeShop upgradeShop) {
        this.upgradeShop = upgradeShop;
    }

    public void setSessionManager(PlayerSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public void setStateManager(ArenaStateManager stateManager) {
        this.stateManager = stateManager;
    }

    public void setGuard(ArenaGuard guard) {
        this.guard = guard;
    }

    public void setTaskRegistry(ArenaTaskRegistry taskRegistry) {
        this.taskRegistry = taskRegistry;
    }

    public void setInventoryStore(InventoryStore inventoryStore) {
        this.inventoryStore = inventoryStore;
    }

    public void setTickTask(ArenaTickTask tickTask) {
        this.tickTask = tickTask;
    }

    public void setBedManager(BedManager bedManager) {
        this.bedManager = bedManager;
    }

    public void setRespawnManager(RespawnManager respawnManager) {
        this.respawnManager = respawnManager;
    }

    public void setPlayerPreparer(PlayerPreparer playerPreparer) {
        this.playerPreparer = playerPreparer;
    }

    public void setGameTicker(GameTicker gameTicker) {
        this.gameTicker = gameTicker;
    }

    // ---- Registry and arenas.yml ----

    /**
     * (Re)loads the arenas from arenas.yml. On a reload, arenas with players, a match world or an
     * open editor keep their live object; custom rooms (never saved) are kept too.
     */
    public void loadArenas() {
        new File(plugin.getDataFolder(), "arenas").mkdirs();
        // loadArenaConfig skips upgrade types without a global definition, and recarregarTudo
        // loads those definitions only after this call.
        upgradeShop.load(config.getUpgrades());
        Map<String, Arena> loaded = new LinkedHashMap<String, Arena>();
        ConfigurationSection root = config.getArenas().getConfigurationSection("arenas");
        if (root != null) {
            for (String name : root.getKeys(false)) {
                String key = name.toLowerCase(Locale.ROOT);
                Arena current = arenas.get(key);
                ConfigurationSection section = root.getConfigurationSection(name);
                if (current != null && isArenaInUse(current)) {
                    loaded.put(key, current);
                } else if (section != null) {
                    loaded.put(key, loadArena(name, section));
                }
            }
        }
        for (Map.Entry<String, Arena> entry : arenas.entrySet()) {
            Arena arena = entry.getValue();
            if (!loaded.containsKey(entry.getKey()) && (arena.isSalaCustom() || arena.isInstanciaDinamica() || isArenaInUse(arena))) {
                loaded.put(entry.getKey(), arena);
            }
        }
        arenas.clear();
        arenas.putAll(loaded);
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Every saved arena is written into the shared arenas.yml object, which is then written to
     * disk. Custom rooms are not saved.
     */
    public void saveArenas() {
        if (!running || savingArenas) {
            return;
        }
        savingArenas = true;
        try {
            FileConfiguration file = config.getArenas();
            file.set("arenas", null);
            ConfigurationSection root = file.createSection("arenas");
            for (Arena arena : arenas.values()) {
                if (!arena.isSalaCustom() && !arena.isInstanciaDinamica()) {
                    writeArena(arena, root.createSection(arena.getNome()));
                }
            }
            config.saveConfig("arenas.yml", file);
        } finally {
            savingArenas = false;
        }
    }

    private Arena loadArena(String name, ConfigurationSection s) {
        Arena arena = new Arena(name);
        arena.setMapaNome(s.getString("mapa"));
        arena.setModo(ModoArena.fromNome(s.getString("modo")));
        arena.setMultiplicadorForja(s.getDouble("multiplicador-forja", 1.0D));
        arena.setLobbyArena(readArenaLocation(s, "lobby"));
        arena.setCentroMapa(readArenaLocation(s, "centro-mapa"));
        arena.setDeathmatchCentro(readArenaLocation(s, "deathmatch-centro"));
        arena.setLimitePos1(readArenaLocation(s, "limite-pos1"));
        arena.setLimitePos2(readArenaLocation(s, "limite-pos2"));
        ConfigurationSection times = s.getConfigurationSection("times");
        if (times != null) {
            for (String key : times.getKeys(false)) {
                TimeArena team = arena.getTime(CorTime.fromNome(key));
                ConfigurationSection t = times.getConfigurationSection(key);
                if (team == null || t == null) {
                    continue;
                }
                team.setSpawn(readArenaLocation(t, "spawn"));
                team.setCama(readArenaLocation(t, "cama"));
                team.setGeradorTime(readArenaLocation(t, "gerador"));
                team.setLoja(readArenaLocation(t, "loja"));
                team.setLojaUpgrades(readArenaLocation(t, "loja-upgrades"));
                team.setIndicador(readArenaLocation(t, "indicador"));
                team.setCentroIlha(readArenaLocation(t, "centro-ilha"));
                team.setRaioIlha(t.getInt("raio-ilha", team.getRaioIlha()));
            }
        }
        ConfigurationSection generators = s.getConfigurationSection("geradores");
        if (generators != null) {
            for (String key : generators.getKeys(false)) {
                ConfigurationSection g = generators.getConfigurationSection(key);
                TipoGerador tipo = null;
                for (TipoGerador candidate : TipoGerador.values()) {
                    if (g != null && plugin.getGeneratorManager().typeKey(candidate).equalsIgnoreCase(g.getString("tipo", ""))) {
                        tipo = candidate;
                    }
                }
                if (tipo != null) {
                    arena.getGeradores().add(new GeradorArena(tipo, readArenaLocation(g, "local"), CorTime.fromNome(g.getString("dono"))));
                }
            }
        }
        stateManager.resetState(arena);
        shopManager.loadArenaOverrides(arena, s);
        upgradeShop.loadArenaConfig(arena, s);
        return arena;
    }

    private void writeArena(Arena arena, ConfigurationSection s) {
        s.set("mapa", arena.getMapaNome());
        s.set("modo", arena.getModo().name());
        s.set("multiplicador-forja", arena.getMultiplicadorForja());
        writeArenaLocation(s, "lobby", arena, arena.getLobbyArena());
        writeArenaLocation(s, "centro-mapa", arena, arena.getCentroMapa());
        writeArenaLocation(s, "deathmatch-centro", arena, arena.getDeathmatchCentro());
        writeArenaLocation(s, "limite-pos1", arena, arena.getLimitePos1());
        writeArenaLocation(s, "limite-pos2", arena, arena.getLimitePos2());
        for (TimeArena team : arena.getTimes().values()) {
            if (!team.iniciado()) {
                continue;
            }
            String path = "times." + team.getCor().name().toLowerCase(Locale.ROOT);
            writeArenaLocation(s, path + ".spawn", arena, team.getSpawn());
            writeArenaLocation(s, path + ".cama", arena, team.getCama());
            writeArenaLocation(s, path + ".gerador", arena, team.getGeradorTime());
            writeArenaLocation(s, path + ".loja", arena, team.getLoja());
            writeArenaLocation(s, path + ".loja-upgrades", arena, team.getLojaUpgrades());
            writeArenaLocation(s, path + ".indicador", arena, team.getIndicador());
            writeArenaLocation(s, path + ".centro-ilha", arena, team.getCentroIlha());
            s.set(path + ".raio-ilha", team.getRaioIlha());
        }
        int index = 0;
        for (GeradorArena generator : arena.getGeradores()) {
            String path = "geradores." + index++;
            s.set(path + ".tipo", plugin.getGeneratorManager().typeKey(generator.getTipo()));
            writeArenaLocation(s, path + ".local", arena, generator.getLocal());
            s.set(path + ".dono", generator.getDono() == null ? null : generator.getDono().name());
        }
        // The delegates own the "itens", "upgrades" and "traps" keys of the same section.
        shopManager.saveArenaOverrides(arena, s);
        upgradeShop.saveArenaConfig(arena, s);
    }

    /**
     * A location stored in a map world that is not on disk loads that map's preview world first.
     * If the world still cannot be loaded, the coordinates are kept without a world, so the
     * location is neither lost nor dropped by the next save.
     */
    private Location readArenaLocation(ConfigurationSection s, String path) {
        Location location = LocationUtil.load(s, path);
        String worldName = s.getString(path + ".mundo");
        if (location == null && worldName != null) {
            String map = worldManager.extractMapName(worldName);
            if (map != null && worldManager.mapExists(map)) {
                try {
                    worldManager.loadPreview(map);
                    location = LocationUtil.load(s, path);
                } catch (Exception ex) {
                    plugin.getLogger().warning("Falha ao carregar o mapa '" + map + "': " + ex.getMessage());
                }
            }
            if (location == null) {
                location = new Location(null, s.getDouble(path + ".x"), s.getDouble(path + ".y"), s.getDouble(path + ".z"),
                        (float) s.getDouble(path + ".yaw"), (float) s.getDouble(path + ".pitch"));
            }
        }
        return location;
    }

    /**
     * While a match runs the locations point into the temporary match world, and a location may
     * have no world after a failed load: both are written with the arena's map world name.
     */
    private void writeArenaLocation(ConfigurationSection s, String path, Arena arena, Location location) {
        if (location == null) {
            return;
        }
        String worldName = location.getWorld() == null ? null : location.getWorld().getName();
        if (worldName == null || worldName.equalsIgnoreCase(arena.getMundoPartidaNome())) {
            worldName = arena.getMapaNome() == null ? null : worldManager.worldNameFor(arena.getMapaNome());
        }
        LocationUtil.save(s, path, worldName, location);
    }

    /**
     * In use = has players or spectators, a match world, or an open editor.
     */
    private boolean isArenaInUse(Arena arena) {
        return !arena.getJogadores().isEmpty() || !arena.getEspectadores().isEmpty() || arena.getMundoPartidaNome() != null
                || isArenaBeingEdited(arena);
    }

    public Collection<Arena> getArenaList() {
        return getAllArenas();
    }

    public Collection<Arena> getArenas() {
        return getAllArenas();
    }

    /**
     * A copy, so callers may end or remove arenas while iterating.
     */
    public Collection<Arena> getAllArenas() {
        return new ArrayList<Arena>(arenas.values());
    }

    public Arena getArenaByName(String name) {
        return name == null ? null : arenas.get(name.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Configured arenas of the mode, custom rooms excluded. With todas false only the joinable ones:
     * waiting or starting, and not full.
     */
    public List<Arena> getArenasByMode(ModoArena modo, boolean todas) {
        List<Arena> result = new ArrayList<Arena>();
        for (Arena arena : arenas.values()) {
            if (arena.isSalaCustom() || arena.getModo() != modo || !arena.configurada()) {
                continue;
            }
            boolean joinable = (arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO)
                    && arena.getJogadores().size() < arena.capacidadeMaxima();
            if (todas || joinable) {
                result.add(arena);
            }
        }
        return result;
    }

    /**
     * Null when the name is taken (or holds a '.', which arenas.yml would read as a path).
     */
    public Arena createArenaWithMode(String nome, ModoArena modo, String mapa) {
        if (nome == null || nome.trim().isEmpty() || nome.contains(".") || getArenaByName(nome) != null) {
            return null;
        }
        Arena arena = new Arena(nome.trim());
        arena.setModo(modo);
        arena.setMapaNome(mapa);
        arenas.put(arena.getNome().toLowerCase(Locale.ROOT), arena);
        saveArenas();
        return arena;
    }

    public boolean deleteArena(String nome) {
        Arena arena = getArenaByName(nome);
        if (arena == null) {
            return false;
        }
        List<UUID> members = new ArrayList<UUID>(arena.getJogadores());
        members.addAll(arena.getEspectadores());
        for (UUID id : members) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                leaveArena(player, false, "&cA arena foi removida.");
            }
        }
        for (Map.Entry<UUID, SessaoEdicao> entry : new ArrayList<Map.Entry<UUID, SessaoEdicao>>(editSessions.entrySet())) {
            if (entry.getValue().getArena() == arena) {
                Player editor = Bukkit.getPlayer(entry.getKey());
                if (editor != null) {
                    endEditSession(editor);
                    editor.sendMessage(ChatUtil.color("&cA arena que voce editava foi removida."));
                }
                editSessions.remove(entry.getKey());
            }
        }
        taskRegistry.cancelArena(arena);
        arenaWorldManager.restoreWorld(arena);
        plugin.getGeradorHologramaManager().removeArena(arena);
        arenas.remove(arena.getNome().toLowerCase(Locale.ROOT));
        // Both call back saveArenas, which rewrites arenas.yml without this arena.
        shopManager.clearArenaOverrides(arena);
        upgradeShop.clearArenaStates(arena);
        saveArenas();
        return true;
    }

    public void setArenaMap(Arena arena, String map) {
        if (arena == null) {
            return;
        }
        arena.setMapaNome(map);
        saveArenas();
    }

    /**
     * editing = the caller's edit session edits this arena; otherwise the lobby cannot move while
     * the arena is starting, running or resetting.
     */
    public boolean setArenaLobby(Arena arena, Location location, boolean editing) {
        if (arena == null || location == null) {
            return false;
        }
        ArenaEstado estado = arena.getEstado();
        if (!editing && estado != ArenaEstado.EDITANDO && estado != ArenaEstado.AGUARDANDO) {
            return false;
        }
        arena.setLobbyArena(location.clone());
        saveArenas();
        return true;
    }

    /**
     * Written to config.yml lobby.global, where BlockRulesListener and PluginConfigManager read it.
     */
    public void setGlobalLobby(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }
        LocationUtil.writeLocation(config.getConfig(), "lobby.global", location);
        config.saveConfig("config.yml", config.getConfig());
    }

    public Location getGlobalLobby() {
        String worldName = config.getConfig() == null ? null : config.getConfig().getString("lobby.global.mundo", "");
        if (worldName == null || worldName.trim().isEmpty()) {
            return null;
        }
        return LocationUtil.readLocation(config.getConfig(), "lobby.global");
    }

    /**
     * The map name is passed as typed, so both sides go through WorldManager's name sanitising.
     */
    public boolean hasArenaOnMap(String map) {
        if (map == null) {
            return false;
        }
        String worldName = worldManager.worldNameFor(map);
        for (Arena arena : arenas.values()) {
            if (arena.getMapaNome() != null && worldManager.worldNameFor(arena.getMapaNome()).equals(worldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default island radius.
     */
    public int getDefaultIslandRadius() {
        return config.getConfig().getInt("edicao.raio-ilha-padrao", 18);
    }

    public int clampRadius(int radius) {
        int min = config.getConfig().getInt("edicao.raio-ilha-minimo", 4);
        int max = config.getConfig().getInt("edicao.raio-ilha-maximo", 64);
        return Math.max(min, Math.min(max, radius));
    }

    /**
     * After a mode change: an idle arena goes back to waiting or editing by its configuration, and
     * its generator holograms are redrawn.
     */
    public void refreshArena(Arena arena) {
        if (arena == null) {
            return;
        }
        if (!isArenaInUse(arena)) {
            stateManager.resetState(arena);
        }
        plugin.getGeradorHologramaManager().refreshArena(arena);
    }

    // ---- World rules ----

    /**
     * Whether the world is managed (match, map preview, a world holding an arena,
     * or the BedWars lobby world).
     */
    public boolean isManagedWorld(World world) {
        return world != null && (isArenaWorld(world) || isLobbyWorld(world));
    }

    /**
     * Whether the world is the BedWars lobby world (config lobby.global.mundo).
     */
    public boolean isLobbyWorld(World world) {
        String lobbyWorld = config.getConfig() == null ? null : config.getConfig().getString("lobby.global.mundo", "");
        return world != null && lobbyWorld != null && !lobbyWorld.trim().isEmpty() && world.getName().equalsIgnoreCase(lobbyWorld.trim());
    }

    private boolean isArenaWorld(World world) {
        String name = world.getName();
        if (name.toLowerCase(Locale.ROOT).startsWith("rnbw_partida_") || worldManager.extractMapName(name) != null) {
            return true;
        }
        for (Arena arena : arenas.values()) {
            if (name.equalsIgnoreCase(arena.getMundoPartidaNome()) || isInWorld(arena.getLobbyArena(), name) || isInWorld(arena.getLimitePos1(), name)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInWorld(Location location, String worldName) {
        return location != null && location.getWorld() != null && location.getWorld().getName().equalsIgnoreCase(worldName);
    }

    /**
     * Removes leftover drops, primed TNT and mobs from arena worlds nobody is in. Players, armor
     * stands (holograms and NPCs) and hologram entities stay.
     */
    public void clearArenaEntities() {
        for (World world : Bukkit.getWorlds()) {
            if (!isArenaWorld(world) || !world.getPlayers().isEmpty()) {
                continue;
            }
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Player || entity instanceof ArmorStand
                        || entity.hasMetadata(GeneratorHologramManager.HOLOGRAM_META_KEY) || entity.hasMetadata("rnbw_holograma")) {
                    continue;
                }
                if (entity instanceof Item || entity instanceof TNTPrimed || entity instanceof LivingEntity) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * A copy of the location in the arena's active world: the match world outside editing when it
     * is loaded, else the map's preview world when loaded, else the location's own world.
     */
    public Location fixLocationWorld(Arena arena, Location location) {
        if (arena == null || location == null) {
            return location;
        }
        World world = null;
        if (arena.getMundoPartidaNome() != null && arena.getEstado() != ArenaEstado.EDITANDO) {
            world = Bukkit.getWorld(arena.getMundoPartidaNome());
        }
        if (world == null && arena.getMapaNome() != null) {
            world = Bukkit.getWorld(worldManager.worldNameFor(arena.getMapaNome()));
        }
        if (world == null) {
            world = location.getWorld();
        }
        return new Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }

    // ---- Editor ----

    /**
     * Refused while the arena is in use or the player is in an arena. The inventory is kept by the
     * InventoryStore until endEditSession; the editor works in the map's preview world.
     */
    public void startEditSession(Player player, Arena arena) {
        if (player == null || arena == null) {
            return;
        }
        ArenaEstado estado = arena.getEstado();
        if (!arena.getJogadores().isEmpty() || !arena.getEspectadores().isEmpty()
                || (estado != ArenaEstado.EDITANDO && estado != ArenaEstado.AGUARDANDO)) {
            player.sendMessage(ChatUtil.color("&cEssa arena esta em uso. Use /bw parar " + arena.getNome() + " antes de editar."));
            return;
        }
        if (findPlayerArena(player) != null) {
            player.sendMessage(ChatUtil.color("&cSaia da partida antes de editar uma arena."));
            return;
        }
        World mapWorld = null;
        if (arena.getMapaNome() != null) {
            try {
                mapWorld = worldManager.loadPreview(arena.getMapaNome());
            } catch (Exception ex) {
                player.sendMessage(ChatUtil.color("&cFalha ao carregar o mapa da arena: " + ex.getMessage()));
                return;
            }
        }
        endEditSession(player);
        arenaWorldManager.restoreWorld(arena);
        stateManager.forceState(arena, GameState.EDITING);
        SessaoEdicao session = new SessaoEdicao(arena);
        editSessions.put(player.getUniqueId(), session);
        inventoryStore.snapshot(player);
        if (arena.getLobbyArena() != null) {
            player.teleport(fixLocationWorld(arena, arena.getLobbyArena()));
        } else if (mapWorld != null) {
            player.teleport(mapWorld.getSpawnLocation());
        }
        player.setGameMode(GameMode.CREATIVE);
        giveEditorItems(player, session);
        player.sendMessage(ChatUtil.color("&aEditando a arena &f" + arena.getNome() + "&a. Etapa: &fTimes&a."));
        player.sendMessage(ChatUtil.color("&7Use as ferramentas da hotbar. &f/bw times &7mostra o progresso e &f/bw salvar &7valida e salva."));
    }

    /**
     * Closes the session and gives back the inventory kept at its start. An idle arena goes back
     * to waiting or editing by its configuration.
     */
    public void endEditSession(Player player) {
        SessaoEdicao session = player == null ? null : editSessions.remove(player.getUniqueId());
        if (session == null) {
            return;
        }
        player.getInventory().clear();
        inventoryStore.restore(player);
        if (!isArenaInUse(session.getArena())) {
            stateManager.resetState(session.getArena());
        }
        saveArenas();
    }

    /**
     * Editing or in an arena. BedwarsCommand and StaffModerationManager call it right after
     * endEditSession, to learn whether the player still has to leave an arena.
     */
    public boolean isEditingOrInArena(Player player) {
        return getSession(player) != null || findPlayerArena(player) != null;
    }

    public SessaoEdicao getSession(Player player) {
        return player == null ? null : editSessions.get(player.getUniqueId());
    }

    /**
     * The hotbar of the session's step; materials as AbilityListener.handleEditorInteract reads
     * them.
     */
    public void giveEditorItems(Player player, SessaoEdicao session) {
        if (player == null || session == null) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        Arena arena = session.getArena();
        if (session.getEtapa() == SessaoEdicao.EtapaEdicao.TIMES) {
            CorTime cor = session.getTimeSelecionado();
            String team = " &7(" + cor.colorido() + "&7)";
            inventory.setItem(0, ItemBuilder.create(Material.NETHER_STAR, "&aSpawn do Time" + team, "&7Clique: spawn no bloco onde voce esta"));
            inventory.setItem(1, ItemBuilder.create(Material.BED, "&cCama do Time" + team, "&7Clique direito na cama do time"));
            inventory.setItem(2, ItemBuilder.create(Material.CHEST, "&6NPC da Loja" + team, "&7Clique: NPC da loja aqui"));
            inventory.setItem(3, ItemBuilder.create(Material.ENCHANTED_BOOK, "&bNPC de Upgrades" + team, "&7Clique: NPC de upgrades aqui"));
            inventory.setItem(4, ItemBuilder.create(Material.IRON_BLOCK, "&fForja do Time" + team, "&7Clique direito no bloco da forja"));
            inventory.setItem(5, ItemBuilder.create(Material.WOOL, 1, cor.getDataLa(), "&eEscolher Time", "&7Clique direito: escolher o time editado"));
            inventory.setItem(6, ItemBuilder.create(Material.SLIME_BALL, "&aAuto Configurar Times", "&7Agachado + clique direito num bloco:", "&7detecta as camas ao redor"));
        } else if (session.getEtapa() == SessaoEdicao.EtapaEdicao.GERADORES) {
            inventory.setItem(0, ItemBuilder.create(Material.DIAMOND_BLOCK, "&bGerador de Diamante",
                    "&7Direito: adicionar &8| &7Esquerdo: remover", "&7Total: &f" + countGenerators(arena, TipoGerador.DIAMANTE)));
            inventory.setItem(1, ItemBuilder.create(Material.EMERALD_BLOCK, "&aGerador de Esmeralda",
                    "&7Direito: adicionar &8| &7Esquerdo: remover", "&7Total: &f" + countGenerators(arena, TipoGerador.ESMERALDA)));
            inventory.setItem(4, ItemBuilder.create(Material.BLAZE_POWDER, "&6Concluir Geradores", "&7Clique direito num bloco"));
        } else {
            inventory.setItem(0, ItemBuilder.create(Material.GOLD_AXE, "&eLimites da Arena", "&7Esquerdo: pos1 &8| &7Direito: pos2"));
            inventory.setItem(1, ItemBuilder.create(Material.BLAZE_ROD, "&cCentro do Deathmatch", "&7Clique direito num bloco"));
        }
        inventory.setItem(8, ItemBuilder.create(Material.COMPASS, "&eLobby da Arena", "&7Clique: lobby de espera onde voce esta"));
        player.updateInventory();
    }

    /**
     * False outside the teams step.
     */
    public boolean selectEditTeam(Player player, CorTime cor) {
        SessaoEdicao session = getSession(player);
        if (session == null || cor == null || session.getEtapa() != SessaoEdicao.EtapaEdicao.TIMES) {
            return false;
        }
        session.setTimeSelecionado(cor);
        giveEditorItems(player, session);
        return true;
    }

    /**
     * Finds the beds within the radius and sets each active team's bed, indicator and island, as
     * the bed tool does; the team is the wool, clay or glass colour under the bed.
     */
    public void placeTeams(Arena arena, Location center, int radius) {
        if (arena == null || center == null || center.getWorld() == null) {
            return;
        }
        World world = center.getWorld();
        int r = Math.max(1, radius);
        int height = Math.min(r, 20);
        List<CorTime> active = arena.coresAtivas();
        for (int x = center.getBlockX() - r; x <= center.getBlockX() + r; x++) {
            for (int z = center.getBlockZ() - r; z <= center.getBlockZ() + r; z++) {
                for (int y = Math.max(1, center.getBlockY() - height); y <= Math.min(255, center.getBlockY() + height); y++) {
                    Block block = new Location(world, x, y, z).getBlock();
                    // Only the head half, so each bed counts once.
                    if (block.getType() != Material.BED_BLOCK || (block.getData() & 0x8) == 0) {
                        continue;
                    }
                    CorTime cor = bedTeamAt(block);
                    if (cor == null || !active.contains(cor)) {
                        continue;
                    }
                    TimeArena team = arena.getTime(cor);
                    Location bed = fixLocationWorld(arena, block.getLocation());
                    team.setCama(bed);
                    team.setIndicador(bed.clone().add(0.5D, -1.0D, 0.5D));
                    team.setCentroIlha(bed.clone().add(0.5D, 0.0D, 0.5D));
                    team.setRaioIlha(clampRadius(team.getRaioIlha() <= 0 ? getDefaultIslandRadius() : team.getRaioIlha()));
                }
            }
        }
        saveEditedArena(arena);
    }

    /**
     * Colour under the head half, then under the foot half (one block against the facing).
     */
    private CorTime bedTeamAt(Block head) {
        int facing = head.getData() & 3;
        int dx = facing == 1 ? -1 : facing == 3 ? 1 : 0;
        int dz = facing == 0 ? 1 : facing == 2 ? -1 : 0;
        CorTime cor = woolTeamOf(head.getRelative(0, -1, 0));
        return cor != null ? cor : woolTeamOf(head.getRelative(-dx, -1, -dz));
    }

    private CorTime woolTeamOf(Block under) {
        Material type = under.getType();
        if (type != Material.WOOL && type != Material.STAINED_CLAY && type != Material.STAINED_GLASS && type != Material.STAINED_GLASS_PANE) {
            return null;
        }
        for (CorTime cor : CorTime.values()) {
            if ((byte) cor.getDataLa() == under.getData()) {
                return cor;
            }
        }
        return null;
    }

    /**
     * Validates the edited arena; an empty list means it was saved and is now waiting for players.
     * The map centre is taken from the middle of the bounds.
     */
    public List<String> saveArena(Player player) {
        List<String> problems = new ArrayList<String>();
        SessaoEdicao session = getSession(player);
        if (session == null) {
            problems.add("Voce nao esta em modo edicao.");
            return problems;
        }
        Arena arena = session.getArena();
        Location pos1 = arena.getLimitePos1();
        Location pos2 = arena.getLimitePos2();
        if (pos1 != null && pos2 != null) {
            arena.setCentroMapa(new Location(pos1.getWorld(), (pos1.getBlockX() + pos2.getBlockX()) / 2 + 0.5D,
                    Math.max(pos1.getBlockY(), pos2.getBlockY()), (pos1.getBlockZ() + pos2.getBlockZ()) / 2 + 0.5D));
        }
        if (arena.getMapaNome() == null || arena.getMapaNome().trim().isEmpty()) {
            problems.add("Mapa nao vinculado &8(/bw map arena " + arena.getNome() + " <mapa>)");
        }
        if (arena.getLobbyArena() == null) {
            problems.add("Lobby da arena nao definido &8(bussola)");
        }
        if (pos1 == null) {
            problems.add("Pos1 dos limites nao definida &8(machado de ouro, clique esquerdo)");
        }
        if (pos2 == null) {
            problems.add("Pos2 dos limites nao definida &8(machado de ouro, clique direito)");
        }
        for (TimeArena team : arena.timesDoModo()) {
            if (team.configurado()) {
                continue;
            }
            List<String> missing = new ArrayList<String>();
            if (team.getSpawn() == null) missing.add("spawn");
            if (team.getCama() == null || team.getIndicador() == null || team.getCentroIlha() == null) missing.add("cama");
            if (team.getGeradorTime() == null) missing.add("forja");
            if (team.getLoja() == null) missing.add("loja");
            if (team.getLojaUpgrades() == null) missing.add("upgrades");
            problems.add("Time " + team.getCor().colorido() + " &7incompleto (" + team.camposConfigurados() + "/7), falta: " + String.join(", ", missing));
        }
        if (countGenerators(arena, TipoGerador.DIAMANTE) == 0) {
            problems.add("Nenhum gerador de diamante");
        }
        if (countGenerators(arena, TipoGerador.ESMERALDA) == 0) {
            problems.add("Nenhum gerador de esmeralda");
        }
        if (problems.isEmpty()) {
            stateManager.changeState(arena, GameState.WAITING);
            saveArenas();
        }
        return problems;
    }

    /**
     * Called after every editor change: persists the arena being edited.
     */
    public void saveEditedArena(Arena arena) {
        saveArenas();
    }

    public int countConfiguredFields(Arena arena) {
        int total = 0;
        for (TimeArena team : arena.timesDoModo()) {
            total += team.camposConfigurados();
        }
        return total;
    }

    public int countConfiguredTeams(Arena arena) {
        return arena.timesConfigurados().size();
    }

    public int countPartialTeams(Arena arena) {
        int total = 0;
        for (TimeArena team : arena.timesDoModo()) {
            if (team.iniciado() && !team.configurado()) {
                total++;
            }
        }
        return total;
    }

    public int totalFieldsFor(Arena arena) {
        return 7 * arena.limiteTimesEfetivo();
    }

    public boolean isFullyConfigured(Arena arena) {
        return arena.timesConfigurados().size() >= arena.limiteTimesEfetivo();
    }

    /**
     * Same rule as Arena.configurada: at least one diamond and one emerald generator.
     */
    public boolean hasEnoughGenerators(Arena arena) {
        return countGenerators(arena, TipoGerador.DIAMANTE) > 0 && countGenerators(arena, TipoGerador.ESMERALDA) > 0;
    }

    public int countGenerators(Arena arena, TipoGerador tipo) {
        int total = 0;
        for (GeradorArena generator : arena.getGeradores()) {
            if (generator.getTipo() == tipo && generator.getLocal() != null) {
                total++;
            }
        }
        return total;
    }

    // ---- Join, leave and lobby ----

    /**
     * User-facing join (command and menus). A party leader brings the online members along;
     * every member then goes through joinArena and its checks.
     */
    public void join(Player player, Arena arena) {
        if (player == null) {
            return;
        }
        if (arena == null) {
            player.sendMessage(ChatUtil.color("&cArena nao encontrada."));
            return;
        }
        partyManager.sendToArena(player, arena);
    }

    /**
     * Puts one player in the waiting lobby of the arena. force (the owner entering the custom room
     * just created) skips the capacity check. The match world is prepared on the first join,
     * because the arena lobby lives in it.
     */
    public boolean joinArena(Player player, Arena arena, boolean force) {
        if (player == null || arena == null) {
            return false;
        }
        Arena current = findPlayerArena(player);
        if (isSameArena(current, arena)) {
            return true;
        }
        String refusal = getJoinRefusal(player, arena, force);
        if (refusal == null && (!arenaWorldManager.prepareWorld(arena)
                || arena.getLobbyArena() == null || arena.getLobbyArena().getWorld() == null)) {
            refusal = "&cNao foi possivel preparar o mapa dessa arena agora.";
        }
        if (refusal != null) {
            player.sendMessage(ChatUtil.color(refusal));
            return false;
        }
        if (current != null) {
            leaveArena(player, true, "");
        }
        UUID id = player.getUniqueId();
        inventoryStore.snapshot(player);
        arena.getJogadores().add(id);
        playerArenas.put(id, arena);
        sessionManager.setState(player, PlayerState.ARENA_LOBBY, arena);
        teleportSafely(player, arena.getLobbyArena());
        playerPreparer.setAdventureMode(player);
        playerPreparer.giveLobbyItems(player, arena);
        broadcast(arena, "&7" + player.getName() + " &eentrou na partida. &7(" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima() + ")");
        updateVisibility(arena);
        return true;
    }

    /**
     * Joins the fullest joinable arena of the mode that still has room for the player's party.
     */
    public void joinArenaByMode(Player player, ModoArena modo) {
        if (player == null || modo == null) {
            return;
        }
        int needed = partyManager.isLeader(player) ? partyManager.getOnlineMembers(player).size() : 1;
        Arena best = null;
        for (Arena arena : getArenasByMode(modo, false)) {
            if (getJoinRefusal(player, arena, false) != null
                    || arena.getJogadores().size() + needed > arena.capacidadeMaxima()) {
                continue;
            }
            if (best == null || arena.getJogadores().size() > best.getJogadores().size()) {
                best = arena;
            }
        }
        if (best == null) {
            player.sendMessage(ChatUtil.color("&cNenhuma arena disponivel no modo &f" + modo.nomeExibicao() + "&c agora."));
            return;
        }
        join(player, best);
    }

    /**
     * Takes the player out of the arena (queue, match or spectators) and restores the inventory
     * saved on join. stayInPlace (staff mode, moving to another arena) skips the trip to the
     * BedWars lobby. An empty message sends nothing. No-op for players in no arena.
     */
    public void leaveArena(Player player, boolean stayInPlace, String message) {
        if (player == null) {
            return;
        }
        UUID id = player.getUniqueId();
        Arena arena = playerArenas.remove(id);
        if (arena == null) {
            return;
        }
        dropFromArena(arena, id);
        taskRegistry.cancelPlayer(id);
        guard.unlockPlayer(id);
        AbilityListener abilityListener = plugin.getPlayerListener();
        if (abilityListener != null) {
            abilityListener.clearPlayer(player);
        }
        playerPreparer.resetPlayer(player);
        inventoryStore.restore(player);
        sessionManager.resetToLobby(player);
        if (!stayInPlace) {
            moveToLobby(player, true);
        }
        if (message != null && !message.isEmpty()) {
            player.sendMessage(ChatUtil.color(message));
        }
        // While the plug-in shuts down every player leaves: nobody wins a match cut short.
        if (arena.getEstado() == ArenaEstado.EM_JOGO && plugin.isEnabled()) {
            checkTeamsAlive(arena);
        } else if (arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO) {
            broadcast(arena, "&7" + player.getName() + " &csaiu da partida. &7(" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima() + ")");
            // A waiting arena left empty gives its match world back; the next join makes a new one.
            if (arena.getJogadores().isEmpty() && arena.getEspectadores().isEmpty()) {
                arenaWorldManager.restoreWorld(arena);
            }
        }
        updateVisibility(arena);
    }

    /**
     * /l, /bw sair and the leave items. inArena says the caller expects the player in an arena:
     * then a player in none is only told so. Otherwise the player ends in the BedWars lobby and
     * gets the message.
     */
    public void leaveArenaAndNotify(Player player, boolean inArena, String message) {
        if (player == null) {
            return;
        }
        if (findPlayerArena(player) != null) {
            leaveArena(player, false, "");
        } else if (inArena) {
            player.sendMessage(ChatUtil.color("&cVoce nao esta em nenhuma partida."));
            return;
        } else {
            moveToLobby(player, true);
        }
        if (message != null && !message.isEmpty()) {
            player.sendMessage(ChatUtil.color(message));
        }
    }

    /**
     * Teleports to the BedWars lobby, or to the first world's spawn while none is set. revalidate
     * also sets the lobby state and the queue items.
     */
    public void moveToLobby(Player player, boolean revalidate) {
        if (player == null) {
            return;
        }
        Location lobby = getGlobalLobby();
        teleportSafely(player, lobby != null ? lobby : Bukkit.getWorlds().get(0).getSpawnLocation());
        if (revalidate) {
            revalidateLobbyPlayer(player);
        }
    }

    /**
     * Loads the target chunk first; null targets or worlds are ignored.
     */
    public void teleportSafely(Player player, Location location) {
        if (player == null || location == null || location.getWorld() == null) {
            return;
        }
        if (!location.getChunk().isLoaded()) {
            location.getChunk().load();
        }
        player.setFallDistance(0.0F);
        player.teleport(location);
    }

    /**
     * For a player in no arena and no editor: lobby state, and queue items while in the lobby.
     */
    public void revalidateLobbyPlayer(Player player) {
        if (player == null || findPlayerArena(player) != null || getSession(player) != null) {
            return;
        }
        if (sessionManager.getState(player) != PlayerState.LOBBY) {
            sessionManager.resetToLobby(player);
        }
        if (isInLobby(player) && playerPreparer.isLobbyItemsEnabled()) {
            playerPreparer.giveQueueItems(player);
        }
    }

    /**
     * Null when the player may join, else the refusal message.
     */
    private String getJoinRefusal(Player player, Arena arena, boolean force) {
        if (getSession(player) != null) {
            return "&cSaia do modo edicao antes de entrar em uma partida.";
        }
        if (arena.getEstado() == ArenaEstado.EDITANDO || isArenaBeingEdited(arena)) {
            return "&cEssa arena esta em edicao no momento.";
        }
        if (!arena.configurada()) {
            return "&cEssa arena ainda nao esta configurada.";
        }
        if (arena.getEstado() != ArenaEstado.AGUARDANDO && arena.getEstado() != ArenaEstado.INICIANDO) {
            return "&cEssa partida ja esta em andamento.";
        }
        if (!force && arena.getJogadores().size() >= arena.capacidadeMaxima()) {
            return "&cEssa arena esta lotada.";
        }
        return null;
    }

    private boolean isArenaBeingEdited(Arena arena) {
        for (SessaoEdicao session : editSessions.values()) {
            if (isSameArena(session.getArena(), arena)) {
                return true;
            }
        }
        return false;
    }

    // ---- Lookups ----

    /**
     * Arena in which the player is a player or spectator, else null. The index is checked
     * against the arena's lists, so an arena cleared elsewhere drops stale entries.
     */
    public Arena findPlayerArena(Player player) {
        if (player == null) {
            return null;
        }
        UUID id = player.getUniqueId();
        Arena arena = playerArenas.get(id);
        if (arena != null && !arena.getJogadores().contains(id) && !arena.getEspectadores().contains(id)) {
            playerArenas.remove(id);
            return null;
        }
        return arena;
    }

    public Arena getArena(Player player) {
        return findPlayerArena(player);
    }

    public Arena getArenaOf(Player player) {
        return findPlayerArena(player);
    }

    public Arena getCurrentArena(Player player) {
        return findPlayerArena(player);
    }

    public CorTime getPlayerTeam(Arena arena, UUID playerId) {
        return arena == null || playerId == null ? null : arena.getTimeJogador().get(playerId);
    }

    public CorTime getTeamColor(Arena arena, UUID playerId) {
        return getPlayerTeam(arena, playerId);
    }

    public String getColoredName(Arena arena, Player player) {
        if (player == null) {
            return "";
        }
        CorTime cor = getPlayerTeam(arena, player.getUniqueId());
        return (cor == null ? "&7" : cor.getChatColor().toString()) + player.getName();
    }

    public boolean isPlaying(Player player) {
        return sessionManager.isInGame(player) && findPlayerArena(player) != null;
    }

    public boolean isPlayingSurvival(Player player) {
        return player != null && isActivePlayer(findPlayerArena(player), player) && player.getGameMode() == GameMode.SURVIVAL;
    }

    /**
     * In the BedWars lobby area, in no arena and not editing.
     */
    public boolean isInLobby(Player player) {
        return isInsideBounds(player) && getSession(player) == null;
    }

    public boolean isInMinigame(Player player) {
        return findPlayerArena(player) != null || isInLobby(player);
    }

    public boolean isTrackedInLobbyOrArena(Player player) {
        return isInMinigame(player);
    }

    /**
     * Inside the BedWars lobby protection area (lobby.global.protecao-raio, 0 = whole world) and in
     * no arena.
     */
    public boolean isInsideBounds(Player player) {
        return player != null && findPlayerArena(player) == null && isInLobbyArea(player.getLocation());
    }

    /**
     * True when a lobby player (no arena, no editor) moves out of the lobby area within the lobby
     * world; other worlds never count.
     */
    public boolean isOutOfBounds(Player player, Location to) {
        Location lobby = getGlobalLobby();
        if (player == null || to == null || to.getWorld() == null || lobby == null || lobby.getWorld() == null
                || findPlayerArena(player) != null || getSession(player) != null
                || !to.getWorld().getName().equalsIgnoreCase(lobby.getWorld().getName())) {
            return false;
        }
        return !isInLobbyArea(to);
    }

    /**
     * Within arena-lobby.raio blocks (default 32) of the arena's waiting lobby.
     */
    public boolean isNearArenaLobby(Arena arena, Location location) {
        Location lobby = arena == null ? null : arena.getLobbyArena();
        if (lobby == null || location == null || lobby.getWorld() == null || location.getWorld() == null
                || !lobby.getWorld().getName().equalsIgnoreCase(location.getWorld().getName())) {
            return false;
        }
        int radius = config.getConfig() == null ? 32 : config.getConfig().getInt("arena-lobby.raio", 32);
        return location.distanceSquared(lobby) <= (double) radius * radius;
    }

    /**
     * Alive participant of a running match: not spectating and not waiting to respawn.
     */
    public boolean isActivePlayer(Arena arena, Player player) {
        if (arena == null || player == null || arena.getEstado() != ArenaEstado.EM_JOGO) {
            return false;
        }
        UUID id = player.getUniqueId();
        return arena.getJogadores().contains(id) && !arena.getEspectadores().contains(id) && !arena.getRespawns().containsKey(id);
    }

    public boolean isSameArena(Arena first, Arena second) {
        return first != null && second != null
                && (first == second || first.getNome().equalsIgnoreCase(second.getNome()));
    }

    private boolean isInLobbyArea(Location location) {
        Location lobby = getGlobalLobby();
        if (location == null || lobby == null || location.getWorld() == null || lobby.getWorld() == null
                || !location.getWorld().getName().equalsIgnoreCase(lobby.getWorld().getName())) {
            return false;
        }
        int radius = config.getConfig() == null ? 96 : Math.max(0, config.getConfig().getInt("lobby.global.protecao-raio", 96));
        return radius <= 0 || location.distanceSquared(lobby) <= (double) radius * radius;
    }

    // ---- Player states and visuals ----

    /**
     * Brings the PlayerSessionManager state in line with the player's arena membership.
     */
    public void updatePlayerState(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        UUID id = player.getUniqueId();
        Arena arena = findPlayerArena(player);
        PlayerState state;
        if (arena == null) {
            state = PlayerState.LOBBY;
        } else if (arena.getEspectadores().contains(id)) {
            state = PlayerState.SPECTATOR;
        } else if (arena.getEstado() == ArenaEstado.EM_JOGO || arena.getEstado() == ArenaEstado.FINALIZANDO) {
            state = arena.getRespawns().containsKey(id) ? PlayerState.RESPAWNING : PlayerState.IN_GAME;
        } else {
            state = PlayerState.ARENA_LOBBY;
        }
        if (sessionManager.getState(player) != state) {
            sessionManager.setState(player, state, arena);
        }
    }

    public void refreshPlayerStates() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updatePlayerState(player);
        }
    }

    /**
     * Drops from the arena's lists (players, spectators, teams, respawns) everyone offline or
     * indexed in another arena, and team entries of players no longer in the arena.
     */
    public void refreshPlayers(Arena arena) {
        if (arena == null) {
            return;
        }
        Set<UUID> ids = new LinkedHashSet<UUID>(arena.getJogadores());
        ids.addAll(arena.getEspectadores());
        ids.addAll(arena.getTimeJogador().keySet());
        for (UUID id : ids) {
            Player player = Bukkit.getPlayer(id);
            boolean member = arena.getJogadores().contains(id) || arena.getEspectadores().contains(id);
            if (member && player != null && player.isOnline() && isSameArena(playerArenas.get(id), arena)) {
                continue;
            }
            dropFromArena(arena, id);
            if (playerArenas.get(id) == arena) {
                playerArenas.remove(id);
            }
        }
    }

    /**
     * Removes the player from the arena's players, spectators, respawns and team.
     */
    private void dropFromArena(Arena arena, UUID id) {
        arena.getJogadores().remove(id);
        arena.getEspectadores().remove(id);
        arena.getRespawns().remove(id);
        TimeArena team = arena.getTime(arena.getTimeJogador().remove(id));
        if (team != null) {
            team.getMembrosAtivos().remove(id);
        }
    }

    /**
     * VisibilityManager works on every online player at once; the light visual pass runs it now.
     */
    public void updateVisibility(Arena arena) {
        gameTicker.tickLight();
    }

    public void updatePlayerVisibility(Player player) {
        gameTicker.tickLight();
    }

    // ---- Team selector ----

    /**
     * Waiting players pick their team; an editor picks the team being edited.
     */
    public void openTeamSelector(Player player) {
        if (player == null) {
            return;
        }
        SessaoEdicao session = getSession(player);
        Arena arena = session != null ? session.getArena() : findPlayerArena(player);
        if (arena == null) {
            return;
        }
        Inventory inventory = Bukkit.createInventory(null, 27, SELECTOR_TITLE);
        List<CorTime> cores = arena.coresAtivas();
        for (int i = 0; i < cores.size(); i++) {
            CorTime cor = cores.get(i);
            TimeArena team = arena.getTime(cor);
            String info = session != null
                    ? "&7Campos configurados: &f" + team.camposConfigurados() + "/7"
                    : "&7Jogadores: &f" + team.getMembrosAtivos().size() + "/" + arena.getModo().getTamanhoTime();
            inventory.setItem(SELECTOR_FIRST_SLOT + i, ItemBuilder.create(Material.WOOL, 1, cor.getDataLa(),
                    cor.getChatColor() + "Time " + cor.getNome(), info, "&aClique para selecionar"));
        }
        player.openInventory(inventory);
    }

    public void handleSlotClick(Player player, int rawSlot) {
        if (player == null) {
            return;
        }
        SessaoEdicao session = getSession(player);
        Arena arena = session != null ? session.getArena() : findPlayerArena(player);
        List<CorTime> cores = arena == null ? Collections.<CorTime>emptyList() : arena.coresAtivas();
        int index = rawSlot - SELECTOR_FIRST_SLOT;
        if (index < 0 || index >= cores.size()) {
            return;
        }
        CorTime cor = cores.get(index);
        player.closeInventory();
        if (session != null) {
            if (selectEditTeam(player, cor)) {
                player.sendMessage(ChatUtil.color("&aTime selecionado para edicao: " + cor.colorido()));
            } else {
                player.sendMessage(ChatUtil.color("&cVoce so pode trocar o time durante a etapa de times."));
            }
            return;
        }
        if (arena.getEstado() != ArenaEstado.AGUARDANDO && arena.getEstado() != ArenaEstado.INICIANDO) {
            return;
        }
        UUID id = player.getUniqueId();
        TimeArena team = arena.getTime(cor);
        if (cor == arena.getTimeJogador().get(id)) {
            player.sendMessage(ChatUtil.color("&eVoce ja esta no time " + cor.colorido() + "&e."));
            return;
        }
        if (team.getMembrosAtivos().size() >= arena.getModo().getTamanhoTime()) {
            player.sendMessage(ChatUtil.color("&cEsse time esta cheio."));
            return;
        }
        TimeArena previous = arena.getTime(arena.getTimeJogador().get(id));
        if (previous != null) {
            previous.getMembrosAtivos().remove(id);
        }
        arena.getTimeJogador().put(id, cor);
        team.getMembrosAtivos().add(id);
        player.sendMessage(ChatUtil.color("&aVoce entrou no time " + cor.colorido() + "&a."));
    }

    // ---- Custom rooms (dynamic arenas, never saved) ----

    public Arena getCustomRoomByOwner(UUID owner) {
        if (owner == null) {
            return null;
        }
        for (Arena arena : arenas.values()) {
            if (arena.isSalaCustom() && owner.equals(arena.getDonoSalaCustom())) {
                return arena;
            }
        }
        return null;
    }

    /**
     * Registers a private copy of a configured public arena, or returns null.
     */
    public Arena createCustomRoom(Player owner, Arena template) {
        if (owner == null || template == null || template.isSalaCustom() || !template.configurada()) {
            return null;
        }
        Arena existing = getCustomRoomByOwner(owner.getUniqueId());
        if (existing != null) {
            return existing;
        }
        String name = "Sala_" + owner.getName();
        for (int i = 2; getArenaByName(name) != null; i++) {
            name = "Sala_" + owner.getName() + "_" + i;
        }
        Arena room = new Arena(name);
        room.setSalaCustom(true);
        room.setInstanciaDinamica(true);
        room.setDonoSalaCustom(owner.getUniqueId());
        copyRoomTemplate(room, template);
        stateManager.resetState(room);
        arenas.put(name.toLowerCase(Locale.ROOT), room);
        return room;
    }

    /**
     * Switches an idle room to another template. Waiting players are moved into a fresh copy of
     * the new map before the old copy is unloaded.
     */
    public boolean applyTemplate(Arena room, Arena template) {
        if (room == null || template == null || !room.isSalaCustom() || template.isSalaCustom()
                || !template.configurada() || room.getEstado() != ArenaEstado.AGUARDANDO) {
            return false;
        }
        String oldWorld = room.getMundoPartidaNome();
        room.setMundoPartidaNome(null);
        copyRoomTemplate(room, template);
        stateManager.resetState(room);
        if (oldWorld != null) {
            if (!room.getJogadores().isEmpty() && arenaWorldManager.prepareWorld(room)) {
                for (UUID id : room.getJogadores()) {
                    Player member = Bukkit.getPlayer(id);
                    if (member != null) {
                        teleportSafely(member, room.getLobbyArena());
                    }
                }
            }
            worldManager.unloadTempWorld(oldWorld);
        }
        return true;
    }

    /**
     * Toggles the pause of the room's auto start.
     */
    public void toggleAutoStartPause(Arena room) {
        if (room != null) {
            room.setAutoInicioPausado(!room.isAutoInicioPausado());
        }
    }

    /**
     * Players 2-80; teams from 2 up to the template teams configured in colour order. Not while a
     * match runs.
     */
    public void setCustomRoomLimits(Arena room, int maxPlayers, int teams) {
        if (room == null || !room.isSalaCustom()
                || room.getEstado() == ArenaEstado.EM_JOGO || room.getEstado() == ArenaEstado.FINALIZANDO) {
            return;
        }
        room.setMaxJogadoresPersonalizado(Math.max(2, Math.min(80, maxPlayers)));
        room.setLimiteTimesPersonalizado(Math.max(2, Math.min(countLeadingConfiguredTeams(room), teams)));
    }

    /**
     * Restarts the room (match or lobby), bringing every member back into it.
     */
    public void restartCustomRoom(Arena room, Player requester) {
        if (room == null || !room.isSalaCustom()) {
            return;
        }
        List<UUID> members = new ArrayList<UUID>(room.getJogadores());
        members.addAll(room.getEspectadores());
        if (!stopArena(room, "") || getArenaByName(room.getNome()) != room) {
            return;
        }
        for (UUID id : members) {
            Player member = Bukkit.getPlayer(id);
            if (member != null && member.isOnline()) {
                joinArena(member, room, true);
            }
        }
        if (requester != null) {
            requester.sendMessage(ChatUtil.color("&aSala personalizada reiniciada."));
        }
    }

    /**
     * Sends everyone to the lobby, gives the match world and the room's overrides back and
     * unregisters the room.
     */
    public void closeCustomRoom(Arena room) {
        if (room == null || !room.isSalaCustom()) {
            return;
        }
        // RESETTING first, so the leaves below end no match and announce no winner.
        stateManager.forceState(room, GameState.RESETTING);
        List<UUID> members = new ArrayList<UUID>(room.getJogadores());
        members.addAll(room.getEspectadores());
        for (UUID id : members) {
            Player member = Bukkit.getPlayer(id);
            if (member != null) {
                leaveArena(member, false, id.equals(room.getDonoSalaCustom()) ? "" : "&eA sala personalizada foi encerrada.");
            }
        }
        resetArena(room);
        playerArenas.values().removeAll(Collections.singleton(room));
        arenas.remove(room.getNome().toLowerCase(Locale.ROOT));
        plugin.getGeradorHologramaManager().removeArena(room);
        shopManager.clearArenaOverrides(room);
        upgradeShop.clearArenaStates(room);
    }

    /**
     * Copies map, mode, forge speed, locations, teams and generators from the template.
     */
    private void copyRoomTemplate(Arena room, Arena template) {
        room.setTemplateBaseNome(template.getNome());
        room.setMapaNome(template.getMapaNome());
        room.setModo(template.getModo());
        room.setMultiplicadorForja(template.getMultiplicadorForja());
        room.setLobbyArena(copyOf(template.getLobbyArena()));
        room.setCentroMapa(copyOf(template.getCentroMapa()));
        room.setDeathmatchCentro(copyOf(template.getDeathmatchCentro()));
        room.setLimitePos1(copyOf(template.getLimitePos1()));
        room.setLimitePos2(copyOf(template.getLimitePos2()));
        for (TimeArena source : template.getTimes().values()) {
            TimeArena target = room.getTime(source.getCor());
            target.setSpawn(copyOf(source.getSpawn()));
            target.setCama(copyOf(source.getCama()));
            target.setGeradorTime(copyOf(source.getGeradorTime()));
            target.setLoja(copyOf(source.getLoja()));
            target.setLojaUpgrades(copyOf(source.getLojaUpgrades()));
            target.setIndicador(copyOf(source.getIndicador()));
            target.setCentroIlha(copyOf(source.getCentroIlha()));
            target.setRaioIlha(source.getRaioIlha());
        }
        room.getGeradores().clear();
        for (GeradorArena gerador : template.getGeradores()) {
            room.getGeradores().add(new GeradorArena(gerador.getTipo(), copyOf(gerador.getLocal()), gerador.getDono()));
        }
        if (room.getLimiteTimesPersonalizado() > countLeadingConfiguredTeams(room)) {
            room.setLimiteTimesPersonalizado(0);
        }
    }

    /**
     * Active colours are taken in CorTime order, so only the configured teams at the front count.
     */
    private int countLeadingConfiguredTeams(Arena arena) {
        int count = 0;
        for (CorTime cor : CorTime.values()) {
            if (!arena.getTime(cor).configurado()) {
                break;
            }
            count++;
        }
        return count;
    }

    private static Location copyOf(Location location) {
        return location == null ? null : location.clone();
    }

    // ---- Match lifecycle (driven once per second by ArenaTickTask) ----

    public void tick(ArenaGeneratorManager generators, TrapManager traps, UpgradeShop upgrades) {
        tickTask.tick(generators, traps, upgrades);
    }

    /**
     * WAITING: enough players (and auto start not paused in a custom room) starts the countdown.
     */
    public void checkAutoStart(Arena arena) {
        if (arena == null || arena.isAutoInicioPausado() || arena.getJogadores().size() < arena.minimoParaIniciar()) {
            return;
        }
        arena.setContagem(matchSetting("partida.contagem-segundos", 20));
        if (stateManager.changeState(arena, GameState.STARTING)) {
            broadcast(arena, "&eA partida comeca em &f" + arena.getContagem() + "s&e!");
        }
    }

    /**
     * STARTING: counts down, falls back to WAITING when players drop below the minimum and starts
     * the match at zero.
     */
    public void advanceCountdown(Arena arena) {
        if (arena == null) {
            return;
        }
        if (arena.isAutoInicioPausado() || arena.getJogadores().size() < arena.minimoParaIniciar()) {
            arena.setContagem(0);
            stateManager.changeState(arena, GameState.WAITING);
            broadcast(arena, "&cJogadores insuficientes. A contagem foi cancelada.");
            return;
        }
        int left = arena.getContagem() - 1;
        arena.setContagem(left);
        if (left <= 0) {
            startMatch(arena, null);
        } else if (left <= 5 || left % 10 == 0) {
            broadcast(arena, "&eA partida comeca em &f" + left + "s&e!");
        }
    }

    /**
     * Forced start (admin panel, /bw iniciar, custom room) and the end of the countdown. Players
     * keep the team picked in the selector; the others fill the emptiest teams.
     */
    public void startMatch(Arena arena, Player requester) {
        if (arena == null) {
            return;
        }
        if (arena.getEstado() != ArenaEstado.AGUARDANDO && arena.getEstado() != ArenaEstado.INICIANDO) {
            NmsPackets.sendMessage(requester, "&cEssa arena nao pode ser iniciada agora.");
            return;
        }
        if (arena.getJogadores().size() < 2) {
            NmsPackets.sendMessage(requester, "&cSao necessarios pelo menos 2 jogadores para iniciar.");
            return;
        }
        if (!arenaWorldManager.prepareWorld(arena)) {
            stateManager.changeState(arena, GameState.WAITING);
            NmsPackets.sendMessage(requester, "&cNao foi possivel preparar o mapa da partida.");
            return;
        }
        for (UUID id : new ArrayList<UUID>(arena.getJogadores())) {
            Player player = Bukkit.getPlayer(id);
            if (player == null || arena.getTimeJogador().containsKey(id)) {
                continue;
            }
            TimeArena team = teamSelector.findJoinableTeam(arena);
            if (team == null) {
                leaveArena(player, false, "&cNao ha vaga em nenhum time dessa partida.");
                continue;
            }
            arena.getTimeJogador().put(id, team.getCor());
            team.getMembrosAtivos().add(id);
        }
        arena.setContagem(0);
        arena.setTempoPartida(0);
        stateManager.forceState(arena, GameState.IN_GAME);
        // Teams nobody plays lose their bed at once and are out of the match.
        for (TimeArena team : arena.timesConfigurados()) {
            if (team.getMembrosAtivos().isEmpty()) {
                team.setCamaViva(false);
                team.setAtivoNaPartida(false);
                bedManager.removeBed(team);
            }
        }
        npcManager.syncArenaNpcs(arena);
        for (UUID id : arena.getJogadores()) {
            Player player = Bukkit.getPlayer(id);
            TimeArena team = arena.getTime(arena.getTimeJogador().get(id));
            if (player == null || team == null) {
                continue;
            }
            sessionManager.setState(player, PlayerState.IN_GAME, arena);
            playerPreparer.resetPlayer(player);
            shopManager.resetPlayerState(player);
            teleportSafely(player, getTeamSpawn(team));
            player.setGameMode(GameMode.SURVIVAL);
            giveStartingKit(player, team);
            levelManager.onMatchStart(player);
            NmsPackets.sendTitle(player, "&a&lVALENDO!", "&fProteja sua cama e destrua as outras", 5, 40, 10);
        }
        broadcast(arena, "&aA partida comecou! Boa sorte.");
        updateVisibility(arena);
        guard.logArenaState(arena, GameState.IN_GAME, "partida iniciada");
        NmsPackets.sendMessage(requester, "&aPartida iniciada na arena &f" + arena.getNome() + "&a.");
    }

    public void giveStartingKit(Player player, TimeArena team) {
        playerPreparer.giveStartingKit(player, team);
    }

    /**
     * Team spawn, or the island centre when the spawn is missing.
     */
    public Location getTeamSpawn(TimeArena team) {
        if (team == null) {
            return null;
        }
        return team.getSpawn() != null ? team.getSpawn() : team.getCentroIlha();
    }

    public int getRespawnSeconds() {
        return matchSetting("partida.respawn-segundos", 5);
    }

    public int getMaxGameSeconds() {
        return matchSetting("partida.tempo-maximo-segundos", 3600);
    }

    // ---- Play: deaths, void, beds, placed blocks, chests ----

    public void handleKill(Player victim, Player killer) {
        respawnManager.handleDeath(this, victim, killer);
    }

    public void sendDeathMessage(Arena arena, Player victim, Player killer, boolean willRespawn) {
        String text = killer != null && killer != victim
                ? getColoredName(arena, victim) + " &7foi morto por " + getColoredName(arena, killer) + "&7."
                : getColoredName(arena, victim) + " &7morreu.";
        broadcast(arena, willRespawn ? text : text + " &b&lFINAL KILL!");
    }

    /**
     * Kills the player, so the death goes through CombatListener (stats, last attacker) and then
     * handleKill. If no death event took the player into the respawn flow, it is entered directly.
     */
    public void handleVoidFall(Player player) {
        Arena arena = findPlayerArena(player);
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO || guard.isPlayerLocked(player.getUniqueId())) {
            return;
        }
        player.setFallDistance(0.0F);
        player.setHealth(0.0D);
        if (!guard.isPlayerLocked(player.getUniqueId())) {
            UUID lastAttackerId = arena.buscarUltimoAtacanteValido(player.getUniqueId(), 10000L);
            handleKill(player, lastAttackerId == null ? null : Bukkit.getPlayer(lastAttackerId));
        }
    }

    /**
     * Placed blocks leave the placed-block set. Beds: only an enemy team's standing bed may be
     * broken; it is removed here because the caller cancels the block event.
     */
    public boolean handleBlockBreak(Player player, Block block) {
        Arena arena = findPlayerArena(player);
        if (arena == null || block == null) {
            return false;
        }
        if (block.getType() != Material.BED_BLOCK) {
            arena.getBlocosColocados().remove(LocationUtil.toKey(block.getLocation()));
            return true;
        }
        CorTime cor = bedManager.findBedColor(arena, block.getLocation());
        TimeArena team = arena.getTime(cor);
        if (team == null || !team.isCamaViva()) {
            return false;
        }
        if (cor == arena.getTimeJogador().get(player.getUniqueId())) {
            NmsPackets.sendMessage(player, "&cVoce nao pode quebrar a sua propria cama!");
            return false;
        }
        team.setCamaViva(false);
        bedManager.breakBed(block);
        levelManager.addBedDestroyed(player);
        broadcast(arena, "&f&lCAMA DESTRUIDA! &7A cama do time " + cor.colorido() + " &7foi destruida por "
                + getColoredName(arena, player) + "&7!");
        for (UUID id : team.getMembrosAtivos()) {
            Player member = Bukkit.getPlayer(id);
            if (member != null) {
                NmsPackets.sendTitle(member, "&c&lCAMA DESTRUIDA!", "&fVoce nao vai mais renascer", 5, 40, 10);
            }
        }
        return true;
    }

    public void recordPlacedBlock(Player player, Block block) {
        Arena arena = findPlayerArena(player);
        if (arena != null && block != null) {
            arena.getBlocosColocados().add(LocationUtil.toKey(block.getLocation()));
        }
    }

    /**
     * A chest on a team's island opens that team's shared chest; an enemy chest only once that
     * team has nobody left alive. Chests outside every island are left to the other rules.
     */
    public boolean handleChestClick(Player player, Block block, Action action) {
        Arena arena = findPlayerArena(player);
        if (arena == null || action != Action.RIGHT_CLICK_BLOCK || block == null || block.getType() != Material.CHEST) {
            return false;
        }
        TimeArena owner = findChestTeam(arena, block.getLocation());
        if (owner == null) {
            return false;
        }
        if (owner.getCor() != arena.getTimeJogador().get(player.getUniqueId()) && hasAlivePlayers(arena, owner)) {
            NmsPackets.sendMessage(player, "&cVoce so pode abrir esse bau depois que o time " + owner.getCor().colorido() + " &cfor eliminado.");
            return true;
        }
        player.openInventory(owner.getBauTime());
        return true;
    }

    /**
     * The ender chest opens the player's own one (emptied at match start, restored on leave).
     */
    public boolean handleEnderChestClick(Player player, Block block, Action action) {
        if (action != Action.RIGHT_CLICK_BLOCK || block == null || block.getType() != Material.ENDER_CHEST) {
            return false;
        }
        player.openInventory(player.getEnderChest());
        return true;
    }

    /**
     * Configured team whose island (centre and radius) holds the location.
     */
    private TimeArena findChestTeam(Arena arena, Location location) {
        for (TimeArena team : arena.timesConfigurados()) {
            Location centre = team.getCentroIlha();
            if (centre != null && centre.getWorld() != null && location.getWorld() != null
                    && centre.getWorld().getName().equalsIgnoreCase(location.getWorld().getName())
                    && centre.distanceSquared(location) <= (double) team.getRaioIlha() * team.getRaioIlha()) {
                return team;
            }
        }
        return null;
    }

    // ---- Teams ----

    public boolean hasAlivePlayers(Arena arena, TimeArena team) {
        return bedManager.hasAlivePlayers(arena, team);
    }

    public boolean isTeamAlive(Arena arena, TimeArena team) {
        return hasAlivePlayers(arena, team);
    }

    /**
     * Eliminates empty teams without a bed and ends the match when at most one team still has
     * players (waiting respawns count as alive).
     */
    public void checkTeamsAlive(Arena arena) {
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO) {
            return;
        }
        List<TimeArena> alive = new ArrayList<TimeArena>();
        for (TimeArena team : arena.timesConfigurados()) {
            if (bedManager.eliminateTeam(arena, team)) {
                broadcast(arena, "&c&lTIME ELIMINADO! &7O time " + team.getCor().colorido() + " &7foi eliminado.");
            }
            if (team.isAtivoNaPartida() && hasAlivePlayers(arena, team)) {
                alive.add(team);
            }
        }
        if (alive.size() <= 1) {
            endMatch(arena, alive.isEmpty() ? null : alive.get(0));
        }
    }

    /**
     * Active teams with at least one field set.
     */
    public int countStartedTeams(Arena arena) {
        int count = 0;
        for (TimeArena team : arena.timesDoModo()) {
            if (team.iniciado()) {
                count++;
            }
        }
        return count;
    }

    // ---- End, reset, stop ----

    /**
     * A null winner (time limit) ends the match without one. ArenaTickTask counts the ending
     * seconds down and then calls resetArena.
     */
    public void endMatch(Arena arena, TimeArena winner) {
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO || !guard.beginFinalize(arena)) {
            return;
        }
        try {
            stateManager.changeState(arena, GameState.ENDING);
            arena.setTempoEncerramento(matchSetting("partida.encerramento-segundos", 10));
            String result = winner == null
                    ? "&eA partida terminou sem vencedor."
                    : "&6&lVITORIA! &fO time " + winner.getCor().colorido() + " &fvenceu a partida!";
            broadcast(arena, result);
            broadcast(arena, "&7Voltando ao lobby em &f" + arena.getTempoEncerramento() + "s&7.");
            for (Map.Entry<UUID, CorTime> entry : arena.getTimeJogador().entrySet()) {
                Player player = Bukkit.getPlayer(entry.getKey());
                if (player == null) {
                    continue;
                }
                if (winner != null && winner.getCor() == entry.getValue()) {
                    levelManager.addVictory(player);
                    NmsPackets.sendTitle(player, "&6&lVITORIA!", "&fSeu time venceu a partida", 10, 60, 20);
                } else {
                    levelManager.addDefeat(player);
                    NmsPackets.sendTitle(player, "&c&lFIM DE JOGO", winner == null ? "&fTempo esgotado" : "&fSeu time perdeu", 10, 60, 20);
                }
            }
            guard.logWin(arena, "vencedor: " + (winner == null ? "nenhum" : winner.getCor().name()));
        } finally {
            guard.endFinalize(arena);
        }
    }

    /**
     * Sends everyone to the lobby, gives the match world back and clears the match. The caller
     * sets the state afterwards (resetarPartidaCompleta already picks WAITING or EDITING).
     */
    public void resetArena(Arena arena) {
        if (arena == null || !guard.beginReset(arena)) {
            return;
        }
        try {
            taskRegistry.cancelArena(arena);
            AbilityListener abilityListener = plugin.getPlayerListener();
            if (abilityListener != null) {
                abilityListener.clearArena(arena);
            }
            Set<UUID> members = new LinkedHashSet<UUID>(arena.getJogadores());
            members.addAll(arena.getEspectadores());
            for (UUID id : members) {
                Player player = Bukkit.getPlayer(id);
                if (player != null) {
                    leaveArena(player, false, "&aPartida encerrada. Voce voltou ao lobby.");
                }
            }
            plugin.getGeneratorManager().resetGenerators(arena);
            arenaWorldManager.restoreWorld(arena);
            arena.resetarPartidaCompleta();
        } finally {
            guard.endReset(arena);
        }
    }

    /**
     * /bw parar and the admin panel: ends without a winner, everyone goes to the lobby with the
     * reason, then the arena resets. False while it is already finalizing/resetting or edited.
     */
    public boolean stopArena(Arena arena, String reason) {
        if (arena == null || guard.isArenaLocked(arena) || arena.getEstado() == ArenaEstado.EDITANDO) {
            return false;
        }
        // RESETTING first, so the leaves below end no match and announce no winner.
        stateManager.forceState(arena, GameState.RESETTING);
        Set<UUID> members = new LinkedHashSet<UUID>(arena.getJogadores());
        members.addAll(arena.getEspectadores());
        for (UUID id : members) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                leaveArena(player, false, reason);
            }
        }
        resetArena(arena);
        return true;
    }

    /**
     * onDisable: drops the match state, tasks, player index and edit sessions (inventories of
     * editors restored) but keeps the arena definitions, which saveArenas writes afterwards.
     */
    public void clearAll() {
        taskRegistry.cancelAll();
        for (UUID id : new ArrayList<UUID>(editSessions.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                endEditSession(player);
            }
        }
        editSessions.clear();
        for (Arena arena : arenas.values()) {
            if (arena.getEstado() != ArenaEstado.EDITANDO) {
                arena.resetarPartidaCompleta();
            }
        }
        playerArenas.clear();
    }

    /**
     * Coloured message to every player and spectator of the arena.
     */
    public void broadcast(Arena arena, String message) {
        if (arena == null) {
            return;
        }
        Set<UUID> targets = new LinkedHashSet<UUID>(arena.getJogadores());
        targets.addAll(arena.getEspectadores());
        for (UUID id : targets) {
            NmsPackets.sendMessage(Bukkit.getPlayer(id), message);
        }
    }

    /**
     * Match durations in seconds from config.yml, at least 1.
     */
    private int matchSetting(String path, int fallback) {
        return config.getConfig() == null ? fallback : Math.max(1, config.getConfig().getInt(path, fallback));
    }
}
