/*
 * Plugin entry point that creates the managers, links them and drives their lifecycle. onEnable
 * builds the objects and loads all settings through recarregarTudo(false). It then binds commands
 * and listeners and starts three repeating tasks: the game tick each second, visual updates and
 * auto-save. onDisable pulls every online player out, tears down holograms, tasks and monitoring,
 * restores arena worlds and saves. recarregarTudo, also reachable without arguments, re-reads
 * configuration, pushes it into the same manager fields and re-prepares managed worlds and NPCs.
 */
package br.quatalix.core;

import br.quatalix.abilities.AbilityListener;
import br.quatalix.abilities.BlockRulesListener;
import br.quatalix.abilities.ChatListener;
import br.quatalix.abilities.CombatListener;
import br.quatalix.abilities.InventoryListener;
import br.quatalix.abilities.RestrictionListener;
import br.quatalix.abilities.WorldEnvironmentListener;
import br.quatalix.command.ReportCommand;
import br.quatalix.command.SpectateCommand;
import br.quatalix.arena.AdminMenuListener;
import br.quatalix.arena.ArenaBuildChecker;
import br.quatalix.arena.ArenaDelegate;
import br.quatalix.arena.ArenaGeneratorManager;
import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.ArenaMenu;
import br.quatalix.arena.ArenaStateManager;
import br.quatalix.arena.ArenaTickTask;
import br.quatalix.arena.ArenaWorldManager;
import br.quatalix.arena.BedManager;
import br.quatalix.arena.CustomRoomMenu;
import br.quatalix.arena.DualHandler;
import br.quatalix.arena.GameTicker;
import br.quatalix.arena.GeneratorHologramManager;
import br.quatalix.arena.KnockbackHandler;
import br.quatalix.arena.LevelManager;
import br.quatalix.arena.PartyManager;
import br.quatalix.arena.PlayerPreparer;
import br.quatalix.arena.PlayerSessionManager;
import br.quatalix.arena.RankingHologram;
import br.quatalix.arena.RespawnManager;
import br.quatalix.arena.ScoreboardManager;
import br.quatalix.arena.ShopManager;
import br.quatalix.arena.StaffModerationManager;
import br.quatalix.arena.TabListManager;
import br.quatalix.arena.TeamSelector;
import br.quatalix.arena.TrapManager;
import br.quatalix.arena.UpgradeShop;
import br.quatalix.arena.VisibilityManager;
import br.quatalix.arena.WorldManager;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.notify.ArenaGuard;
import br.quatalix.notify.ArenaTaskRegistry;
import br.quatalix.notify.InventoryStore;
import br.quatalix.notify.StaffLogWebhook;
import br.quatalix.tracking.MenuListener;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Builds and wires every manager.
 */
public class RNBWPlugin extends JavaPlugin {
    /**
     * Manager instances created in onEnable and used by the reload, shutdown and scheduled tasks.
     * Each stays null until onEnable reaches its construction line.
     */
    private PluginConfigManager configLoader;
    private TeamSelector teamSelector;
    private ArenaManager arenaManager;
    private ArenaGeneratorManager generatorManager;
    private GeneratorHologramManager generatorHologramManager;
    private WorldManager worldManager;
    private ArenaWorldManager arenaWorldManager;
    private PlayerSessionManager playerSessionManager;
    private ArenaStateManager arenaStateManager;
    private ArenaGuard arenaGuard;
    private ArenaTaskRegistry taskManager;
    private InventoryStore inventorySnapshotSystem;
    private ArenaTickTask arenaTickTask;
    private BedManager bedManager;
    private RespawnManager respawnManager;
    private PlayerPreparer playerPreparer;
    private ArenaBuildChecker arenaBuildChecker;
    private ScoreboardManager scoreboardManager;
    private ArenaDelegate arenaDelegate;
    private LevelManager levelManager;
    private KnockbackHandler knockbackHandler;
    private ArenaMenu arenaMenu;
    private RankingHologram rankingHologram;
    private DualHandler dualHandler;
    private PartyManager partyManager;
    private CustomRoomMenu customRoomMenu;
    private ShopManager shopManager;
    private UpgradeShop upgradeManager;
    private TrapManager trapManager;
    private TabListManager tabListManager;
    private VisibilityManager visibilityManager;
    private GameTicker visualUpdater;
    private AdminMenuListener adminMenuListener;
    private BedwarsCommand bedwarsCommand;
    /**
     * Fully qualified because its type shares the simple name ScoreboardManager with the arena
     * package's type used by scoreboardManager.
     */
    private br.quatalix.tracking.ScoreboardManager npcManager;
    private StaffModerationManager staffModerationManager;
    private StaffLogWebhook staffLogService;
    private SpectateCommand goCommand;
    private ReportCommand reportCommand;
    private AbilityListener playerListener;

