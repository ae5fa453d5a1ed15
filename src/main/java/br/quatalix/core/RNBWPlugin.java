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
 * Builds and wires every manager. Field names do not match their types, so go by the types.
 */
public class RNBWPlugin extends JavaPlugin {
    private PluginConfigManager configLoader;
    private TeamSelector sessionManager;
    private ArenaManager arenaManager;
    private ArenaGeneratorManager generatorManager;
    private GeneratorHologramManager hologramManager;
    private WorldManager worldManager;
    private ArenaWorldManager arenaPersistence;
    private PlayerSessionManager particleManager;
    private ArenaStateManager arenaRegistry;
    private ArenaGuard gameStateService;
    private ArenaTaskRegistry taskManager;
    private InventoryStore inventorySnapshotSystem;
    private ArenaTickTask arenaEventManager;
    private BedManager bedManager;
    private RespawnManager teamEffectManager;
    private PlayerPreparer tagManager;
    private ArenaBuildChecker kitManager;
    private ScoreboardManager arenaCleanupManager;
    private ArenaDelegate arenaJoinManager;
    private LevelManager progressionManager;
    private KnockbackHandler menuManager;
    private ArenaMenu statsTracker;
    private RankingHologram generatorSpawner;
    private DualHandler teamSpawnManager;
    private PartyManager scoreboardManager;
    private CustomRoomMenu shopManager;
    private ShopManager configReloader;
    private UpgradeShop upgradeManager;
    private TrapManager trapManager;
    private TabListManager respawnManager;
    private VisibilityManager arenaBoardManager;
    private GameTicker visualUpdater;
    private AdminMenuListener arenaTeamManager;
    private BedwarsCommand commandManager;
    private br.quatalix.tracking.ScoreboardManager matchManager;
    private StaffModerationManager bungeeManager;
    private StaffLogWebhook staffLogService;
    private SpectateCommand goCommand;
    private ReportCommand reportCommand;
    private AbilityListener playerListener;