    /**
     * Construction order matters. Each constructor or setter takes objects created before it. For
     * example, shopManager must exist before setShopManager, the arenaManager setters and
     * CustomRoomMenu.
     */
    @Override
    public void onEnable() {
        // Configuration is loaded before anything else because the ArenaGuard constructor below
        // reads plugin.debug from it.
        this.configLoader = new PluginConfigManager(this);
        this.configLoader.loadAll();
        this.worldManager = new WorldManager(this);
        this.worldManager.ensureFolders();
        this.arenaWorldManager = new ArenaWorldManager(this, worldManager);
        // Debug falls back to false when the config object is null.
        this.arenaGuard = new ArenaGuard(this, this.configLoader.getConfig() != null && this.configLoader.getConfig().getBoolean("plugin.debug", false));
        this.taskManager = new ArenaTaskRegistry();
        this.inventorySnapshotSystem = new InventoryStore();
        this.staffLogService = new StaffLogWebhook(this);
        this.playerSessionManager = new PlayerSessionManager(arenaGuard);
        this.arenaStateManager = new ArenaStateManager();
        this.playerPreparer = new PlayerPreparer(this.configLoader);
        this.teamSelector = new TeamSelector();
        this.arenaManager = new ArenaManager(this, this.configLoader, this.teamSelector, this.worldManager, this.arenaWorldManager);
        this.arenaBuildChecker = new ArenaBuildChecker();
        this.levelManager = new LevelManager(this.configLoader);
        this.knockbackHandler = new KnockbackHandler(this);
        this.scoreboardManager = new ScoreboardManager(this, this.arenaManager, this.levelManager);
        this.generatorManager = new ArenaGeneratorManager();
        this.generatorHologramManager = new GeneratorHologramManager(this, arenaManager, generatorManager);
        this.arenaMenu = new ArenaMenu(arenaManager);
        this.shopManager = new ShopManager(this, this.configLoader);
        this.playerPreparer.setShopManager(this.shopManager);
        this.upgradeManager = new UpgradeShop();
        this.upgradeManager.setPlugin(this);
        this.trapManager = new TrapManager();
        this.tabListManager = new TabListManager(this, arenaManager, levelManager);
        this.visibilityManager = new VisibilityManager(arenaManager);
        this.rankingHologram = new RankingHologram(this, this.configLoader, this.levelManager);
        this.arenaDelegate = new ArenaDelegate(this.scoreboardManager);
        this.dualHandler = new DualHandler(this.generatorHologramManager, this.rankingHologram);
        this.arenaManager.setShopManager(this.shopManager);
        this.partyManager = new PartyManager(this, arenaManager);
        this.customRoomMenu = new CustomRoomMenu(this, arenaManager, this.shopManager, this.upgradeManager, this.partyManager);
        this.bedManager = new BedManager(this, this.playerSessionManager);
        this.respawnManager = new RespawnManager(this, this.playerSessionManager, this.arenaGuard, this.taskManager);
        this.arenaTickTask = new ArenaTickTask(this.arenaManager, this.arenaStateManager, this.respawnManager);
        this.bedwarsCommand = new BedwarsCommand(this, this.arenaManager);
        this.npcManager = new br.quatalix.tracking.ScoreboardManager(this, this.configLoader, arenaManager, arenaMenu, this.shopManager, this.upgradeManager);
        this.staffModerationManager = new StaffModerationManager(this, this.arenaManager);
        this.goCommand = new SpectateCommand(this.staffModerationManager);
        this.reportCommand = new ReportCommand(this.staffModerationManager);
        this.visualUpdater = new GameTicker(this.arenaDelegate, this.tabListManager, this.visibilityManager, this.dualHandler);
        this.adminMenuListener = new AdminMenuListener(this, this.arenaManager, this.generatorManager, this.worldManager, this.npcManager, this.shopManager, this.upgradeManager);
        this.bedwarsCommand.setNpcManager(this.npcManager);
        this.bedwarsCommand.setArenaMenu(this.arenaMenu);
        this.bedwarsCommand.setGeneratorManager(this.generatorManager);
        this.bedwarsCommand.setWorldManager(this.worldManager);
        this.bedwarsCommand.setAdminMenuListener(this.adminMenuListener);
        this.bedwarsCommand.setLevelManager(this.levelManager);
        this.bedwarsCommand.setRankingHologram(this.rankingHologram);
        this.bedwarsCommand.setPartyManager(this.partyManager);
        this.bedwarsCommand.setCustomRoomMenu(this.customRoomMenu);
        this.bedwarsCommand.setStaffModerationManager(this.staffModerationManager);
        this.staffLogService.loadConfig(this.configLoader.getConfig());
        this.arenaManager.setNpcManager(this.npcManager);
        this.arenaManager.setLevelManager(this.levelManager);
        this.arenaManager.setPartyManager(this.partyManager);
        this.arenaManager.setUpgradeShop(this.upgradeManager);
        this.arenaManager.setSessionManager(this.playerSessionManager);
        this.arenaManager.setStateManager(this.arenaStateManager);
        this.arenaManager.setGuard(this.arenaGuard);
        this.arenaManager.setTaskRegistry(this.taskManager);
        this.arenaManager.setInventoryStore(this.inventorySnapshotSystem);
        this.arenaManager.setTickTask(this.arenaTickTask);
        this.arenaManager.setBedManager(this.bedManager);
        this.arenaManager.setRespawnManager(this.respawnManager);
        this.arenaManager.setPlayerPreparer(this.playerPreparer);
        this.arenaManager.setGameTicker(visualUpdater);
        // Runs the full load without saving first, since nothing has been loaded yet to save.
        // playerListener is still null here, so its loadSettings step is skipped and applied later
        // through its constructor path or the next reload.
        recarregarTudo(false);

        // "bw" is used without a null check, so it must be declared in plugin.yml. Otherwise
        // getCommand returns null and enabling fails here.
        getCommand("bw").setExecutor(bedwarsCommand);
        getCommand("bw").setTabCompleter(bedwarsCommand);
        // The other command names are bound only when plugin.yml declares them, and most route to
        // the same BedwarsCommand executor.
        if (getCommand("l") != null) {
            getCommand("l").setExecutor(bedwarsCommand);
        }
        if (getCommand("party") != null) {
            getCommand("party").setExecutor(bedwarsCommand);
            getCommand("party").setTabCompleter(bedwarsCommand);
        }
        if (getCommand("sala") != null) {
            getCommand("sala").setExecutor(bedwarsCommand);
            getCommand("sala").setTabCompleter(bedwarsCommand);
        }
        if (getCommand("menu") != null) {
            getCommand("menu").setExecutor(bedwarsCommand);
        }
        if (getCommand("stats") != null) {
            getCommand("stats").setExecutor(bedwarsCommand);
            getCommand("stats").setTabCompleter(bedwarsCommand);
        }
        if (getCommand("gm") != null) {
            getCommand("gm").setExecutor(bedwarsCommand);
            getCommand("gm").setTabCompleter(bedwarsCommand);
        }
        if (getCommand("go") != null) {
            getCommand("go").setExecutor(this.goCommand);
            getCommand("go").setTabCompleter(this.goCommand);
        }
        if (getCommand("reportar") != null) {
            getCommand("reportar").setExecutor(this.reportCommand);
            getCommand("reportar").setTabCompleter(this.reportCommand);
        }

        // Kept in a field because onDisable calls resetState and recarregarTudo calls loadSettings
        // on it.
        this.playerListener = new AbilityListener(this, arenaManager, bedwarsCommand, shopManager, upgradeManager, trapManager);
        Bukkit.getPluginManager().registerEvents(playerListener, this);
        Bukkit.getPluginManager().registerEvents(new BlockRulesListener(this, arenaManager, arenaBuildChecker), this);
        Bukkit.getPluginManager().registerEvents(new WorldEnvironmentListener(this, arenaManager, generatorHologramManager, npcManager), this);
        Bukkit.getPluginManager().registerEvents(new CombatListener(arenaManager, teamSelector, upgradeManager, shopManager, levelManager, knockbackHandler), this);
        Bukkit.getPluginManager().registerEvents(new InventoryListener(bedwarsCommand, arenaManager, arenaMenu, shopManager, upgradeManager, adminMenuListener, customRoomMenu, staffModerationManager), this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this, npcManager), this);
        Bukkit.getPluginManager().registerEvents(adminMenuListener, this);
        Bukkit.getPluginManager().registerEvents(new ChatListener(partyManager), this);
        Bukkit.getPluginManager().registerEvents(new RestrictionListener(staffModerationManager), this);

        // Main-thread timer with a 20-tick delay and a 20-tick period, so it runs about once a
        // second. It ticks arenas with generators, traps and upgrades, then purges offline
        // sessions, ranking holograms and NPCs.
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                arenaManager.tick(generatorManager, trapManager, upgradeManager);
                playerSessionManager.purgeOffline();
                if (dualHandler != null) {
                    dualHandler.tickRankingHolograms();
                }
                npcManager.tick();
            }
        }, 20L, 20L);

        // Period for visual updates. The config value is clamped to at least 20 ticks, so 5
        // becomes 20 and 40 stays 40. A missing config gives 20.
        long visualTicks = Math.max(20L, configLoader != null && configLoader.getConfig() != null ? configLoader.getConfig().getLong("visual.update-ticks", 20L) : 20L);
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                if (visualUpdater != null) {
                    visualUpdater.tick();
                }
            }
        }, visualTicks, visualTicks);

        // Auto-save period is read in seconds, clamped to at least 10, then converted to ticks.
        // The default 30 gives 600 ticks, and a configured 5 becomes 10, or 200 ticks.
        long autoSaveTicks = Math.max(10L, configLoader != null && configLoader.getConfig() != null ? configLoader.getConfig().getLong("persistencia.auto-save-segundos", 30L) : 30L) * 20L;
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                // Arenas are saved only while arenaManager reports it is running. Stats, NPCs and
                // config are saved every time.
                if (arenaManager != null && arenaManager.isRunning()) {
                    arenaManager.saveArenas();
                }
                if (levelManager != null) {
                    levelManager.saveStats();
                }
                if (npcManager != null) {
                    npcManager.save();
                }
                if (configLoader != null) {
                    configLoader.saveAll();
                }
            }
        }, autoSaveTicks, autoSaveTicks);

        // Only worlds that isManagedWorld accepts are prepared. recarregarTudo repeats this loop
        // after reloading.
        for (World world : Bukkit.getWorlds()) {
            if (!arenaManager.isManagedWorld(world)) {
                continue;
            }
            worldManager.prepareWorld(world);
        }
        // Arena entities are cleared after the worlds are prepared.
        arenaManager.clearArenaEntities();
        getLogger().info("BEDWARS habilitado com sucesso.");
    }

    @Override
    public void onDisable() {
        // Cleanup runs per player while the managers still exist, since leaving an arena and
        // resetting the tab depend on them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (staffModerationManager != null) {
                staffModerationManager.stopMonitoring(player, false, null);
            }
            arenaManager.leaveArena(player, false, "");
            if (tabListManager != null) {
                tabListManager.resetPlayer(player);
            }
            // Drops the metadata entries this plugin set under these keys on each player.
            player.removeMetadata("rntags.external.tab", this);
            player.removeMetadata("rntags.external.nametag", this);
            player.removeMetadata("rntags.external.scoreboard", this);
        }
        if (generatorHologramManager != null) {
            generatorHologramManager.removeAll();
        }
        if (dualHandler != null) {
            dualHandler.removeAll();
        }
        if (taskManager != null) {
            taskManager.cancelAll();
        }
        if (playerListener != null) {
            playerListener.resetState();
        }
        if (visualUpdater != null) {
            visualUpdater.shutdown();
        }
        if (partyManager != null) {
            partyManager.clear();
        }
        if (staffModerationManager != null) {
            staffModerationManager.stopAllMonitoring();
        }
        // Worlds are restored before clearAll because restoreAll needs the arena list that
        // clearAll empties.
        if (arenaWorldManager != null && arenaManager != null) {
            arenaWorldManager.restoreAll(arenaManager.getArenaList());
        }
        if (arenaManager != null) {
            arenaManager.clearAll();
        }
        if (npcManager != null) {
            // shutdown runs before save, so the save sees the final NPC state.
            npcManager.shutdown();
            npcManager.save();
        }
        // This final save is not gated on isRunning, unlike the auto-save and reload paths.
        arenaManager.saveArenas();
        if (levelManager != null) {
            levelManager.saveStats();
        }
        if (configLoader != null) {
            configLoader.saveAll();
        }
        getLogger().info("BEDWARS desabilitado.");
    }

    /**
     * Reload entry point that saves current state before re-reading files.
     */
    public void recarregarTudo() {
        recarregarTudo(true);
    }

    /**
     * Reloads all settings into the existing managers without recreating them. Files are read
     * first, then each manager takes its section, then NPCs, arenas, worlds and online players are
     * brought back in line.
     */
    public void recarregarTudo(boolean saveFirst) {
        if (saveFirst) {
            saveBeforeReload();
        }
        // Files must be read before any manager below pulls its section from configLoader.
        configLoader.loadAll();
        if (arenaGuard != null && configLoader.getConfig() != null) {
            arenaGuard.setDebug(configLoader.getConfig().getBoolean("plugin.debug", false));
        }
        worldManager.ensureFolders();
        // Arenas are loaded before the NPC and hologram loop below iterates getArenaList.
        arenaManager.loadArenas();
        generatorManager.loadConfig(configLoader.getConfig());
        shopManager.reload(configLoader.getShop());
        upgradeManager.load(configLoader.getUpgrades());
        levelManager.loadConfig();
        knockbackHandler.loadConfig(configLoader.getKb());
        trapManager.loadConfig(configLoader.getConfig());
        if (scoreboardManager != null) {
            scoreboardManager.loadSettings();
        }
        if (tabListManager != null) {
            tabListManager.reloadConfig();
        }
        if (staffLogService != null) {
            staffLogService.loadConfig(configLoader.getConfig());
        }
        // DualHandler was built with generatorHologramManager and rankingHologram, so reloadAll
        // replaces the two separate reloads below.
        if (dualHandler != null) {
            dualHandler.reloadAll();
        } else {
            generatorHologramManager.reload();
            rankingHologram.reload();
        }
        if (staffModerationManager != null) {
            staffModerationManager.reload();
        }
        // NPCs are refreshed before each qualifying arena is loaded into npcManager.
        npcManager.refresh();
        arenaManager.refreshPlayerStates();
        for (Arena arena : arenaManager.getArenaList()) {
            // Arenas without a match world name, or still being edited, are not loaded into
            // npcManager and keep their generator holograms.
            if (arena.getMundoPartidaNome() == null || arena.getMundoPartidaNome().trim().isEmpty() || arena.getEstado() == ArenaEstado.EDITANDO) {
                continue;
            }
            // For each qualifying arena, npcManager loads it and the arena's generator holograms
            // are removed.
            npcManager.loadArena(arena);
            if (generatorHologramManager != null) {
                generatorHologramManager.removeArena(arena);
            }
        }
        if (playerListener != null) {
            playerListener.loadSettings();
        }
        for (World world : Bukkit.getWorlds()) {
            if (!arenaManager.isManagedWorld(world)) {
                continue;
            }
            worldManager.prepareWorld(world);
        }
        arenaManager.clearArenaEntities();
        // NPCs start only after arenas are loaded and arena entities are cleared, then each online
        // player is loaded into npcManager.
        npcManager.start();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }
            npcManager.loadPlayer(player);
            // Queue items go only to players in the lobby, and only when lobby items are enabled.
            if (arenaManager.isInLobby(player) && playerPreparer != null && playerPreparer.isLobbyItemsEnabled()) {
                playerPreparer.giveQueueItems(player);
            }
        }
        // One immediate visual tick so reloaded settings show without waiting for the visual
        // timer.
        if (visualUpdater != null) {
            visualUpdater.tick();
        }
    }

    /**
     * Nothing is written by a manager that was never created. Arenas are skipped with a warning
     * while persistence is not yet running.
     */
    private void saveBeforeReload() {
        if (arenaManager != null) {
            if (arenaManager.isRunning()) {
                arenaManager.saveArenas();
            } else {
                getLogger().warning("Pulando salvarArenas durante reload: persistencia ainda nao inicializada.");
            }
        }
        if (npcManager != null) {
            npcManager.save();
        }
        if (levelManager != null) {
            levelManager.saveStats();
        }
        if (configLoader != null) {
            configLoader.saveAll();
        }
    }

    /**
     * Runs the visual updater's light tick at once, outside the timer. It does nothing before
     * onEnable has created the updater.
     */
    public void atualizarVisuaisAgora() {
        if (visualUpdater != null) {
            visualUpdater.tickLight();
        }
    }

    /**
     * The getters return the fields built in onEnable, some under different names
     * (getGameStateService returns arenaGuard). Each returns null before its manager is
     * constructed.
     */
    public PluginConfigManager getConfigLoader() {
        return configLoader;
    }

    public BedwarsCommand getCommandManager() {
        return bedwarsCommand;
    }

    public LevelManager getProgressaoManager() {
        return levelManager;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public UpgradeShop getUpgradeManager() {
        return upgradeManager;
    }

    public GeneratorHologramManager getGeradorHologramaManager() {
        return generatorHologramManager;
    }

    public ArenaGeneratorManager getGeneratorManager() {
        return generatorManager;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public ArenaTaskRegistry getTaskManager() {
        return taskManager;
    }

    public ArenaGuard getGameStateService() {
        return arenaGuard;
    }

    public InventoryStore getInventorySnapshotSystem() {
        return inventorySnapshotSystem;
    }

    public StaffLogWebhook getStaffLogService() {
        return staffLogService;
    }

    /**
     * Null until onEnable has bound commands, since the listener is created after recarregarTudo.
     */
    public AbilityListener getPlayerListener() {
        return playerListener;
    }
}