    /**
     * Construction order matters. Each constructor or setter takes objects created before it. For
     * example, configReloader must exist before setShopManager, the arenaManager setters and
     * CustomRoomMenu.
     */
    @Override
    public void onEnable() {
        this.configLoader = new PluginConfigManager(this);
        this.configLoader.ensureFolders();
        this.worldManager = new WorldManager(this);
        this.worldManager.ensureFolders();
        this.arenaPersistence = new ArenaWorldManager(this, worldManager);
        // The debug flag is read here, and recarregarTudo reapplies it from config on every
        // reload.
        this.gameStateService = new ArenaGuard(this, this.configLoader.getConfig() != null && this.configLoader.getConfig().getBoolean("plugin.debug", false));
        this.taskManager = new ArenaTaskRegistry();
        this.inventorySnapshotSystem = new InventoryStore();
        this.staffLogService = new StaffLogWebhook(this);
        this.particleManager = new PlayerSessionManager(gameStateService);
        this.arenaRegistry = new ArenaStateManager();
        this.tagManager = new PlayerPreparer(this.configLoader);
        this.sessionManager = new TeamSelector();
        this.arenaManager = new ArenaManager(this, this.configLoader, this.sessionManager, this.worldManager, this.arenaPersistence);
        this.kitManager = new ArenaBuildChecker();
        this.progressionManager = new LevelManager(this.configLoader);
        this.menuManager = new KnockbackHandler(this);
        this.arenaCleanupManager = new ScoreboardManager(this, this.arenaManager, this.progressionManager);
        this.generatorManager = new ArenaGeneratorManager();
        this.hologramManager = new GeneratorHologramManager(this, arenaManager, generatorManager);
        this.statsTracker = new ArenaMenu(arenaManager);
        this.configReloader = new ShopManager(this, this.configLoader);
        this.tagManager.setShopManager(this.configReloader);
        this.upgradeManager = new UpgradeShop();
        this.upgradeManager.setPlugin(this);
        this.trapManager = new TrapManager();
        this.respawnManager = new TabListManager(this, arenaManager, progressionManager);
        this.arenaBoardManager = new VisibilityManager(arenaManager);
        this.generatorSpawner = new RankingHologram(this, this.configLoader, this.progressionManager);
        this.arenaJoinManager = new ArenaDelegate(this.arenaCleanupManager);
        this.teamSpawnManager = new DualHandler(this.hologramManager, this.generatorSpawner);
        this.arenaManager.setShopManager(this.configReloader);
        this.scoreboardManager = new PartyManager(this, arenaManager);
        this.shopManager = new CustomRoomMenu(this, arenaManager, this.configReloader, this.upgradeManager, this.scoreboardManager);
        this.bedManager = new BedManager(this, this.particleManager);
        this.teamEffectManager = new RespawnManager(this, this.particleManager, this.gameStateService, this.taskManager);
        this.arenaEventManager = new ArenaTickTask(this.arenaManager, this.arenaRegistry, this.teamEffectManager);
        this.commandManager = new BedwarsCommand(this, this.arenaManager);
        this.matchManager = new br.quatalix.tracking.ScoreboardManager(this, this.configLoader, arenaManager, statsTracker, this.configReloader, this.upgradeManager);
        this.bungeeManager = new StaffModerationManager(this, this.arenaManager);
        this.goCommand = new SpectateCommand(this.bungeeManager);
        this.reportCommand = new ReportCommand(this.bungeeManager);
        this.visualUpdater = new GameTicker(this.arenaJoinManager, this.respawnManager, this.arenaBoardManager, this.teamSpawnManager);
        this.arenaTeamManager = new AdminMenuListener(this, this.arenaManager, this.generatorManager, this.worldManager, this.matchManager, this.configReloader, this.upgradeManager);
        this.commandManager.setNpcManager(this.matchManager);
        this.commandManager.setQueueManager(this.statsTracker);
        this.commandManager.setForgeManager(this.generatorManager);
        this.commandManager.setMapManager(this.worldManager);
        this.commandManager.setAdminPanel(this.arenaTeamManager);
        this.commandManager.setProfileManager(this.progressionManager);
        this.commandManager.setHologramManager(this.generatorSpawner);
        this.commandManager.setPartyManager(this.scoreboardManager);
        this.commandManager.setCustomRoomManager(this.shopManager);
        this.commandManager.setStaffManager(this.bungeeManager);
        this.staffLogService.loadConfig(this.configLoader.getConfig());
        this.arenaManager.setNpcManager(this.matchManager);
        this.arenaManager.setLevelManager(this.progressionManager);
        this.arenaManager.setPartyManager(this.scoreboardManager);
        this.arenaManager.setUpgradeShop(this.upgradeManager);
        this.arenaManager.setSessionManager(this.particleManager);
        this.arenaManager.setStateManager(this.arenaRegistry);
        this.arenaManager.setGuard(this.gameStateService);
        this.arenaManager.setTaskRegistry(this.taskManager);
        this.arenaManager.setInventoryStore(this.inventorySnapshotSystem);
        this.arenaManager.setTickTask(this.arenaEventManager);
        this.arenaManager.setBedManager(this.bedManager);
        this.arenaManager.setRespawnManager(this.teamEffectManager);
        this.arenaManager.setPlayerPreparer(this.tagManager);
        this.arenaManager.setGameTicker(visualUpdater);
        // This first load runs after all setters because it calls into nearly every manager.
        // Passing false skips saveBeforeReload, so nothing is written before it has been loaded.
        // playerListener is still null here, so its loadSettings step is skipped during this call.
        recarregarTudo(false);

        // "bw" has no null check. getCommand returns null for a command not declared in
        // plugin.yml, so "bw" must be declared there. The other commands are optional.
        getCommand("bw").setExecutor(commandManager);
        getCommand("bw").setTabCompleter(commandManager);
        if (getCommand("l") != null) {
            getCommand("l").setExecutor(commandManager);
        }
        if (getCommand("party") != null) {
            getCommand("party").setExecutor(commandManager);
            getCommand("party").setTabCompleter(commandManager);
        }
        if (getCommand("sala") != null) {
            getCommand("sala").setExecutor(commandManager);
            getCommand("sala").setTabCompleter(commandManager);
        }
        if (getCommand("menu") != null) {
            getCommand("menu").setExecutor(commandManager);
        }
        if (getCommand("stats") != null) {
            getCommand("stats").setExecutor(commandManager);
            getCommand("stats").setTabCompleter(commandManager);
        }
        if (getCommand("gm") != null) {
            getCommand("gm").setExecutor(commandManager);
            getCommand("gm").setTabCompleter(commandManager);
        }
        if (getCommand("go") != null) {
            getCommand("go").setExecutor(this.goCommand);
            getCommand("go").setTabCompleter(this.goCommand);
        }
        if (getCommand("reportar") != null) {
            getCommand("reportar").setExecutor(this.reportCommand);
            getCommand("reportar").setTabCompleter(this.reportCommand);
        }

        // The listener takes trapManager, which it uses to call checkEnemyBaseTrap on player
        // movement.
        this.playerListener = new AbilityListener(this, arenaManager, commandManager, configReloader, upgradeManager, trapManager);
        Bukkit.getPluginManager().registerEvents(playerListener, this);
        Bukkit.getPluginManager().registerEvents(new BlockRulesListener(this, arenaManager, kitManager), this);
        Bukkit.getPluginManager().registerEvents(new WorldEnvironmentListener(this, arenaManager, hologramManager, matchManager), this);
        Bukkit.getPluginManager().registerEvents(new CombatListener(arenaManager, sessionManager, upgradeManager, configReloader, progressionManager, menuManager), this);
        Bukkit.getPluginManager().registerEvents(new InventoryListener(commandManager, arenaManager, statsTracker, configReloader, upgradeManager, arenaTeamManager, shopManager, bungeeManager), this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(this, matchManager), this);
        Bukkit.getPluginManager().registerEvents(arenaTeamManager, this);
        Bukkit.getPluginManager().registerEvents(new ChatListener(scoreboardManager), this);
        Bukkit.getPluginManager().registerEvents(new RestrictionListener(bungeeManager), this);

        // Runs every 20 ticks, about once a second at normal TPS, starting one second after
        // enable. It runs on the main thread, so Bukkit API calls are allowed.
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                arenaManager.tick(generatorManager, trapManager, upgradeManager);
                particleManager.purgeOffline();
                if (teamSpawnManager != null) {
                    teamSpawnManager.tickRankingHolograms();
                }
                matchManager.tick();
            }
        }, 20L, 20L);

        // The visual period is at least 20 ticks, so a configured 5 becomes 20. It is read only
        // here, and a reload does not reschedule it.
        long visualTicks = Math.max(20L, configLoader != null && configLoader.getConfig() != null ? configLoader.getConfig().getLong("visual.update-ticks", 20L) : 20L);
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                if (visualUpdater != null) {
                    visualUpdater.tick();
                }
            }
        }, visualTicks, visualTicks);

        // The value is in seconds, at least 10, converted to ticks. The default of 30 gives 600
        // ticks, and a configured 5 gives 10 seconds, which is 200 ticks.
        long autoSaveTicks = Math.max(10L, configLoader != null && configLoader.getConfig() != null ? configLoader.getConfig().getLong("persistencia.auto-save-segundos", 30L) : 30L) * 20L;
        Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            @Override
            public void run() {
                // NPCs are saved only while arenaManager reports it is running. Stats, match data
                // and config are saved every time.
                if (arenaManager != null && arenaManager.isRunning()) {
                    arenaManager.saveArenasFile();
                }
                if (progressionManager != null) {
                    progressionManager.saveStats();
                }
                if (matchManager != null) {
                    matchManager.save();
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
        arenaManager.clearArenaEntities();
        getLogger().info("BEDWARS habilitado com sucesso.");
    }

    /**
     * Players leave their arenas first, while holograms, tasks and scoreboards still exist for
     * leaveArena and resetPlayer to use.
     */
    @Override
    public void onDisable() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (bungeeManager != null) {
                bungeeManager.stopMonitoring(player, false, null);
            }
            arenaManager.leaveArena(player, false, "");
            if (respawnManager != null) {
                respawnManager.resetPlayer(player);
            }
            // removeMetadata removes only values owned by this plugin. Values other plugins set
            // under the same keys stay.
            player.removeMetadata("rntags.external.tab", this);
            player.removeMetadata("rntags.external.nametag", this);
            player.removeMetadata("rntags.external.scoreboard", this);
        }
        if (hologramManager != null) {
            hologramManager.removeAll();
        }
        if (teamSpawnManager != null) {
            teamSpawnManager.removeAll();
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
        if (scoreboardManager != null) {
            scoreboardManager.clear();
        }
        if (bungeeManager != null) {
            bungeeManager.stopAllMonitoring();
        }
        if (arenaPersistence != null && arenaManager != null) {
            // restoreAll reads getArenaList, so it must run before clearAll.
            arenaPersistence.restoreAll(arenaManager.getArenaList());
        }
        if (arenaManager != null) {
            arenaManager.clearAll();
        }
        if (matchManager != null) {
            // shutdown runs before save, so the save sees the final match state.
            matchManager.shutdown();
            matchManager.save();
        }
        // Unlike the auto-save timer, this save does not check isRunning.
        arenaManager.saveArenasFile();
        if (progressionManager != null) {
            progressionManager.saveStats();
        }
        if (configLoader != null) {
            configLoader.saveAll();
        }
        getLogger().info("BEDWARS desabilitado.");
    }

    /**
     * The public reload path always saves current state before reading files again.
     */
    public void recarregarTudo() {
        recarregarTudo(true);
    }

    /**
     * Passing true saves first. Only onEnable passes false.
     */
    public void recarregarTudo(boolean saveFirst) {
        if (saveFirst) {
            saveBeforeReload();
        }
        configLoader.ensureFolders();
        if (gameStateService != null && configLoader.getConfig() != null) {
            gameStateService.setDebug(configLoader.getConfig().getBoolean("plugin.debug", false));
        }
        worldManager.ensureFolders();
        arenaManager.loadArenas();
        generatorManager.loadConfig(configLoader.getConfig());
        configReloader.reload(configLoader.getShop());
        upgradeManager.load(configLoader.getUpgrades());
        progressionManager.loadConfig();
        menuManager.loadConfig(configLoader.getKb());
        // Reloads baseRadius, the enemy-base detection radius used by TrapManager.
        trapManager.loadConfig(configLoader.getConfig());
        if (arenaCleanupManager != null) {
            arenaCleanupManager.loadSettings();
        }
        if (respawnManager != null) {
            respawnManager.reloadConfig();
        }
        if (staffLogService != null) {
            staffLogService.loadConfig(configLoader.getConfig());
        }
        // DualHandler was built with hologramManager and generatorSpawner, so reloadAll replaces
        // the two separate reloads below.
        if (teamSpawnManager != null) {
            teamSpawnManager.reloadAll();
        } else {
            hologramManager.reload();
            generatorSpawner.reload();
        }
        if (bungeeManager != null) {
            bungeeManager.reload();
        }
        matchManager.refresh();
        arenaManager.refreshPlayerStates();
        for (Arena arena : arenaManager.getArenaList()) {
            // Arenas without a match world name, or still being edited, are not loaded into
            // matchManager and keep their generator holograms.
            if (arena.getMundoPartidaNome() == null || arena.getMundoPartidaNome().trim().isEmpty() || arena.getEstado() == ArenaEstado.EDITANDO) {
                continue;
            }
            matchManager.loadArena(arena);
            if (hologramManager != null) {
                // Generator holograms are removed after loadArena, for every arena just loaded.
                hologramManager.removeArena(arena);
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
        matchManager.start();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player == null || !player.isOnline()) {
                continue;
            }
            matchManager.loadPlayer(player);
            // Queue items go only to players in the lobby, and only when lobby items are enabled.
            if (arenaManager.isInLobby(player) && tagManager != null && tagManager.isLobbyItemsEnabled()) {
                tagManager.giveQueueItems(player);
            }
        }
        if (visualUpdater != null) {
            // One immediate visual pass, so players see reloaded settings without waiting up to a
            // full timer period.
            visualUpdater.tick();
        }
    }

    /**
     * Nothing is written by a manager that was never created. NPCs are skipped with a warning
     * while persistence is not yet running.
     */
    private void saveBeforeReload() {
        if (arenaManager != null) {
            if (arenaManager.isRunning()) {
                arenaManager.saveArenasFile();
            } else {
                getLogger().warning("Pulando salvarArenas durante reload: persistencia ainda nao inicializada.");
            }
        }
        if (matchManager != null) {
            matchManager.save();
        }
        if (progressionManager != null) {
            progressionManager.saveStats();
        }
        if (configLoader != null) {
            configLoader.saveAll();
        }
    }

    /**
     * Runs the lighter visual pass on demand, outside the timer.
     */
    public void atualizarVisuaisAgora() {
        if (visualUpdater != null) {
            visualUpdater.tickLight();
        }
    }

    public PluginConfigManager getConfigLoader() {
        return configLoader;
    }

    public BedwarsCommand getCommandManager() {
        return commandManager;
    }

    public LevelManager getProgressaoManager() {
        return progressionManager;
    }

    public ArenaManager getArenaManager() {
        return arenaManager;
    }

    public UpgradeShop getUpgradeManager() {
        return upgradeManager;
    }

    public GeneratorHologramManager getGeradorHologramaManager() {
        return hologramManager;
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
        return gameStateService;
    }

    public InventoryStore getInventorySnapshotSystem() {
        return inventorySnapshotSystem;
    }

    public StaffLogWebhook getStaffLogService() {
        return staffLogService;
    }

    public AbilityListener getPlayerListener() {
        return playerListener;
    }
}
