/*
 * Handles the player side of arena sessions for a Bukkit plugin. It cleans up state on join, quit,
 * kick, world change and teleport. It routes interactions to the arena editor tools, to named
 * control items or to right-click ability items during a running match, and it applies each
 * ability as velocity pushes, temporary team wool, pressure-plate mines or a fireball with its own
 * detonation logic. Per-player state sits in UUID-keyed maps (cooldowns, fall-immunity deadlines,
 * return points, anchor deadlines), and bridge eggs and fireballs are tracked by entity UUID;
 * clearPlayerData, clearArena and resetState are the paths that empty them. loadSettings must fill
 * the tuning fields and item names before any handler runs. Movement events then drive
 * return-point tracking, mine triggering and effect expiry.
 */
package br.quatalix.abilities;

import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.ShopManager;
import br.quatalix.arena.TrapManager;
import br.quatalix.arena.UpgradeShop;
import br.quatalix.core.BedwarsCommand;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.integration.RNAntiCheatBridge;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.CorTime;
import br.quatalix.model.GeradorArena;
import br.quatalix.model.SessaoEdicao;
import br.quatalix.model.TimeArena;
import br.quatalix.model.TipoGerador;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.LocationUtil;
import br.quatalix.util.NmsPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerAchievementAwardedEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEggThrowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registered as a Bukkit listener; every handler runs on the server thread, as do the scheduled
 * tasks, so the plain HashMaps below are only touched from that one thread.
 */
public class AbilityListener implements Listener {

    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final BedwarsCommand bedwarsCommand;
    private final ShopManager shopManager;
    private final UpgradeShop upgradeShop;
    private final TrapManager trapManager;
    private final RNAntiCheatBridge antiCheat;

    /**
     * Wall-clock milliseconds of each player's last estilingue use, compared against
     * estilingueCooldownSeconds * 1000 before the next use is allowed.
     */
    private final Map<UUID, Long> estilingueCooldowns = new HashMap<UUID, Long>();
    private final Map<UUID, Long> fireballJumpCooldowns = new HashMap<UUID, Long>();
    private final Map<UUID, Long> minaCooldowns = new HashMap<UUID, Long>();
    /**
     * Scheduler task id of each player's running estilingue countdown; startEstilingueCountdown
     * cancels any previous id first, so each player has at most one entry.
     */
    private final Map<UUID, Integer> estilingueTasks = new HashMap<UUID, Integer>();
    /**
     * Bridge egg entity UUID to thrower UUID. Presence in this map is what marks an egg as a
     * bridge egg, so its hatching is disabled and any damage it deals is cancelled.
     */
    private final Map<UUID, UUID> eggOwners = new HashMap<UUID, UUID>();
    /**
     * Fireball entity UUID to owner UUID. explodeFireball removes the entry before doing anything
     * else, so whichever detonation path runs first (timer, hit, explosion, damage) acts and every
     * later one returns early.
     */
    private final Map<UUID, UUID> fireballOwners = new HashMap<UUID, UUID>();
    /**
     * Cache of live fireball references so findFireball and despawnEntity can avoid scanning every
     * entity in every world.
     */
    private final Map<UUID, Fireball> fireballs = new HashMap<UUID, Fireball>();
    /**
     * Deadline in milliseconds before which the next fall-damage event is cancelled;
     * onEntityDamage removes the entry when it cancels, so one deadline covers one landing only.
     */
    private final Map<UUID, Long> fallImmunityUntil = new HashMap<UUID, Long>();
    /**
     * Last grounded position per player, updated from onPlayerMove and used as the destination of
     * the gancho retorno ability.
     */
    private final Map<UUID, Location> returnPoints = new HashMap<UUID, Location>();
    /**
     * Anchor deadline per player. The exact value also identifies one activation, so a countdown
     * task from an older activation stops once a newer value replaces it.
     */
    private final Map<UUID, Long> ancoraUntil = new HashMap<UUID, Long>();
    /**
     * Mines keyed by LocationUtil.toKey of the plate block, so there is one mine per block; the
     * same key is used in the arena's placed-block set.
     */
    private final Map<String, ActiveMine> activeMines = new HashMap<String, ActiveMine>();
    /**
     * Keys of barrier blocks still standing; forgetPlacedBlocks parses them back with
     * parseLocation to find those inside an arena.
     */
    private final Set<String> placedBlockKeys = new HashSet<String>();

    /**
     * Tuning values filled only by loadSettings; most are clamped there, so code below can rely on
     * those ranges.
     */
    private double estilingueHorizontal;
    private double estilingueVertical;
    private int estilingueCooldownSeconds;
    private int fireballJumpCooldownSeconds;
    private double ovoPonteSpeed;
    private double fireballJumpSpeed;
    private double fireballJumpRadius;
    private double fireballJumpSelfHorizontal;
    private double fireballJumpSelfVertical;
    private double fireballJumpOtherHorizontal;
    private double fireballJumpOtherVertical;
    private int voidHeight;
    private boolean teleportOnJoin;
    private int autoConfigRadius;
    /**
     * Control item names are held with colors stripped and compared case-insensitively with the
     * stripped display name of the held item.
     */
    private String menuItemName;
    private String leaveItemName;
    private String lobbyItemName;
    private String shopItemName;
    private String upgradesItemName;
    private int replaceConfirmSeconds;
    private double ganchoMaxRange;
    private double ganchoHorizontal;
    private double ganchoVertical;
    private int barreiraDurationTicks;
    private int barreiraWidth;
    private int barreiraHeight;
    private double cargaRadius;
    private double cargaSelfHorizontal;
    private double cargaSelfVertical;
    private double cargaOtherHorizontal;
    private double cargaOtherVertical;
    private int ancoraDurationTicks;
    private double ancoraHorizontalReduction;
    private double ancoraVerticalReduction;
    private int minaDurationTicks;
    private int minaCooldownMs;
    private double minaRadius;
    private double minaHorizontal;
    private double minaVertical;
    private int bastaoLength;
    private double perolaRange;
    private double perolaDamage;
    private boolean hideJoinQuitMessages;
    private boolean hideAchievements;

    /**
     * The anti-cheat bridge is built once here, and loadSettings runs before the constructor
     * returns, so no handler sees unset names or zero forces.
     */
    public AbilityListener(RNBWPlugin plugin,
                           ArenaManager arenaManager,
                           BedwarsCommand bedwarsCommand,
                           ShopManager shopManager,
                           UpgradeShop upgradeShop,
                           TrapManager trapManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.bedwarsCommand = bedwarsCommand;
        this.shopManager = shopManager;
        this.upgradeShop = upgradeShop;
        this.trapManager = trapManager;
        this.antiCheat = new RNAntiCheatBridge(plugin);
        loadSettings();
    }

    /**
     * Gate used by nearly every handler: true when the player is in an arena, inside the area that
     * isInsideBounds checks, or in an editor session. A null player gives false.
     */
    private boolean isPlayerInSession(Player player) {
        if (player == null) {
            return false;
        }
        return arenaManager.findPlayerArena(player) != null
                || arenaManager.isInsideBounds(player)
                || arenaManager.getSession(player) != null;
    }

    /**
     * Only EM_JOGO counts as running; the delayed ability tasks use this to stop or skip world
     * changes once a match ends.
     */
    private boolean isArenaRunning(Arena arena) {
        return arena != null && arena.getEstado() == ArenaEstado.EM_JOGO;
    }

    /**
     * Drops every per-player entry and also removes world objects the player owns: it despawns
     * their registered eggs and fireballs and disarms their mines, which clears the plates.
     * Calling it again for the same id finds nothing left to remove. A null id is ignored.
     */
    private void clearPlayerData(UUID uuid) {
        if (uuid == null) {
            return;
        }
        estilingueCooldowns.remove(uuid);
        fireballJumpCooldowns.remove(uuid);
        minaCooldowns.remove(uuid);
        cancelEstilingueTask(uuid);
        removeEntriesForOwner(eggOwners, uuid);
        removeEntriesForOwner(fireballOwners, uuid);
        fallImmunityUntil.remove(uuid);
        returnPoints.remove(uuid);
        ancoraUntil.remove(uuid);
        disarmMinesOf(uuid);
    }

    /**
     * Public entry point keyed by player; a null player is ignored.
     */
    public void clearPlayer(Player player) {
        if (player == null) {
            return;
        }
        clearPlayerData(player.getUniqueId());
    }

    /**
     * Same cleanup for callers that only hold the UUID, for example after the player object is
     * gone.
     */
    public void clearPlayerState(UUID uuid) {
        clearPlayerData(uuid);
    }

    /**
     * Cleans everything tied to one arena. Ids gathered from players, spectators, the team map,
     * respawns and active team members are merged into a set so each is cleared once. It then
     * removes projectiles either owned by those ids or lying inside the arena bounds, mines
     * registered under the arena name, and barrier keys inside the bounds.
     */
    public void clearArena(Arena arena) {
        if (arena == null) {
            return;
        }

        Set<UUID> players = new HashSet<UUID>();
        players.addAll(arena.getJogadores());
        players.addAll(arena.getEspectadores());
        players.addAll(arena.getTimeJogador().keySet());
        players.addAll(arena.getRespawns().keySet());
        for (TimeArena team : arena.timesConfigurados()) {
            if (team != null) {
                players.addAll(team.getMembrosAtivos());
            }
        }

        for (UUID uuid : players) {
            clearPlayerData(uuid);
        }

        // This second pass also catches eggs and fireballs whose owner was not in any of the
        // collected lists but which are still flying inside the arena cuboid.
        removeStrayEntries(eggOwners, players, arena);
        removeStrayEntries(fireballOwners, players, arena);
        clearMinesOfArena(arena.getNome());
        forgetPlacedBlocks(arena);
    }

    /**
     * Removes every entity entry owned by one player and despawns each entity. The loop walks a
     * copy of the entry set, because removing from a HashMap while iterating its own view throws
     * ConcurrentModificationException.
     */
    private void removeEntriesForOwner(Map<UUID, UUID> map, UUID ownerId) {
        if (map == null || ownerId == null) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : new ArrayList<Map.Entry<UUID, UUID>>(map.entrySet())) {
            if (!ownerId.equals(entry.getValue())) {
                continue;
            }
            map.remove(entry.getKey());
            despawnEntity(entry.getKey());
        }
    }

    /**
     * An entry is removed for either of two reasons: its owner is in playerIds, or the entity is
     * found inside the arena bounds. Each bounds check scans all worlds for the entity, so cost
     * grows with entities times entries.
     */
    private void removeStrayEntries(Map<UUID, UUID> map, Set<UUID> playerIds, Arena arena) {
        if (map == null || arena == null) {
            return;
        }
        for (Map.Entry<UUID, UUID> entry : new ArrayList<Map.Entry<UUID, UUID>>(map.entrySet())) {
            if (playerIds != null && playerIds.contains(entry.getValue())) {
                map.remove(entry.getKey());
                despawnEntity(entry.getKey());
                continue;
            }
            if (isEntityInArena(entry.getKey(), arena)) {
                map.remove(entry.getKey());
                despawnEntity(entry.getKey());
            }
        }
    }

    /**
     * An entity that cannot be found in any loaded world counts as outside.
     */
    private boolean isEntityInArena(UUID entityId, Arena arena) {
        Entity entity = findEntity(entityId);
        return entity != null && LocationUtil.isInside(entity.getLocation(), arena.getLimitePos1(), arena.getLimitePos2());
    }

    /**
     * The cached fireball is removed from the fireballs map as part of despawning; for eggs, or
     * uncached fireballs, it falls back to a world scan. Only entities still valid are removed.
     */
    private void despawnEntity(UUID entityId) {
        Entity entity = fireballs.remove(entityId);
        if (entity == null) {
            entity = findEntity(entityId);
        }
        if (entity != null && entity.isValid()) {
            entity.remove();
        }
    }

    /**
     * Linear scan of every entity in every loaded world; returns null when the id is null or not
     * found.
     */
    private Entity findEntity(UUID entityId) {
        if (entityId == null) {
            return null;
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entityId.equals(entity.getUniqueId())) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Only forgets tracking keys; the blocks themselves are left in the world. Keys whose world is
     * not loaded or that fail to parse stay in the set.
     */
    private void forgetPlacedBlocks(Arena arena) {
        if (arena == null) {
            return;
        }
        for (String key : new HashSet<String>(placedBlockKeys)) {
            Location location = parseLocation(key);
            if (location != null && LocationUtil.isInside(location, arena.getLimitePos1(), arena.getLimitePos2())) {
                placedBlockKeys.remove(key);
            }
        }
    }

    // Keys have the form world:x:y:z.
    private Location parseLocation(String key) {
        // A world name containing ':' splits into more than four parts and yields null, as does
        // any non-integer coordinate. For example "world:10:64:-3" gives the block at x=10, y=64,
        // z=-3.
        if (key == null) {
            return null;
        }
        String[] parts = key.split(":");
        if (parts.length != 4) {
            return null;
        }
        World world = Bukkit.getWorld(parts[0]);
        if (world == null) {
            return null;
        }
        try {
            return new Location(world, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Reads every tunable from the plugin config, using the shown default when a key is missing.
     * Math.max sets only a floor, Math.min/Math.max pairs and clamp set both ends, and a few
     * values are taken as read. Durations ending in "ticks" are later turned into milliseconds by
     * multiplying by 50.
     */
    public void loadSettings() {
        // Floor only: a configured 2.0 becomes 3.2, while 5.0 is kept unchanged.
        estilingueHorizontal = Math.max(3.2D, plugin.getConfigLoader().getConfig().getDouble("estilingue.forca-horizontal", 3.2D));
        estilingueVertical = Math.max(0.95D, plugin.getConfigLoader().getConfig().getDouble("estilingue.forca-vertical", 0.95D));
        estilingueCooldownSeconds = plugin.getConfigLoader().getConfig().getInt("estilingue.cooldown-segundos", 8);
        fireballJumpCooldownSeconds = Math.max(1, plugin.getConfigLoader().getConfig().getInt("fireball-jump.cooldown-segundos", 3));
        ovoPonteSpeed = plugin.getConfigLoader().getConfig().getDouble("ovo-ponte.velocidade", 1.8D);
        fireballJumpSpeed = Math.max(1.20D, plugin.getConfigLoader().getConfig().getDouble("fireball-jump.velocidade", 1.25D));
        fireballJumpRadius = Math.max(7.5D, plugin.getConfigLoader().getConfig().getDouble("fireball-jump.raio", 7.5D));
        // The default 4.20 is also the top of the range, so config can only lower the self push,
        // down to 3.60; a configured 5.0 becomes 4.20.
        fireballJumpSelfHorizontal = clamp(plugin.getConfigLoader().getConfig().getDouble("fireball-jump.impulso-proprio-horizontal", 4.20D), 3.60D, 4.20D);
        fireballJumpSelfVertical = clamp(plugin.getConfigLoader().getConfig().getDouble("fireball-jump.impulso-proprio-vertical", 0.95D), 0.78D, 0.95D);
        fireballJumpOtherHorizontal = clamp(plugin.getConfigLoader().getConfig().getDouble("fireball-jump.impulso-outros-horizontal", 1.55D), 1.20D, 1.55D);
        fireballJumpOtherVertical = clamp(plugin.getConfigLoader().getConfig().getDouble("fireball-jump.impulso-outros-vertical", 0.36D), 0.22D, 0.36D);
        // Compared with the destination Y in onPlayerMove; return points also require a Y more
        // than two blocks above this height.
        voidHeight = plugin.getConfigLoader().getConfig().getInt("partida.altura-void", 0);
        teleportOnJoin = plugin.getConfigLoader().getConfig().getBoolean("lobby.teleportar-ao-entrar", false);
        autoConfigRadius = Math.max(10, plugin.getConfigLoader().getConfig().getInt("edicao.auto.raio-times", 40));
        // Colors are stripped here because the held item's display name is stripped the same way
        // before every comparison.
        menuItemName = ChatUtil.stripColors(plugin.getConfigLoader().getConfig().getString("lobby.itens-automaticos.menu.nome", "&aMenu BEDWARS"));
        leaveItemName = ChatUtil.stripColors(plugin.getConfigLoader().getConfig().getString("partida.itens.sair.nome", "&cSair da Partida"));
        lobbyItemName = ChatUtil.stripColors(plugin.getConfigLoader().getConfig().getString("arena-lobby.itens.sair.nome", "&cVoltar ao Lobby"));
        shopItemName = ChatUtil.stripColors(plugin.getConfigLoader().getConfig().getString("partida.itens.loja.nome", "&aLoja de Itens"));
        upgradesItemName = ChatUtil.stripColors(plugin.getConfigLoader().getConfig().getString("partida.itens.upgrades.nome", "&bUpgrades do Time"));
        replaceConfirmSeconds = Math.max(3, plugin.getConfigLoader().getConfig().getInt("edicao.confirmacao-substituicao-segundos", 10));
        ganchoMaxRange = clamp(plugin.getConfigLoader().getConfig().getDouble("gancho-retorno.alcance-maximo", 24.0D), 8.0D, 36.0D);
        ganchoHorizontal = clamp(plugin.getConfigLoader().getConfig().getDouble("gancho-retorno.impulso-horizontal", 2.35D), 1.30D, 3.20D);
        ganchoVertical = clamp(plugin.getConfigLoader().getConfig().getDouble("gancho-retorno.impulso-vertical", 0.62D), 0.25D, 1.10D);
        barreiraDurationTicks = Math.max(40, plugin.getConfigLoader().getConfig().getInt("barreira-instantanea.duracao-ticks", 90));
        // Width is forced into 1..3 and height into 1..2: a configured 0 becomes 1, and 5 becomes
        // 3 for width or 2 for height.
        barreiraWidth = Math.max(1, Math.min(3, plugin.getConfigLoader().getConfig().getInt("barreira-instantanea.largura", 3)));
        barreiraHeight = Math.max(1, Math.min(2, plugin.getConfigLoader().getConfig().getInt("barreira-instantanea.altura", 2)));
        cargaRadius = clamp(plugin.getConfigLoader().getConfig().getDouble("carga-vento.raio", 4.5D), 2.0D, 7.0D);
        cargaSelfHorizontal = clamp(plugin.getConfigLoader().getConfig().getDouble("carga-vento.impulso-proprio-horizontal", 2.35D), 1.40D, 3.60D);
        cargaSelfVertical = clamp(plugin.getConfigLoader().getConfig().getDouble("carga-vento.impulso-proprio-vertical", 0.82D), 0.40D, 1.10D);
        cargaOtherHorizontal = clamp(plugin.getConfigLoader().getConfig().getDouble("carga-vento.impulso-outros-horizontal", 1.55D), 0.70D, 2.40D);
        cargaOtherVertical = clamp(plugin.getConfigLoader().getConfig().getDouble("carga-vento.impulso-outros-vertical", 0.48D), 0.20D, 0.90D);
        ancoraDurationTicks = Math.max(40, plugin.getConfigLoader().getConfig().getInt("ancora.duracao-ticks", 100));
        ancoraHorizontalReduction = clamp(plugin.getConfigLoader().getConfig().getDouble("ancora.reducao-horizontal", 0.18D), 0.0D, 0.50D);
        ancoraVerticalReduction = clamp(plugin.getConfigLoader().getConfig().getDouble("ancora.reducao-vertical", 0.15D), 0.0D, 0.50D);
        // Ticks, turned into milliseconds when a mine is armed: the default 240 ticks gives an
        // expiry 12000 ms later.
        minaDurationTicks = Math.max(60, plugin.getConfigLoader().getConfig().getInt("mina-impacto.duracao-ticks", 240));
        // Already in milliseconds, with a floor of 250 ms between mine uses.
        minaCooldownMs = Math.max(250, plugin.getConfigLoader().getConfig().getInt("mina-impacto.cooldown-ms", 900));
        minaRadius = clamp(plugin.getConfigLoader().getConfig().getDouble("mina-impacto.raio", 3.0D), 1.4D, 5.5D);
        minaHorizontal = clamp(plugin.getConfigLoader().getConfig().getDouble("mina-impacto.impulso-horizontal", 1.9D), 0.8D, 3.2D);
        minaVertical = clamp(plugin.getConfigLoader().getConfig().getDouble("mina-impacto.impulso-vertical", 0.58D), 0.2D, 1.0D);
        bastaoLength = Math.max(3, Math.min(10, plugin.getConfigLoader().getConfig().getInt("bastao-ponte.comprimento", 6)));
        perolaRange = clamp(plugin.getConfigLoader().getConfig().getDouble("perola-instavel.alcance", 9.5D), 4.0D, 18.0D);
        perolaDamage = clamp(plugin.getConfigLoader().getConfig().getDouble("perola-instavel.dano", 1.0D), 0.0D, 4.0D);
        hideJoinQuitMessages = plugin.getConfigLoader().getConfig().getBoolean("mensagens.ocultar-entrada-saida", true);
        hideAchievements = plugin.getConfigLoader().getConfig().getBoolean("mensagens.ocultar-conquistas", true);
    }

    /**
     * Runs for every joining player, not only those in a session; only the join message depends on
     * the managed world.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The join message is hidden only when isManagedWorld reports true for the player's
        // world.
        if (hideJoinQuitMessages && arenaManager.isManagedWorld(event.getPlayer().getWorld())) {
            event.setJoinMessage(null);
        }
        // Revalidation runs once right away and again in the task two ticks later, together with
        // the state update and the visual refresh.
        arenaManager.revalidateLobbyPlayer(event.getPlayer());
        if (teleportOnJoin && arenaManager.getGlobalLobby() != null && arenaManager.findPlayerArena(event.getPlayer()) == null) {
            arenaManager.moveToLobby(event.getPlayer(), false);
        }
        // The delayed task reads the player from the event that fired two ticks earlier.
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                arenaManager.revalidateLobbyPlayer(event.getPlayer());
                arenaManager.updatePlayerState(event.getPlayer());
                plugin.atualizarVisuaisAgora();
            }
        }, 2L);
    }

    /**
     * Every quitting player has their data cleared, whether or not they were in a session, so the
     * maps keep no entries for players who are offline.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        // The quit message is hidden and the arena is left only for players that isPlayerInSession
        // reports, with false passed to leaveArena.
        if (isPlayerInSession(event.getPlayer())) {
            if (hideJoinQuitMessages) {
                event.setQuitMessage(null);
            }
            arenaManager.endEditSession(event.getPlayer());
            arenaManager.leaveArena(event.getPlayer(), false, "&cVoce saiu da partida.");
        }
        // Runs after leaveArena so the cleanup also catches state created while the player was
        // leaving.
        clearPlayerData(playerId);
    }

    /**
     * Kicked players in a session get the same exit as a quit. If a quit event follows for the
     * same player, the second clearPlayerData finds the maps already empty and changes nothing.
     */
    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        if (!isPlayerInSession(event.getPlayer())) {
            return;
        }
        arenaManager.endEditSession(event.getPlayer());
        arenaManager.leaveArena(event.getPlayer(), false, "&cVoce saiu da partida.");
        clearPlayerData(event.getPlayer().getUniqueId());
    }

    /**
     * Only session players are refreshed. The delayed task checks that the player is still online,
     * since they may leave within those two ticks.
     */
    @EventHandler
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        final Player player = event.getPlayer();
        if (!isPlayerInSession(player)) {
            return;
        }
        arenaManager.revalidateLobbyPlayer(player);
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (player == null || !player.isOnline()) {
                    return;
                }
                arenaManager.revalidateLobbyPlayer(player);
                arenaManager.updatePlayerState(player);
                plugin.atualizarVisuaisAgora();
            }
        }, 2L);
    }

    /**
     * MONITOR with ignoreCancelled means this only sees teleports that will actually happen, after
     * every other listener has had its say.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        Arena arena = arenaManager.getCurrentArena(player);
        if (arena == null || event.getTo() == null) {
            return;
        }
        // A destination inside the arena cuboid or near its lobby keeps the player in the match;
        // any other destination ends the edit session, removes them from the arena and clears
        // their data.
        if (isLocationInArena(arena, event.getTo())) {
            return;
        }
        arenaManager.endEditSession(player);
        arenaManager.leaveArena(player, false, "&cVoce saiu da arena e foi removido da partida.");
        clearPlayerData(player.getUniqueId());
    }

    /**
     * A null location or a location with no world counts as outside, which makes onPlayerTeleport
     * remove the player.
     */
    private boolean isLocationInArena(Arena arena, Location location) {
        if (arena == null || location == null || location.getWorld() == null) {
            return false;
        }
        if (LocationUtil.isInside(location, arena.getLimitePos1(), arena.getLimitePos2())) {
            return true;
        }
        return arenaManager.isNearArenaLobby(arena, location);
    }

    /**
     * Handles commands typed by session players only. Selected command prefixes are logged when a
     * staff log service exists, and tag or nick commands schedule visual refreshes.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (!isPlayerInSession(event.getPlayer())) {
            return;
        }
        String message = event.getMessage();
        if (message == null || message.isEmpty()) {
            return;
        }
        // Lower-casing with Locale.ROOT and trimming mean "  /BW join" is treated as "/bw join".
        String lower = message.toLowerCase(Locale.ROOT).trim();
        // "/l" is matched exactly or followed by a space, so "/l arena" is logged but "/lobby" is
        // not. "/ban" and "/bw" are plain prefix matches, so "/banlist" and "/bwx" are logged as
        // well.
        if (plugin.getStaffLogService() != null && (lower.startsWith("/bw") || lower.startsWith("/go") || lower.startsWith("/reportar") || lower.startsWith("/party") || lower.startsWith("/sala") || lower.startsWith("/menu") || lower.startsWith("/stats") || lower.startsWith("/gm") || lower.equals("/l") || lower.startsWith("/l ") || lower.startsWith("/ban") || lower.startsWith("/ac ban"))) {
            plugin.getStaffLogService().logCommand(event.getPlayer(), message);
        }
        // Only commands starting with /tag, /nick or /rntags go on to the refreshes below.
        if (!lower.startsWith("/tag") && !lower.startsWith("/nick") && !lower.startsWith("/rntags")) {
            return;
        }

        // The visuals are refreshed twice, one tick and ten ticks later, after the command itself
        // has run.
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                plugin.atualizarVisuaisAgora();
            }
        }, 1L);
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                plugin.atualizarVisuaisAgora();
            }
        }, 10L);
    }

    /**
     * Applies to every player on the server, not only those in a session.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAchievementAwarded(PlayerAchievementAwardedEvent event) {
        if (hideAchievements) {
            event.setCancelled(true);
        }
    }

    /**
     * LOWEST priority runs before the main handler. For session players it denies vanilla use of
     * any held item while editing, and of control items at any time; the custom handling then
     * happens in onPlayerInteractMain. Physical actions such as stepping on plates are skipped.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.LOWEST)
    public void cancelEditorAndControlItemUse(PlayerInteractEvent event) {
        if (event.getAction() == Action.PHYSICAL) {
            return;
        }
        Player player = event.getPlayer();
        if (!isPlayerInSession(player)) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null) {
            return;
        }
        // Both the item use and the block interaction are denied, so a control item clicked on a
        // chest does not open the chest.
        if (arenaManager.getSession(player) != null || isControlItem(item)) {
            event.setCancelled(true);
            event.setUseItemInHand(Event.Result.DENY);
            event.setUseInteractedBlock(Event.Result.DENY);
        }
    }

    /**
     * Runs at HIGHEST without ignoreCancelled, so it still acts on clicks that
     * cancelEditorAndControlItemUse cancelled.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST)
    public void onPlayerInteractMain(PlayerInteractEvent event) {
        // Order of the checks below: editor tools, abilities during a running match, NPC clicks,
        // then the named control items.
        Player player = event.getPlayer();
        if (!isPlayerInSession(player)) {
            return;
        }
        ItemStack item = event.getItem();

        // A handled editor click stops here; when handleEditorInteract returns false, the click
        // goes on to the arena routing below.
        SessaoEdicao session = arenaManager.getSession(player);
        if (session != null && item != null && handleEditorInteract(event, session)) {
            event.setCancelled(true);
            return;
        }

        // Looked up before the null-item check but used only after it, so a click with a null item
        // does nothing here.
        Arena currentArena = arenaManager.findPlayerArena(player);
        if (item == null) {
            return;
        }

        // Items without a display name get an empty name and can only be recognised through shop
        // tags or lore.
        String itemName = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                ? ChatUtil.stripColors(item.getItemMeta().getDisplayName())
                : "";

        // useAbilityItem returning true means the click was claimed; vanilla use of the item and
        // of the clicked block are denied as well.
        if (currentArena != null
                && currentArena.getEstado() == ArenaEstado.EM_JOGO
                && isRightClickAction(event.getAction())) {

            if (useAbilityItem(event, player, currentArena, item, itemName)) {
                event.setCancelled(true);
                event.setUseItemInHand(Event.Result.DENY);
                event.setUseInteractedBlock(Event.Result.DENY);
                return;
            }
        }

        // Everything after this point reacts only to right clicks.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        // NPC detection comes before the name-based items, so right-clicking next to a shop NPC
        // opens the shop whatever named item is held.
        if (currentArena != null
                && currentArena.getEstado() == ArenaEstado.EM_JOGO
                && event.getClickedBlock() != null
                && handleNpcClick(player, currentArena, event.getClickedBlock().getLocation())) {
            event.setCancelled(true);
            return;
        }

        // Each named item is compared with equalsIgnoreCase, so capitalisation in the display name
        // does not matter.
        if (menuItemName.equalsIgnoreCase(itemName)) {
            bedwarsCommand.openMainMenu(player);
            event.setCancelled(true);
            return;
        }
        // The team selector only opens while the arena is AGUARDANDO or INICIANDO; in other states
        // the click falls through to the next checks.
        if ("Selecionar Time".equalsIgnoreCase(itemName)) {
            Arena playerArena = arenaManager.findPlayerArena(player);
            if (playerArena != null && (playerArena.getEstado() == ArenaEstado.AGUARDANDO || playerArena.getEstado() == ArenaEstado.INICIANDO)) {
                arenaManager.openTeamSelector(player);
                event.setCancelled(true);
                return;
            }
        }
        if ("Menu da Sala".equalsIgnoreCase(itemName)) {
            player.performCommand("menu");
            event.setCancelled(true);
            return;
        }
        if (leaveItemName.equalsIgnoreCase(itemName)) {
            arenaManager.leaveArenaAndNotify(player, true, "&eVoce saiu da partida e voltou ao lobby do BEDWARS.");
            event.setCancelled(true);
            return;
        }
        if (lobbyItemName.equalsIgnoreCase(itemName)) {
            Arena playerArena = arenaManager.findPlayerArena(player);
            if (playerArena != null && (playerArena.getEstado() == ArenaEstado.AGUARDANDO || playerArena.getEstado() == ArenaEstado.INICIANDO)) {
                arenaManager.leaveArenaAndNotify(player, true, "&eVoce saiu da fila e voltou ao lobby do BEDWARS.");
                event.setCancelled(true);
                return;
            }
        }

        // The shop and upgrade items below only work while the player's arena is in EM_JOGO.
        if (currentArena == null || currentArena.getEstado() != ArenaEstado.EM_JOGO) {
            return;
        }

        if (shopItemName.equalsIgnoreCase(itemName)) {
            shopManager.openShopInArena(player, currentArena);
            event.setCancelled(true);
            return;
        }
        if (upgradesItemName.equalsIgnoreCase(itemName)) {
            upgradeShop.openMenu(player, currentArena);
            event.setCancelled(true);
        }
    }

    /**
     * Opens a shop when the clicked block is near a configured NPC the player is also looking at.
     * The player must be on a team in this arena and isPlaying must return true.
     */
    private boolean handleNpcClick(Player player, Arena arena, Location clickedLocation) {
        if (arena == null || player == null || clickedLocation == null) {
            return false;
        }
        // Spectators and players without a team entry never open shops by clicking.
        if (!arena.getTimeJogador().containsKey(player.getUniqueId()) || !arenaManager.isPlaying(player)) {
            return false;
        }
        // Teams are checked in the order timesConfigurados returns them, and the first NPC that
        // matches wins. The menu opened is always for the clicking player's arena, whichever team
        // the NPC belongs to.
        for (TimeArena team : arena.timesConfigurados()) {
            if (isWithinLocationRange(clickedLocation, team.getLoja(), 1.45D, 2.10D)
                    && isFacingLocation(player, team.getLoja(), 0.74D)) {
                if (shopManager != null) {
                    shopManager.openShopInArena(player, arena);
                } else {
                    player.sendMessage(ChatUtil.colorize("&cA loja esta indisponivel no momento."));
                }
                return true;
            }
            if (isWithinLocationRange(clickedLocation, team.getLojaUpgrades(), 1.45D, 2.10D)
                    && isFacingLocation(player, team.getLojaUpgrades(), 0.74D)) {
                if (upgradeShop != null) {
                    upgradeShop.openMenu(player, arena);
                } else {
                    player.sendMessage(ChatUtil.colorize("&cOs upgrades estao indisponiveis no momento."));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the clicked block corner against an anchor at the NPC block's centre, one block up,
     * within a horizontal circle and a vertical band. With the NPC at (10,64,10) the anchor is
     * (10.5,65,10.5); a click on (11,64,11) gives dx=dz=0.5, 0.5 ≤ 1.45² = 2.1025, and dy=1.0 ≤
     * 2.10, so it counts.
     */
    private boolean isWithinLocationRange(Location clicked, Location npc, double horizontalRange, double verticalRange) {
        if (clicked == null || npc == null || clicked.getWorld() == null || npc.getWorld() == null) {
            return false;
        }
        if (!clicked.getWorld().getName().equalsIgnoreCase(npc.getWorld().getName())) {
            return false;
        }
        // Cloned so the NPC location held by the team is not shifted.
        Location anchor = npc.clone().add(0.5D, 1.0D, 0.5D);
        double dx = clicked.getX() - anchor.getX();
        double dz = clicked.getZ() - anchor.getZ();
        double dy = Math.abs(clicked.getY() - anchor.getY());
        return ((dx * dx) + (dz * dz)) <= (horizontalRange * horizontalRange) && dy <= verticalRange;
    }

    /**
     * Compares the unit look vector with the unit vector from the eye to a point 1.2 above the NPC
     * block centre. Their dot product is the cosine of the angle between them, so 0.74 accepts
     * about 42 degrees off centre.
     */
    private boolean isFacingLocation(Player player, Location npc, double minDot) {
        if (player == null || npc == null || npc.getWorld() == null || player.getWorld() == null) {
            return false;
        }
        if (!player.getWorld().getName().equalsIgnoreCase(npc.getWorld().getName())) {
            return false;
        }
        Location eye = player.getEyeLocation();
        org.bukkit.util.Vector target = npc.clone().add(0.5D, 1.2D, 0.5D).toVector().subtract(eye.toVector());
        // With the eye almost on the target point the direction is undefined, so the player counts
        // as facing it.
        if (target.lengthSquared() <= 0.0001D) {
            return true;
        }
        target.normalize();
        org.bukkit.util.Vector look = eye.getDirection().normalize();
        return look.dot(target) >= minDot;
    }

    /**
     * Picks the ability from the held item and runs it. Every recognised ability returns true even
     * if it then refuses (cooldown, no space), so the click is cancelled either way and the item
     * is not used as vanilla. An unrecognised item returns false.
     */
    private boolean useAbilityItem(PlayerInteractEvent event, Player player, Arena arena, ItemStack item, String itemName) {
        // A player who is not active has every right-click with an item cancelled here, not only
        // ability items; control items still reach their checks.
        if (!arenaManager.isActivePlayer(arena, player) && !isControlItem(item)) {
            NmsPackets.sendActionBar(player, "&cItem indisponivel neste estado.");
            return true;
        }
        // A shop tag takes precedence; a null shopManager leaves only the name and lore fallbacks.
        String special = shopManager == null ? "" : shopManager.getSpecialFromStack(item);
        // Untagged items are recognised by text only for estilingue and fireball jump; every other
        // ability needs its shop tag.
        if (special == null || special.trim().isEmpty()) {
            if (isEstilingueItem(item, itemName)) {
                special = "ESTILINGUE";
            } else if (isFireballJumpItem(item, itemName)) {
                special = "FIREBALL_JUMP";
            }
        }
        // Tag comparisons ignore case, so "estilingue" and "ESTILINGUE" select the same branch.
        if ("ESTILINGUE".equalsIgnoreCase(special)) {
            useEstilingue(player);
            return true;
        }
        if ("GANCHO_RETORNO".equalsIgnoreCase(special)) {
            useGanchoRetorno(player, arena);
            return true;
        }
        if ("OVO_PONTE".equalsIgnoreCase(special)) {
            useOvoPonte(player, arena);
            return true;
        }
        if ("FIREBALL_JUMP".equalsIgnoreCase(special)) {
            useFireballJump(player, arena);
            return true;
        }
        if ("BARREIRA_INSTANTANEA".equalsIgnoreCase(special)) {
            useBarreira(player, arena);
            return true;
        }
        if ("CARGA_VENTO".equalsIgnoreCase(special)) {
            useCargaVento(player, arena);
            return true;
        }
        if ("ANCORA".equalsIgnoreCase(special)) {
            useAncora(player, arena);
            return true;
        }
        if ("MINA_IMPACTO".equalsIgnoreCase(special)) {
            useMinaImpacto(event, player, arena);
            return true;
        }
        if ("BASTAO_PONTE".equalsIgnoreCase(special)) {
            useBastaoPonte(player, arena);
            return true;
        }
        if ("PEROLA_INSTAVEL".equalsIgnoreCase(special)) {
            usePerolaInstavel(player, arena);
            return true;
        }
        return false;
    }

    private boolean isRightClickAction(Action action) {
        return action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
    }

    /**
     * Removes the arena's generator holograms now and spawns them two ticks later; the manager is
     * looked up again when the task runs.
     */
    private void refreshHolograms(final Arena arena) {
        if (arena == null || plugin.getGeradorHologramaManager() == null) {
            return;
        }

        plugin.getGeradorHologramaManager().removeHolograms(arena);
        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (plugin.getGeradorHologramaManager() != null) {
                    plugin.getGeradorHologramaManager().spawnHolograms(arena);
                }
            }
        }, 2L);
    }

    /**
     * True for any non-air item whose name or lore mentions "estilingue", or for a firework whose
     * text contains "impulso".
     */
    private boolean isEstilingueItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = buildItemText(item, itemName);
        if (text.contains("estilingue")) {
            return true;
        }
        return item.getType() == Material.FIREWORK && text.contains("impulso");
    }

    /**
     * Requires an actual egg; the word "ponte" may appear in the display name or in any lore line.
     */
    private boolean isOvoPonteItem(ItemStack item, String itemName) {
        if (item == null || item.getType() != Material.EGG) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        if (text.contains("ponte")) {
            return true;
        }
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) {
            return false;
        }
        for (String line : item.getItemMeta().getLore()) {
            if (ChatUtil.stripColors(line).toLowerCase(Locale.ROOT).contains("ponte")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a fireball item; any of the listed words in the name or lore is enough.
     */
    private boolean isFireballJumpItem(ItemStack item, String itemName) {
        if (item == null || item.getType() != Material.FIREBALL) {
            return false;
        }
        String text = buildItemText(item, itemName);
        return text.contains("jump")
                || text.contains("impulso")
                || text.contains("mobilidade")
                || text.contains("fireball")
                || text.contains("bola de fogo");
    }

    // Display name plus lore, without colors and in lower case.
    private String buildItemText(ItemStack item, String itemName) {
        // A space follows each piece so words from the name and from separate lore lines never run
        // together: name "x" plus lore "y" gives "x y ".
        StringBuilder builder = new StringBuilder();
        if (itemName != null) {
            builder.append(itemName).append(' ');
        }
        if (item != null && item.hasItemMeta() && item.getItemMeta().hasLore()) {
            for (String line : item.getItemMeta().getLore()) {
                builder.append(ChatUtil.stripColors(line)).append(' ');
            }
        }
        // Stripped once more after joining, then lower-cased with Locale.ROOT so the contains
        // checks are case-insensitive.
        return ChatUtil.stripColors(builder.toString()).toLowerCase(Locale.ROOT);
    }

    /**
     * These name-only checks lower-case the stripped display name and require every listed word: a
     * name with only "gancho" fails, while "Gancho de Retorno" passes. Lore is not consulted.
     */
    private boolean isGanchoItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("gancho") && text.contains("retorno");
    }

    private boolean isBarreiraItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("barreira");
    }

    private boolean isCargaItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("carga") && text.contains("vento");
    }

    private boolean isAncoraItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("ancora");
    }

    private boolean isMinaItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("mina") && text.contains("impacto");
    }

    private boolean isBastaoItem(ItemStack item, String itemName) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("bastao") && text.contains("ponte");
    }

    /**
     * Unlike the other name checks, this one also requires the item to be an ender pearl.
     */
    private boolean isPerolaItem(ItemStack item, String itemName) {
        if (item == null || item.getType() != Material.ENDER_PEARL) {
            return false;
        }
        String text = itemName == null ? "" : itemName.toLowerCase(Locale.ROOT);
        return text.contains("instavel");
    }

    /**
     * Dispatches an editor click by session step (TIMES, GERADORES, LIMITES), held material and
     * action, and returns true when the click was consumed so the caller cancels the event. Order
     * matters: in TIMES a diamond block sets the upgrades NPC before the generator branch is
     * reached, and a compass or ender pearl in any step falls through to setting the arena lobby.
     */
    private boolean handleEditorInteract(PlayerInteractEvent event, SessaoEdicao session) {
        Player player = event.getPlayer();
        Action action = event.getAction();
        ItemStack item = event.getItem();
        if (item == null) {
            return false;
        }
        Arena arena = session.getArena();
        Block clicked = event.getClickedBlock();
        boolean timesStep = session.getEtapa() == SessaoEdicao.EtapaEdicao.TIMES;
        boolean geradoresStep = session.getEtapa() == SessaoEdicao.EtapaEdicao.GERADORES;
        boolean limitesStep = session.getEtapa() == SessaoEdicao.EtapaEdicao.LIMITES;

        // Each corner click tries to finish the step. The arena is finalized only once both
        // corners are set.
        if (limitesStep && item.getType() == Material.GOLD_AXE && clicked != null) {
            Location loc = clicked.getLocation();
            if (action == Action.LEFT_CLICK_BLOCK) {
                // The corrected location is stored both in the session and on the arena, so
                // finishLimitsStep and saveArena see the same corner.
                Location fixed = arenaManager.fixLocationWorld(arena, loc);
                session.setPos1(fixed);
                arena.setLimitePos1(fixed);
                player.sendMessage(ChatUtil.colorize("&aPos1 definida: &f" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ()));
                finishLimitsStep(player, session);
                return true;
            }
            if (action == Action.RIGHT_CLICK_BLOCK) {
                Location fixed = arenaManager.fixLocationWorld(arena, loc);
                session.setPos2(fixed);
                arena.setLimitePos2(fixed);
                player.sendMessage(ChatUtil.colorize("&aPos2 definida: &f" + loc.getBlockX() + "," + loc.getBlockY() + "," + loc.getBlockZ()));
                finishLimitsStep(player, session);
                return true;
            }
        }

        // Any non-physical click with a nether star sets the team spawn on the ground under the
        // player's feet, not at the clicked block.
        if (timesStep && item.getType() == Material.NETHER_STAR && action != Action.PHYSICAL) {
            TimeArena config = arena.getTime(session.getTimeSelecionado());
            config.setSpawn(arenaManager.fixLocationWorld(arena, getTargetGroundLocation(player)));
            player.sendMessage(ChatUtil.colorize("&aSpawn do time " + session.getTimeSelecionado().colorido()
                    + " &adefinido em &f" + describeLocation(config.getSpawn()) + "&a."));
            refreshEditorStep(player, session);
            return true;
        }

        // A bed right-clicked on a block sets the team's bed, indicator and island centre; the
        // team is read from the colored block under the bed.
        if (timesStep && item.getType() == Material.BED && action == Action.RIGHT_CLICK_BLOCK && clicked != null) {
            CorTime detectedTeam = findBedTeam(clicked);
            // A bed over another team's color is refused, so the selected team keeps its previous
            // bed.
            if (detectedTeam != null && detectedTeam != session.getTimeSelecionado()) {
                player.sendMessage(ChatUtil.colorize("&cA cama clicada pertence ao time " + detectedTeam.colorido()
                        + " &cmas o time selecionado e " + session.getTimeSelecionado().colorido() + "&c."));
                player.sendMessage(ChatUtil.colorize("&eUse o seletor de time antes de salvar essa cama para evitar progresso falso."));
                return true;
            }
            // With no recognisable color below, the bed is still saved for the selected team after
            // a warning.
            if (detectedTeam == null) {
                player.sendMessage(ChatUtil.colorize("&eNao foi encontrada uma cor valida sob a cama. Mantendo o time atual: "
                        + session.getTimeSelecionado().colorido()));
            }
            // Cloned before correction so the clicked block's own location object is left as it
            // was.
            TimeArena config = arena.getTime(session.getTimeSelecionado());
            Location bed = arenaManager.fixLocationWorld(arena, clicked.getLocation().clone());
            config.setCama(bed);
            // The indicator sits one block under the bed's block centre, and the island centre is
            // that block centre. An unset island radius is taken from arenaManager.getDefaultIslandRadius().
            config.setIndicador(bed.clone().add(0.5D, -1.0D, 0.5D));
            config.setCentroIlha(bed.clone().add(0.5D, 0.0D, 0.5D));
            config.setRaioIlha(arenaManager.clampRadius(config.getRaioIlha() <= 0 ? arenaManager.getDefaultIslandRadius() : config.getRaioIlha()));
            player.sendMessage(ChatUtil.colorize("&aCama do time " + session.getTimeSelecionado().colorido()
                    + " &adefinida com ilha detectada automaticamente."));
            refreshEditorStep(player, session);
            return true;
        }

        // Wool opens the team selector on right click in air or on a block.
        if (timesStep && item.getType() == Material.WOOL && (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR)) {
            arenaManager.openTeamSelector(player);
            return true;
        }

        // Left-clicking with a diamond or emerald block removes the nearest generator of that type
        // within 4 blocks, then saves, gives the editor items again and respawns holograms.
        if (geradoresStep && clicked != null && action == Action.LEFT_CLICK_BLOCK
                && (item.getType() == Material.DIAMOND_BLOCK || item.getType() == Material.EMERALD_BLOCK)) {
            TipoGerador type = item.getType() == Material.DIAMOND_BLOCK ? TipoGerador.DIAMANTE : TipoGerador.ESMERALDA;
            // The radius is measured from the generator to the top centre of the clicked block,
            // the same anchor used when generators are added.
            GeradorArena nearest = findNearestGenerator(arena, type, clicked.getLocation(), 4.0D);
            if (nearest == null) {
                player.sendMessage(ChatUtil.colorize("&eNenhum gerador de " + type.name().toLowerCase() + " encontrado perto desse bloco para remover."));
                return true;
            }
            arena.getGeradores().remove(nearest);
            arenaManager.saveEditedArena(arena);
            arenaManager.giveEditorItems(player, session);
            refreshHolograms(arena);
            player.sendMessage(ChatUtil.colorize("&cGerador de " + type.name().toLowerCase() + " removido. Agora ha &f"
                    + arenaManager.countGenerators(arena, type) + " &cgerador(es) desse tipo."));
            return true;
        }

        // Chest or gold block sets the shop NPC position, either on top of the clicked block or
        // just in front of the player; changing an existing position needs a second click through
        // confirmReplacement.
        if (timesStep && action != Action.PHYSICAL && (item.getType() == Material.CHEST || item.getType() == Material.GOLD_BLOCK)) {
            TimeArena config = arena.getTime(session.getTimeSelecionado());
            Location npc = arenaManager.fixLocationWorld(arena, getPlacementLocation(player, clicked, action));
            if (!confirmReplacement(player, session, session.getTimeSelecionado(), "LOJA", "loja", config.getLoja(), npc)) {
                return true;
            }
            config.setLoja(npc);
            player.sendMessage(ChatUtil.colorize("&aNPC da loja do time " + session.getTimeSelecionado().colorido()
                    + " &adefinido em &f" + describeLocationPrecise(npc) + "&a."));
            refreshEditorStep(player, session);
            return true;
        }

        // In the TIMES step a diamond block or enchanted book is the upgrades NPC tool, and this
        // branch catches every non-physical action.
        if (timesStep && action != Action.PHYSICAL && (item.getType() == Material.DIAMOND_BLOCK || item.getType() == Material.ENCHANTED_BOOK)) {
            TimeArena config = arena.getTime(session.getTimeSelecionado());
            Location npc = arenaManager.fixLocationWorld(arena, getPlacementLocation(player, clicked, action));
            if (!confirmReplacement(player, session, session.getTimeSelecionado(), "UPGRADES", "loja de upgrades", config.getLojaUpgrades(), npc)) {
                return true;
            }
            config.setLojaUpgrades(npc);
            player.sendMessage(ChatUtil.colorize("&aNPC de upgrades do time " + session.getTimeSelecionado().colorido()
                    + " &adefinido em &f" + describeLocationPrecise(npc) + "&a."));
            refreshEditorStep(player, session);
            return true;
        }

        // The remaining tools act only on right clicks on a block.
        if (clicked != null && action == Action.RIGHT_CLICK_BLOCK) {
            if (timesStep && item.getType() == Material.IRON_BLOCK) {
                TimeArena config = arena.getTime(session.getTimeSelecionado());
                // Generators are stored at the top centre of the clicked block: block (4,70,8)
                // gives (4.5,71,8.5).
                Location generator = arenaManager.fixLocationWorld(arena, clicked.getLocation().clone().add(0.5D, 1.0D, 0.5D));
                if (!confirmReplacement(player, session, session.getTimeSelecionado(), "FORJA", "forja", config.getGeradorTime(), generator)) {
                    return true;
                }
                config.setGeradorTime(generator);
                player.sendMessage(ChatUtil.colorize("&aGerador do time " + session.getTimeSelecionado().colorido() + " &adefinido."));
                refreshEditorStep(player, session);
                return true;
            }

            // Outside TIMES an enchanted book does nothing but still consumes the click; a diamond
            // block adds a diamond generator in any step other than TIMES.
            if (item.getType() == Material.DIAMOND_BLOCK || item.getType() == Material.ENCHANTED_BOOK) {
                if (timesStep) {
                    return true;
                }
                if (item.getType() != Material.DIAMOND_BLOCK) {
                    return true;
                }

                Location generator = arenaManager.fixLocationWorld(arena, clicked.getLocation().clone().add(0.5D, 1.0D, 0.5D));
                // Duplicates are detected by block coordinates and type, so two clicks on the same
                // block add only one generator.
                if (hasGeneratorAt(arena, TipoGerador.DIAMANTE, generator)) {
                    player.sendMessage(ChatUtil.colorize("&eJa existe um gerador de diamante nesse local."));
                    return true;
                }

                arena.getGeradores().add(new GeradorArena(TipoGerador.DIAMANTE, generator, null));
                player.sendMessage(ChatUtil.colorize("&aGerador de diamante adicionado. Total: &f"
                        + arenaManager.countGenerators(arena, TipoGerador.DIAMANTE)));
                arenaManager.saveEditedArena(arena);
                arenaManager.giveEditorItems(player, session);
                refreshHolograms(arena);
                return true;
            }

            // Emerald generators are added only in the GERADORES step.
            if (item.getType() == Material.EMERALD_BLOCK && geradoresStep) {
                Location generator = arenaManager.fixLocationWorld(arena, clicked.getLocation().clone().add(0.5D, 1.0D, 0.5D));
                if (hasGeneratorAt(arena, TipoGerador.ESMERALDA, generator)) {
                    player.sendMessage(ChatUtil.colorize("&eJa existe um gerador de esmeralda nesse local."));
                    return true;
                }
                arena.getGeradores().add(new GeradorArena(TipoGerador.ESMERALDA, generator, null));
                player.sendMessage(ChatUtil.colorize("&aGerador de esmeralda adicionado. Total: &f"
                        + arenaManager.countGenerators(arena, TipoGerador.ESMERALDA)));
                arenaManager.saveEditedArena(arena);
                arenaManager.giveEditorItems(player, session);
                refreshHolograms(arena);
                return true;
            }
            // Auto configuration places teams around the player's position within
            // autoConfigRadius, and only while sneaking; a plain click only shows a hint.
            if (item.getType() == Material.SLIME_BALL && timesStep) {
                if (player.isSneaking()) {
                    arenaManager.placeTeams(arena, player.getLocation().clone(), autoConfigRadius);
                    player.sendMessage(ChatUtil.colorize("&aAuto configuracao aplicada para times ao redor do centro."));
                    refreshEditorStep(player, session);
                    return true;
                }
                player.sendMessage(ChatUtil.colorize("&eUse agachado + clique para auto configurar as ilhas dos times."));
                return true;
            }
            // Blaze powder moves on to LIMITES only when hasEnoughGenerators agrees; otherwise it
            // prints the current diamond and emerald counts.
            if (item.getType() == Material.BLAZE_POWDER && geradoresStep) {
                if (!arenaManager.hasEnoughGenerators(arena)) {
                    player.sendMessage(ChatUtil.colorize("&cAinda faltam geradores para concluir essa etapa."));
                    player.sendMessage(ChatUtil.colorize("&7Diamantes: &f" + arenaManager.countGenerators(arena, TipoGerador.DIAMANTE)
                            + " &7| Esmeraldas: &f" + arenaManager.countGenerators(arena, TipoGerador.ESMERALDA)));
                    arenaManager.giveEditorItems(player, session);
                    return true;
                }
                session.setEtapa(SessaoEdicao.EtapaEdicao.LIMITES);
                arenaManager.giveEditorItems(player, session);
                player.sendMessage(ChatUtil.colorize("&aEtapa de geradores concluida! Agora defina pos1 e pos2."));
                return true;
            }
            // Sets the deathmatch centre at the top centre of the clicked block and saves straight
            // away.
            if (item.getType() == Material.BLAZE_ROD && limitesStep) {
                arena.setDeathmatchCentro(arenaManager.fixLocationWorld(arena, clicked.getLocation().clone().add(0.5D, 1.0D, 0.5D)));
                player.sendMessage(ChatUtil.colorize("&aArea de deathmatch definida."));
                arenaManager.saveEditedArena(arena);
                return true;
            }
        }

        // A compass or ender pearl in any step, and with any non-physical action not claimed
        // above, sets the arena lobby at the player's position.
        if (item.getType() != Material.COMPASS && item.getType() != Material.ENDER_PEARL) {
            return false;
        }
        if (action == Action.PHYSICAL) {
            return false;
        }

        arenaManager.setArenaLobby(arena, player.getLocation().clone(), true);
        player.sendMessage(ChatUtil.colorize("&aLobby da arena definido em &f" + describeLocation(player.getLocation()) + "&a."));
        arenaManager.giveEditorItems(player, session);
        return true;
    }

    /**
     * Only acts during the TIMES step. It saves, and once isFullyConfigured is true it moves the
     * session to GERADORES; otherwise it reports whether the selected team is complete.
     */
    private void refreshEditorStep(Player player, SessaoEdicao session) {
        if (session.getEtapa() != SessaoEdicao.EtapaEdicao.TIMES) {
            return;
        }
        Arena arena = session.getArena();
        arenaManager.saveEditedArena(arena);

        // The arena is saved again after the step change, and the editor items are replaced for
        // the new step.
        if (arenaManager.isFullyConfigured(arena)) {
            session.setEtapa(SessaoEdicao.EtapaEdicao.GERADORES);
            arenaManager.saveEditedArena(arena);
            arenaManager.giveEditorItems(player, session);
            player.sendMessage(ChatUtil.colorize("&aTodos os " + arena.limiteTimesEfetivo()
                    + " times desse modo foram configurados! Agora defina os geradores globais de diamante e esmeralda."));
            return;
        }

        arenaManager.giveEditorItems(player, session);
        TimeArena config = arena.getTime(session.getTimeSelecionado());
        if (config != null && config.configurado()) {
            player.sendMessage(ChatUtil.colorize("&aTime atual completo. Use o seletor para escolher o proximo time."));
            return;
        }
        if (config != null) {
            // The total of 7 is printed as fixed text; the progress count comes from
            // camposConfigurados.
            player.sendMessage(ChatUtil.colorize("&7Progresso do time atual: &f" + config.camposConfigurados() + "/7"));
        }
    }

    /**
     * Samples the block 0.2 below the feet and returns its centre, 1.1 above the block's base,
     * with the player's yaw and level pitch. Feet at y=65.0 sample block 64, giving y=65.1.
     */
    private Location getTargetGroundLocation(Player player) {
        Location loc = player.getLocation().clone();
        Block below = loc.clone().subtract(0.0D, 0.2D, 0.0D).getBlock();
        double y = below.getY() + 1.1D;
        return new Location(loc.getWorld(), below.getX() + 0.5D, y, below.getZ() + 0.5D, loc.getYaw(), 0.0F);
    }

    /**
     * A right click on a block gives that block's top centre; any other action gives a point 1.15
     * blocks ahead of the feet, horizontally. While airborne the Y is floored first, so 66.7
     * becomes 66.0. Pitch is always 0.
     */
    private Location getPlacementLocation(Player player, Block clicked, Action action) {
        Location loc = player.getLocation().clone();
        if (!player.isOnGround()) {
            loc.setY(Math.floor(loc.getY()));
        }
        loc.setPitch(0.0F);
        // The yaw from the player is kept so the NPC faces the same way the editor did.
        if (action == Action.RIGHT_CLICK_BLOCK && clicked != null) {
            return new Location(clicked.getWorld(), clicked.getX() + 0.5D, clicked.getY() + 1.0D, clicked.getZ() + 0.5D, loc.getYaw(), 0.0F);
        }
        // The look vector is flattened to horizontal, with directionFromYaw as a fallback when
        // nothing is left of it.
        org.bukkit.util.Vector front = loc.getDirection().clone();
        front.setY(0.0D);
        if (front.lengthSquared() <= 0.0001D) {
            front = directionFromYaw(loc.getYaw());
        } else {
            front.normalize();
        }
        loc.add(front.multiply(1.15D));
        return new Location(loc.getWorld(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), 0.0F);
    }

    /**
     * Follows the Bukkit yaw convention: yaw 0 gives (0,0,1), i.e. +Z, and yaw 90 gives (-1,0,0),
     * i.e. -X.
     */
    private org.bukkit.util.Vector directionFromYaw(float yaw) {
        double rad = Math.toRadians(yaw);
        return new org.bukkit.util.Vector(-Math.sin(rad), 0.0D, Math.cos(rad));
    }

    /**
     * Called after each corner click in LIMITES. With a corner still missing it only saves; with
     * both set it calls saveArena and ends the edit session if the returned problem list is empty,
     * otherwise it prints each problem.
     */
    private void finishLimitsStep(Player player, SessaoEdicao session) {
        if (session.getEtapa() != SessaoEdicao.EtapaEdicao.LIMITES) {
            return;
        }
        if (session.getPos1() == null || session.getPos2() == null) {
            arenaManager.saveEditedArena(session.getArena());
            return;
        }

        // An empty list means the arena passed the checks in saveArena.
        java.util.List<String> problems = arenaManager.saveArena(player);
        if (!problems.isEmpty()) {
            player.sendMessage(ChatUtil.colorize("&cA arena ainda nao pode ser finalizada. Corrija:"));
            for (String problem : problems) {
                player.sendMessage(ChatUtil.colorize("&7- " + problem));
            }
            return;
        }

        arenaManager.endEditSession(player);
        player.updateInventory();
        player.sendMessage(ChatUtil.colorize("&aArena finalizada e salva com sucesso."));
    }

    /**
     * Reads the team color from the block under the clicked half first, then from the block under
     * the other half of the bed.
     */
    private CorTime findBedTeam(Block bedBlock) {
        if (bedBlock == null) {
            return null;
        }

        CorTime direct = getWoolTeam(bedBlock.getRelative(0, -1, 0));
        if (direct != null) {
            return direct;
        }

        // getOtherBedHalf returns null for a block that is not a bed, so only the direct check
        // applies then.
        Block otherHalf = getOtherBedHalf(bedBlock);
        if (otherHalf != null) {
            return getWoolTeam(otherHalf.getRelative(0, -1, 0));
        }
        return null;
    }

    /**
     * Only wool, stained clay, stained glass and stained panes count. The block's data value is
     * compared with each team's getDataLa, and the first team in enum order with the same value
     * wins.
     */
    private CorTime getWoolTeam(Block under) {
        if (under == null) {
            return null;
        }
        Material type = under.getType();
        if (type != Material.WOOL
                && type != Material.STAINED_CLAY
                && type != Material.STAINED_GLASS
                && type != Material.STAINED_GLASS_PANE) {
            return null;
        }
        // Block data in this API is the legacy 0–15 color value for these materials.
        byte data = under.getData();
        for (CorTime team : CorTime.values()) {
            if (((byte) team.getDataLa()) == data) {
                return team;
            }
        }
        return null;
    }

    // Bed data: the low two bits hold the facing, bit 8 marks the head half.
    private Block getOtherBedHalf(Block bedBlock) {
        if (bedBlock == null || bedBlock.getType() != Material.BED_BLOCK) {
            return null;
        }

        // Example: data 0 is a foot half facing 0, so the head is at dz=+1; data 8 is the head of
        // the same bed, and the sign flip below sends it back to the foot at dz=-1.
        byte data = bedBlock.getData();
        int facing = data & 3;
        boolean head = (data & 0x8) != 0;
        int dx = 0;
        int dz = 0;

        switch (facing) {
            case 0:
                dz = 1;
                break;
            case 1:
                dx = -1;
                break;
            case 2:
                dz = -1;
                break;
            case 3:
                dx = 1;
                break;
            default:
                break;
        }

        // The offsets above point from the foot to the head, so they are reversed when the clicked
        // half is already the head.
        if (head) {
            dx *= -1;
            dz *= -1;
        }

        return bedBlock.getRelative(dx, 0, dz);
    }

    /**
     * Protects an existing NPC or forge position from accidental overwrite. With nothing set yet
     * it allows the change and clears any pending confirmation; the same block is refused; a
     * different block needs a second click on that same block, accepted when
     * session.confirmarSubstituicao returns true for its marker.
     */
    private boolean confirmReplacement(Player player, SessaoEdicao session, CorTime team, String kind, String label, Location current, Location next) {
        if (current == null) {
            session.limparConfirmacaoSubstituicao();
            return true;
        }

        // Clicking the current position again clears any pending confirmation and leaves the
        // location unchanged.
        if (isSameBlock(current, next)) {
            session.limparConfirmacaoSubstituicao();
            player.sendMessage(ChatUtil.colorize("&eA " + label + " do time " + team.colorido() + " &eja esta definida nesse local."));
            return false;
        }

        // The marker joins kind, team, world and block coordinates, e.g. "LOJA:RED:world:4:71:8",
        // so a second click only matches the same tool, team and block. The team name comes from
        // CorTime.name().
        String marker = kind + ":" + team.name() + ":" + next.getWorld().getName() + ":" + next.getBlockX() + ":" + next.getBlockY() + ":" + next.getBlockZ();
        if (session.confirmarSubstituicao(marker)) {
            player.sendMessage(ChatUtil.colorize("&aSubstituicao confirmada para a " + label + " do time " + team.colorido() + "&a."));
            return true;
        }

        // The confirmation window is in milliseconds: the default 10 s gives 10000.
        session.registrarConfirmacaoSubstituicao(marker, replaceConfirmSeconds * 1000L);
        player.sendMessage(ChatUtil.colorize("&eA " + label + " do time " + team.colorido() + " &eja estava definida em &f" + describeLocation(current) + "&e."));
        player.sendMessage(ChatUtil.colorize("&7Clique novamente no novo local em ate &f" + replaceConfirmSeconds + "s &7para confirmar a substituicao."));
        return false;
    }

    /**
     * Matches on type and block coordinates only; the generator's exact fractional position does
     * not matter.
     */
    private boolean hasGeneratorAt(Arena arena, TipoGerador type, Location location) {
        for (GeradorArena generator : arena.getGeradores()) {
            if (generator.getTipo() == type && isSameBlock(generator.getLocal(), location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the closest generator of the given type in the same world as the click, or null. The
     * limit starts at maxDistance squared (4 blocks → 16), and since the test is <=, the later of
     * two equally close generators wins.
     */
    private GeradorArena findNearestGenerator(Arena arena, TipoGerador type, Location clickedLocation, double maxDistance) {
        GeradorArena best = null;
        double bestDistance = maxDistance * maxDistance;
        for (GeradorArena generator : arena.getGeradores()) {
            if (generator.getTipo() != type || generator.getLocal() == null || clickedLocation == null) {
                continue;
            }
            if (generator.getLocal().getWorld() == null || clickedLocation.getWorld() == null
                    || !generator.getLocal().getWorld().getName().equalsIgnoreCase(clickedLocation.getWorld().getName())) {
                continue;
            }
            // Measured against the clicked block's top centre, the point where a generator placed
            // on that block would be stored.
            double distance = generator.getLocal().distanceSquared(clickedLocation.clone().add(0.5D, 1.0D, 0.5D));
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = generator;
            }
        }
        return best;
    }

    /**
     * World names are compared ignoring case, and only whole-block coordinates are checked, so
     * (4.1,71,8) and (4.9,71.5,8.2) count as the same block.
     */
    private boolean isSameBlock(Location left, Location right) {
        if (left == null || right == null || left.getWorld() == null || right.getWorld() == null) {
            return false;
        }
        return left.getWorld().getName().equalsIgnoreCase(right.getWorld().getName())
                && left.getBlockX() == right.getBlockX()
                && left.getBlockY() == right.getBlockY()
                && left.getBlockZ() == right.getBlockZ();
    }

    private String describeLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "desconhecido";
        }
        return location.getWorld().getName() + " "
                + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * Locale.US fixes the decimal separator as '.', whatever the server locale is.
     */
    private String describeLocationPrecise(Location location) {
        if (location == null || location.getWorld() == null) {
            return "desconhecido";
        }
        return location.getWorld().getName() + " x=" + String.format(Locale.US, "%.2f", location.getX())
                + " y=" + String.format(Locale.US, "%.2f", location.getY())
                + " z=" + String.format(Locale.US, "%.2f", location.getZ());
    }

    /**
     * The cooldown is checked before the item is consumed, so a refused use costs nothing. With an
     * 8 s cooldown and the last use 3000 ms ago, remaining is 5000 ms and the bar shows "5s".
     */
    private void useEstilingue(Player player) {
        long now = System.currentTimeMillis();
        Long last = estilingueCooldowns.get(player.getUniqueId());
        // Multiplying by 1000L keeps the product in long arithmetic.
        if (last != null && now - last < estilingueCooldownSeconds * 1000L) {
            long remaining = estilingueCooldownSeconds * 1000L - (now - last);
            NmsPackets.sendActionBar(player, "&cEstilingue: &f" + formatDuration(remaining));
            return;
        }

        if (!consumeHeldItem(player, 1)) {
            return;
        }

        estilingueCooldowns.put(player.getUniqueId(), now);
        startEstilingueCountdown(player, now + (estilingueCooldownSeconds * 1000L));

        // The launch uses the look direction: its horizontal part sets the heading and its Y part,
        // clamped to -0.35..0.85, scales both strengths.
        org.bukkit.util.Vector forward = player.getLocation().getDirection().normalize();
        org.bukkit.util.Vector horizontal = forward.clone().setY(0.0D);
        if (horizontal.lengthSquared() <= 0.0001D) {
            horizontal = new org.bukkit.util.Vector(0.0D, 0.0D, 1.0D);
        } else {
            horizontal.normalize();
        }

        // Example with the defaults and lookUp 0.5: horizontal 3.2 × (0.92 + 0.07) = 3.168,
        // vertical 0.95 + 0.22 + 0.21 = 1.38.
        double lookUp = Math.max(-0.35D, Math.min(0.85D, forward.getY()));
        org.bukkit.util.Vector boost = horizontal.multiply(estilingueHorizontal * (0.92D + Math.max(0.0D, lookUp) * 0.14D));
        double vertical = estilingueVertical + 0.22D + Math.max(0.0D, lookUp) * 0.42D;
        // Looking clearly downward (Y below -0.2) replaces the vertical with estilingueVertical +
        // 0.08, i.e. 1.03 at the default 0.95.
        if (forward.getY() < -0.2D) {
            vertical = Math.max(estilingueVertical, estilingueVertical + 0.08D);
        }
        boost.setY(vertical);

        // Five seconds of fall immunity cover the landing after the launch.
        fallImmunityUntil.put(player.getUniqueId(), System.currentTimeMillis() + (5L * 1000L));
        player.setFallDistance(0.0F);
        player.setVelocity(boost);
        antiCheat.aplicarGracaEstilingue(player);
        player.playSound(player.getLocation(), Sound.FIREWORK_LAUNCH, 0.8F, 1.35F);
    }

    /**
     * Pushes the player back toward the last grounded position recorded by onPlayerMove. It needs
     * a point in the same world, between 2 blocks and ganchoMaxRange away, and consumes the item
     * only after all checks pass.
     */
    private void useGanchoRetorno(Player player, Arena arena) {
        if (player == null || arena == null) {
            return;
        }
        Location saved = returnPoints.get(player.getUniqueId());
        if (saved == null || saved.getWorld() == null || player.getWorld() == null
                || !saved.getWorld().getName().equalsIgnoreCase(player.getWorld().getName())) {
            NmsPackets.sendActionBar(player, "&cGancho: nenhum ponto seguro recente.");
            return;
        }
        // Distance is measured in three dimensions, so a point straight below counts its full
        // height.
        double distance = player.getLocation().distance(saved);
        if (distance < 2.0D) {
            NmsPackets.sendActionBar(player, "&eGancho: voce ja esta perto do retorno.");
            return;
        }
        if (distance > ganchoMaxRange) {
            NmsPackets.sendActionBar(player, "&cGancho: o retorno ficou muito distante.");
            return;
        }
        if (!consumeHeldItem(player, 1)) {
            return;
        }
        // Only the horizontal direction to the point is kept, since the Y component is replaced by
        // ganchoVertical afterwards.
        org.bukkit.util.Vector direction = saved.clone().add(0.0D, 0.7D, 0.0D).toVector().subtract(player.getLocation().toVector());
        direction.setY(0.0D);
        if (direction.lengthSquared() <= 0.0001D) {
            direction = player.getLocation().getDirection().clone().multiply(-1.0D);
            direction.setY(0.0D);
        } else {
            direction.normalize();
        }
        // Horizontal speed grows with distance up to ganchoHorizontal: at 10 blocks 1.10 + 1.1 =
        // 2.2 stays under the default 2.35, while at 20 blocks 3.3 is capped to 2.35.
        direction.multiply(Math.min(ganchoHorizontal, 1.10D + distance * 0.11D));
        direction.setY(ganchoVertical);
        player.setFallDistance(0.0F);
        player.setVelocity(direction);
        fallImmunityUntil.put(player.getUniqueId(), System.currentTimeMillis() + 4500L);
        antiCheat.aplicarGracaGanchoRetorno(player);
        player.playSound(player.getLocation(), Sound.ENDERMAN_TELEPORT, 0.7F, 1.55F);
    }

    /**
     * Shows a live countdown on the action bar until endAt, then "ready" once, and stops. Any
     * earlier countdown for the player is cancelled first.
     */
    private void startEstilingueCountdown(Player player, long endAt) {
        if (player == null) {
            return;
        }
        cancelEstilingueTask(player.getUniqueId());
        final UUID playerId = player.getUniqueId();
        // Runs immediately and then every 4 ticks. The player is looked up by id on each run, so a
        // player who has gone offline ends the task.
        int taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
            @Override
            public void run() {
                Player live = plugin.getServer().getPlayer(playerId);
                if (live == null || !live.isOnline()) {
                    cancelEstilingueTask(playerId);
                    return;
                }
                long remaining = endAt - System.currentTimeMillis();
                if (remaining <= 0L) {
                    NmsPackets.sendActionBar(live, "&aEstilingue pronto!");
                    cancelEstilingueTask(playerId);
                    return;
                }
                NmsPackets.sendActionBar(live, "&eRecarga do estilingue: &f" + formatDuration(remaining));
            }
        }, 0L, 4L);
        estilingueTasks.put(playerId, taskId);
    }

    private void cancelEstilingueTask(UUID playerId) {
        Integer existing = estilingueTasks.remove(playerId);
        if (existing != null) {
            plugin.getServer().getScheduler().cancelTask(existing);
        }
    }

    /**
     * One decimal, at least 0.1 s, with a trailing ".0" dropped: 5000 ms gives "5s", 1234 ms gives
     * "1.2s" and 30 ms gives "0.1s".
     */
    private String formatDuration(long millis) {
        double seconds = Math.max(0.1D, millis / 1000.0D);
        String text = String.format(Locale.US, "%.1f", seconds);
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }
        return text + "s";
    }

    /**
     * Recognises control items only by stripped display name, compared ignoring case against the
     * configured names and the fixed names listed here.
     */
    private boolean isControlItem(ItemStack item) {
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return false;
        }
        String name = ChatUtil.stripColors(item.getItemMeta().getDisplayName());
        return menuItemName.equalsIgnoreCase(name)
                || leaveItemName.equalsIgnoreCase(name)
                || lobbyItemName.equalsIgnoreCase(name)
                || shopItemName.equalsIgnoreCase(name)
                || upgradesItemName.equalsIgnoreCase(name)
                || "Selecionar Time".equalsIgnoreCase(name)
                || "Menu da Sala".equalsIgnoreCase(name)
                || "Lobby da Arena".equalsIgnoreCase(name);
    }

    /**
     * Throws an egg from the player's look direction at ovoPonteSpeed and runs a task every tick,
     * starting one tick later, that lays the player's team wool under the egg's path. The item is
     * consumed before anything is thrown.
     */
    private void useOvoPonte(Player player, final Arena arena) {
        if (!consumeHeldItem(player, 1)) {
            return;
        }

        final Egg egg = player.launchProjectile(Egg.class);
        egg.setVelocity(player.getLocation().getDirection().normalize().multiply(ovoPonteSpeed));
        eggOwners.put(egg.getUniqueId(), player.getUniqueId());

        // Each tick lays wool along the path the egg travelled since the previous tick.
        final Location[] lastLocation = new Location[] { player.getLocation().clone() };
        new BukkitRunnable() {
            @Override
            public void run() {
                // Once the match stops, the player goes offline or the player moves to another
                // arena, the egg is removed and no more wool is laid.
                if (!isArenaRunning(arena) || !player.isOnline() || !arenaManager.isSameArena(arenaManager.findPlayerArena(player), arena)) {
                    eggOwners.remove(egg.getUniqueId());
                    if (egg.isValid()) {
                        egg.remove();
                    }
                    cancel();
                    return;
                }

                // On landing or death the segment travelled since the last tick is still filled,
                // so the bridge reaches the impact point.
                if (!egg.isValid() || egg.isDead() || egg.isOnGround()) {
                    placeBridgeBlocks(arena, player, lastLocation[0], egg.getLocation());
                    eggOwners.remove(egg.getUniqueId());
                    cancel();
                    return;
                }

                placeBridgeBlocks(arena, player, lastLocation[0], egg.getLocation());
                lastLocation[0] = egg.getLocation().clone();
            }
        }.runTaskTimer(plugin, 1L, 1L);
        player.playSound(player.getLocation(), Sound.CHICKEN_EGG_POP, 0.8F, 1.4F);
    }

    /**
     * Checks the cooldown, consumes the item and launches a fireball. The detonation is handled
     * here in code rather than by the vanilla explosion.
     */
    private void useFireballJump(Player player, Arena arena) {
        if (player == null || arena == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = fireballJumpCooldowns.get(player.getUniqueId());
        if (last != null) {
            long remaining = (fireballJumpCooldownSeconds * 1000L) - (now - last);
            if (remaining > 0L) {
                NmsPackets.sendActionBar(player, "&cFireball Jump em recarga: &f" + formatDuration(remaining));
                return;
            }
        }
        if (!consumeHeldItem(player, 1)) {
            return;
        }
        fireballJumpCooldowns.put(player.getUniqueId(), now);
        antiCheat.aplicarGracaFireballJump(player);

        Fireball fireball = player.launchProjectile(Fireball.class);
        // Yield 0 and no fire mean a vanilla explosion, if one happened, would break nothing and
        // set nothing alight; onEntityExplode cancels it in any case.
        fireball.setYield(0.0F);
        fireball.setIsIncendiary(false);
        fireball.setVelocity(player.getLocation().getDirection().normalize().multiply(fireballJumpSpeed));
        fireballOwners.put(fireball.getUniqueId(), player.getUniqueId());
        fireballs.put(fireball.getUniqueId(), fireball);
        // Both maps are filled before the watcher starts, because the watcher stops as soon as the
        // owner entry is missing.
        watchFireball(fireball.getUniqueId());
        player.playSound(player.getLocation(), Sound.GHAST_FIREBALL, 0.8F, 1.2F);
    }

    // Detonates the fireball after 80 ticks or once it touches the ground.
    private void watchFireball(final UUID fireballId) {
        // Runs every 2 ticks and adds 2 per run, so 80 ticks (four seconds) is reached on the 40th
        // run. It stops without exploding once the owner entry is gone, which means another path
        // already detonated the fireball, or once the entity is gone.
        new BukkitRunnable() {
            private int ticks;

            @Override
            public void run() {
                if (!fireballOwners.containsKey(fireballId)) {
                    cancel();
                    return;
                }

                Fireball fb = findFireball(fireballId);
                if (fb == null || !fb.isValid() || fb.isDead()) {
                    fireballOwners.remove(fireballId);
                    fireballs.remove(fireballId);
                    cancel();
                    return;
                }

                // Counts game ticks rather than runs because the task period is 2.
                ticks += 2;
                if (ticks < 80 && !fb.isOnGround()) {
                    return;
                }

                explodeFireball(fb);
                cancel();
            }
        }.runTaskTimer(plugin, 2L, 2L);
    }

    /**
     * Returns the cached reference while it is still valid; otherwise it scans every world and
     * refreshes the cache with what it finds.
     */
    private Fireball findFireball(UUID fireballId) {
        if (fireballId == null) {
            return null;
        }
        Fireball known = fireballs.get(fireballId);
        if (known != null && known.isValid() && !known.isDead()) {
            return known;
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Fireball && fireballId.equals(entity.getUniqueId())) {
                    fireballs.put(fireballId, (Fireball) entity);
                    return (Fireball) entity;
                }
            }
        }
        return null;
    }

    /**
     * An armed mine: owner, team, arena name and trigger point, the centre of the plate block 0.1
     * above its base. key equals both its activeMines key and the arena's placed-block key, and
     * expiresAt is in milliseconds.
     */
    private static final class ActiveMine {
        private final UUID ownerId;
        private final CorTime team;
        private final String arenaName;
        private final Location location;
        private final String key;
        private final long expiresAt;

        private ActiveMine(UUID ownerId, CorTime team, String arenaName, Location location, String key, long expiresAt) {
            this.ownerId = ownerId;
            this.team = team;
            this.arenaName = arenaName;
            this.location = location;
            this.key = key;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Snapshot of a barrier block taken right after placement; the material and data are compared
     * later, so a block changed since then is not cleared.
     */
    private static final class PlacedBlock {
        private final Location location;
        private final String key;
        private final Material material;
        private final byte data;

        private PlacedBlock(Location location, String key, Material material, byte data) {
            this.location = location;
            this.key = key;
            this.material = material;
            this.data = data;
        }
    }

    /**
     * Builds a short wall of team wool across the player's heading, 1.65 blocks ahead at foot
     * level, and removes it after barreiraDurationTicks. Only air blocks inside the arena bounds
     * are used, and the item is consumed only when at least one block fits.
     */
    private void useBarreira(Player player, Arena arena) {
        if (arena == null) {
            return;
        }
        CorTime team = arena.getTimeJogador().get(player.getUniqueId());
        if (team == null) {
            NmsPackets.sendActionBar(player, "&cBarreira: indisponivel para espectador.");
            return;
        }

        org.bukkit.util.Vector forward = player.getLocation().getDirection().clone();
        forward.setY(0.0D);
        if (forward.lengthSquared() <= 0.0001D) {
            forward = new org.bukkit.util.Vector(0.0D, 0.0D, 1.0D);
        } else {
            forward.normalize();
        }
        // Rotates the heading 90 degrees about the Y axis: a forward of (0,0,1) gives a lateral of
        // (-1,0,0).
        org.bukkit.util.Vector lateral = new org.bukkit.util.Vector(-forward.getZ(), 0.0D, forward.getX()).normalize();
        // Y is reset to the feet so the lowest row sits level with the player's feet.
        Location center = player.getLocation().clone().add(forward.clone().multiply(1.65D));
        center.setY(player.getLocation().getY());

        java.util.List<Location> planned = new ArrayList<Location>();
        for (int height = 0; height < barreiraHeight; height++) {
            // The side range is centred: width 3 gives offsets -1..1, width 2 gives 0..1, width 1
            // gives 0 only.
            for (int side = -((barreiraWidth - 1) / 2); side <= (barreiraWidth / 2); side++) {
                org.bukkit.util.Vector offset = lateral.clone().multiply(side);
                Block block = center.clone().add(offset).add(0.0D, height, 0.0D).getBlock();
                if (block.getType() != Material.AIR || !isInsideArenaBounds(arena, block)) {
                    continue;
                }
                planned.add(block.getLocation());
            }
        }

        if (planned.isEmpty()) {
            NmsPackets.sendActionBar(player, "&cBarreira: sem espaco para criar.");
            return;
        }
        if (!consumeHeldItem(player, 1)) {
            return;
        }

        final java.util.List<PlacedBlock> placed = new ArrayList<PlacedBlock>();
        for (Location loc : planned) {
            Block block = loc.getBlock();
            // Checked again because two offsets on a diagonal heading can fall in the same block;
            // the first placement fills it and the repeat is skipped.
            if (block.getType() != Material.AIR) {
                continue;
            }
            block.setType(Material.WOOL);
            block.setData((byte) team.getDataLa());
            arenaManager.recordPlacedBlock(player, block);
            String key = LocationUtil.toKey(block.getLocation());
            placedBlockKeys.add(key);
            placed.add(new PlacedBlock(block.getLocation().clone(), key, block.getType(), block.getData()));
        }

        // After barreiraDurationTicks (the default 90 is 4.5 s) the blocks are reverted and their
        // keys dropped.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Once the match is no longer running the blocks are left in place and only the
                // tracking keys are removed.
                boolean removeRealBlocks = isArenaRunning(arena);
                for (PlacedBlock placedBlock : placed) {
                    Block block = placedBlock.location.getBlock();
                    if (block == null) {
                        continue;
                    }
                    if (removeRealBlocks && block.getType() == placedBlock.material && block.getData() == placedBlock.data) {
                        block.setType(Material.AIR);
                    }
                    arena.getBlocosColocados().remove(placedBlock.key);
                    placedBlockKeys.remove(placedBlock.key);
                }
            }
        }.runTaskLater(plugin, barreiraDurationTicks);

        player.playSound(player.getLocation(), Sound.ANVIL_LAND, 0.45F, 1.8F);
    }

    /**
     * Consumes the item, then pushes every player of the same arena within a box of half-size
     * cargaRadius away from the user's position, teammates and enemies alike. The user gets the
     * self strengths.
     */
    private void useCargaVento(Player player, Arena arena) {
        if (arena == null || !consumeHeldItem(player, 1)) {
            return;
        }
        Location center = player.getLocation().clone();
        center.getWorld().playEffect(center, Effect.SMOKE, 4);
        center.getWorld().playSound(center, Sound.BAT_TAKEOFF, 0.9F, 1.6F);

        // getNearbyEntities takes half-sizes of a box, so corners up to cargaRadius × √3 away are
        // included.
        for (Entity entity : center.getWorld().getNearbyEntities(center, cargaRadius, cargaRadius, cargaRadius)) {
            if (!(entity instanceof Player)) {
                continue;
            }
            Player target = (Player) entity;
            if (!arenaManager.isSameArena(arenaManager.findPlayerArena(target), arena)) {
                continue;
            }
            boolean self = target.getUniqueId().equals(player.getUniqueId());
            org.bukkit.util.Vector push = target.getLocation().toVector().subtract(center.toVector());
            push.setY(0.0D);
            // A target standing exactly at the centre, normally the user, is pushed along the
            // user's horizontal look direction, and straight along +Z if that is vertical too.
            if (push.lengthSquared() <= 0.0001D) {
                push = player.getLocation().getDirection().clone();
                push.setY(0.0D);
            }
            if (push.lengthSquared() <= 0.0001D) {
                push = new org.bukkit.util.Vector(0.0D, 0.0D, 1.0D);
            }
            push.normalize();
            push.multiply(self ? cargaSelfHorizontal : cargaOtherHorizontal);
            push.setY(self ? cargaSelfVertical : cargaOtherVertical);
            target.setVelocity(push);
            target.setFallDistance(0.0F);
            // Fall immunity lasts five seconds for the user and three and a half for others.
            fallImmunityUntil.put(target.getUniqueId(), System.currentTimeMillis() + (self ? 5000L : 3500L));
            antiCheat.aplicarGracaCargaVento(target, self);
        }
    }

    /**
     * Consumes the item and marks the player as anchored until the deadline, which reduces
     * knockback in onAncoraKnockback. A task updates the action bar every 10 ticks until the
     * deadline.
     */
    private void useAncora(Player player, Arena arena) {
        if (arena == null || !consumeHeldItem(player, 1)) {
            return;
        }
        // Ticks become milliseconds at 50 each: the default 100 ticks gives 5000 ms.
        final long expiresAt = System.currentTimeMillis() + (ancoraDurationTicks * 50L);
        ancoraUntil.put(player.getUniqueId(), expiresAt);
        player.playSound(player.getLocation(), Sound.ANVIL_USE, 0.8F, 1.1F);
        new BukkitRunnable() {
            @Override
            public void run() {
                Long until = ancoraUntil.get(player.getUniqueId());
                // A newer activation replaces the deadline, so the older task sees a different
                // value and stops, leaving only the newest countdown running.
                if (until == null || until.longValue() != expiresAt) {
                    cancel();
                    return;
                }
                long remaining = expiresAt - System.currentTimeMillis();
                if (remaining <= 0L) {
                    ancoraUntil.remove(player.getUniqueId());
                    NmsPackets.sendActionBar(player, "&7Ancora encerrada.");
                    cancel();
                    return;
                }
                NmsPackets.sendActionBar(player, "&bAncora ativa: &f" + formatDuration(remaining));
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * Arms a pressure-plate mine on the clicked block. The cooldown comes first; then it needs a
     * right click on a block, air above it inside the bounds, and a team. The item is consumed
     * only after all of these pass, and the cooldown starts at the same moment.
     */
    private void useMinaImpacto(PlayerInteractEvent event, Player player, Arena arena) {
        if (arena == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = minaCooldowns.get(player.getUniqueId());
        // Example: with a 900 ms cooldown and the last use 400 ms ago, 500 ms remain and the use
        // is refused.
        if (last != null) {
            long remaining = minaCooldownMs - (now - last);
            if (remaining > 0L) {
                NmsPackets.sendActionBar(player, "&cMina de Impacto em recarga: &f" + formatDuration(remaining));
                return;
            }
        }
        // Clicking air is rejected because the plate goes on the block above the clicked one.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            NmsPackets.sendActionBar(player, "&eUse a mina clicando em um bloco.");
            return;
        }

        Block target = event.getClickedBlock().getRelative(BlockFace.UP);
        if (!isInsideArenaBounds(arena, target) || target.getType() != Material.AIR) {
            NmsPackets.sendActionBar(player, "&cNao ha espaco para armar a mina.");
            return;
        }

        CorTime team = arena.getTimeJogador().get(player.getUniqueId());
        if (team == null) {
            return;
        }
        if (!consumeHeldItem(player, 1)) {
            return;
        }

        // The cooldown time is the time taken at the start of this method, not after placement.
        minaCooldowns.put(player.getUniqueId(), now);
        target.setType(Material.STONE_PLATE);
        arenaManager.recordPlacedBlock(player, target);
        final String key = LocationUtil.toKey(target.getLocation());
        final ActiveMine mine = new ActiveMine(
                player.getUniqueId(),
                team,
                arena.getNome(),
                target.getLocation().clone().add(0.5D, 0.1D, 0.5D),
                key,
                System.currentTimeMillis() + (minaDurationTicks * 50L));
        activeMines.put(key, mine);
        player.playSound(player.getLocation(), Sound.CLICK, 0.65F, 1.7F);

        // Expiry task: runs once after minaDurationTicks and disarms the mine if it is still the
        // one registered under its key.
        new BukkitRunnable() {
            @Override
            public void run() {
                ActiveMine current = activeMines.get(key);
                // Identity comparison: if the mine was triggered, or replaced by a newer mine on
                // the same block, this task does nothing.
                if (current == null || current != mine) {
                    return;
                }
                // When the match is over only the registry entry is dropped; the plate itself is
                // not touched.
                if (!isArenaRunning(arena)) {
                    activeMines.remove(key);
                    return;
                }
                disarmMine(current, arena);
            }
        }.runTaskLater(plugin, minaDurationTicks);
    }

    /**
     * Lays team wool one block below the line ahead of the player, starting 1.15 blocks out and
     * stepping one block per item of length. The item is consumed only when at least one air block
     * inside the bounds is found.
     */
    private void useBastaoPonte(Player player, Arena arena) {
        if (arena == null) {
            return;
        }
        Location feet = player.getLocation().clone();
        org.bukkit.util.Vector direction = feet.getDirection().clone();
        direction.setY(0.0D);
        if (direction.lengthSquared() <= 0.0001D) {
            direction = new org.bukkit.util.Vector(0.0D, 0.0D, 1.0D);
        } else {
            direction.normalize();
        }
        // With the default length 6 the sampled points are 1.15, 2.15 … 6.15 blocks ahead, each
        // one block below foot level.
        Location cursor = feet.clone().add(direction.clone().multiply(1.15D));
        java.util.List<Block> targets = new ArrayList<Block>();
        // Blocks already filled or outside the bounds are skipped rather than ending the run, so
        // gaps in the bridge may remain.
        for (int i = 0; i < bastaoLength; i++) {
            Block block = cursor.clone().add(direction.clone().multiply(i)).subtract(0.0D, 1.0D, 0.0D).getBlock();
            if (!isInsideArenaBounds(arena, block) || block.getType() != Material.AIR) {
                continue;
            }
            targets.add(block);
        }
        if (targets.isEmpty()) {
            NmsPackets.sendActionBar(player, "&cBastao da Ponte: sem espaco para criar.");
            return;
        }
        if (!consumeHeldItem(player, 1)) {
            return;
        }
        for (Block block : targets) {
            placeTeamWool(arena, player, block);
        }
        player.playSound(player.getLocation(), Sound.DIG_WOOL, 0.8F, 1.45F);
    }

    /**
     * Teleports the player to the farthest open spot with ground along the line of sight, then
     * deals perolaDamage if it is above zero and gives three seconds of fall immunity. Nothing is
     * consumed when no spot is found.
     */
    private void usePerolaInstavel(Player player, Arena arena) {
        if (arena == null) {
            return;
        }
        Location target = findPerolaTarget(player, arena);
        if (target == null) {
            NmsPackets.sendActionBar(player, "&cPerola Instavel: sem destino seguro.");
            return;
        }
        if (!consumeHeldItem(player, 1)) {
            return;
        }
        player.teleport(target);
        if (perolaDamage > 0.0D) {
            player.damage(perolaDamage);
        }
        player.setFallDistance(0.0F);
        fallImmunityUntil.put(player.getUniqueId(), System.currentTimeMillis() + 3000L);
        antiCheat.aplicarGracaPerolaInstavel(player);
        player.playSound(player.getLocation(), Sound.ENDERMAN_TELEPORT, 0.8F, 1.35F);
    }

    /**
     * Takes the amount from whatever stack is in hand; it returns false only for an empty hand and
     * does not check which item it is. A stack of 1 leaves the hand empty, a stack of 5 leaves 4.
     */
    private boolean consumeHeldItem(Player player, int amount) {
        ItemStack current = player.getItemInHand();
        if (current == null || current.getType() == Material.AIR) {
            return false;
        }

        // The reduced stack is set back into the hand, and updateInventory sends the change to the
        // client right away.
        int left = current.getAmount() - amount;
        if (left <= 0) {
            player.setItemInHand(null);
        } else {
            current.setAmount(left);
            player.setItemInHand(current);
        }
        player.updateInventory();
        return true;
    }

    /**
     * Samples the straight line between two positions about four times per block, both ends
     * included, and lays wool one block under each sample. A 1.8-block segment gives ceil(7.2) = 8
     * steps, so 9 samples. Segments across different worlds are skipped.
     */
    private void placeBridgeBlocks(Arena arena, Player player, Location from, Location to) {
        if (arena == null || player == null || from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
            return;
        }
        if (!from.getWorld().getName().equalsIgnoreCase(to.getWorld().getName())) {
            return;
        }

        // At least one step, so a segment of zero length still fills the block under its single
        // point.
        int steps = Math.max(1, (int) Math.ceil(from.distance(to) * 4.0D));
        for (int i = 0; i <= steps; i++) {
            double progress = i / (double) steps;
            double x = from.getX() + ((to.getX() - from.getX()) * progress);
            double y = from.getY() + ((to.getY() - from.getY()) * progress);
            double z = from.getZ() + ((to.getZ() - from.getZ()) * progress);
            // Several samples usually fall in the same block; placeTeamWool skips blocks that are
            // no longer air.
            placeTeamWool(arena, player, new Location(from.getWorld(), x, y - 1.0D, z).getBlock());
        }
    }

    /**
     * Sets an air block to wool in the player's team color and records it through
     * recordPlacedBlock. Non-air blocks and players without a team are left alone.
     */
    private void placeTeamWool(Arena arena, Player player, Block under) {
        if (arena == null || player == null || under == null || under.getType() != Material.AIR) {
            return;
        }
        CorTime team = arena.getTimeJogador().get(player.getUniqueId());
        if (team == null) {
            return;
        }
        under.setType(Material.WOOL);
        under.setData((byte) team.getDataLa());
        arenaManager.recordPlacedBlock(player, under);
    }

    /**
     * Custom detonation of an ability fireball: removes the entity, breaks blocks players placed
     * nearby, and pushes every player of the owner's arena within fireballJumpRadius.
     */
    private void explodeFireball(Fireball fireball) {
        // Removing the owner entry first means any other detonation path that runs later finds no
        // owner and returns.
        UUID ownerId = fireballOwners.remove(fireball.getUniqueId());
        fireballs.remove(fireball.getUniqueId());
        if (ownerId == null) {
            return;
        }

        Player owner = plugin.getServer().getPlayer(ownerId);
        Arena arena = owner == null ? null : arenaManager.findPlayerArena(owner);
        Location center = fireball.getLocation().clone();
        fireball.remove();
        // An owner who is offline or no longer in an arena gets the fireball removed with no
        // explosion effect.
        if (arena == null || center.getWorld() == null) {
            return;
        }

        center.getWorld().playEffect(center, Effect.EXPLOSION_HUGE, 0);
        center.getWorld().playSound(center, Sound.EXPLODE, 1.2F, 1.0F);
        destroyNearbyBlocks(arena, center);

        for (Entity entity : center.getWorld().getNearbyEntities(center, fireballJumpRadius, fireballJumpRadius, fireballJumpRadius)) {
            if (!(entity instanceof Player)) {
                continue;
            }
            Player target = (Player) entity;
            if (!arenaManager.isSameArena(arenaManager.findPlayerArena(target), arena)) {
                continue;
            }
            org.bukkit.util.Vector push = target.getLocation().toVector().subtract(center.toVector());
            push.setY(0.0D);
            // A target exactly at the centre is pushed opposite the owner's look; if the owner is
            // offline the horizontal push is zero.
            if (push.lengthSquared() <= 0.0001D) {
                push = owner != null ? owner.getLocation().getDirection().clone().multiply(-1.0D) : new org.bukkit.util.Vector(0.0D, 0.0D, 0.0D);
            } else {
                push.normalize();
            }
            boolean isOwner = owner != null && target.getUniqueId().equals(owner.getUniqueId());
            push.multiply(isOwner ? fireballJumpSelfHorizontal : fireballJumpOtherHorizontal);
            push.setY(isOwner ? fireballJumpSelfVertical : fireballJumpOtherVertical);
            target.setVelocity(push);
            target.setFallDistance(0.0F);
            antiCheat.aplicarGracaMovimento(target, isOwner ? 5000L : 3500L);
            fallImmunityUntil.put(target.getUniqueId(), System.currentTimeMillis() + 6000L);
            // Health is lowered through setHealth, which fires no damage event, and only above 3,
            // never below 1: 4 becomes 2, 3.5 becomes 1.5, and 3 is left unchanged.
            if (target.getHealth() > 3.0D) {
                target.setHealth(Math.max(1.0D, target.getHealth() - 2.0D));
            }
        }
    }

    /**
     * Clears placed blocks in a rough sphere around the blast point and drops them from the
     * arena's placed-block set.
     */
    private void destroyNearbyBlocks(Arena arena, Location center) {
        if (arena == null || center == null || center.getWorld() == null) {
            return;
        }
        // With the default radius 7.5, 7.5 / 1.9 ≈ 3.95 rounds up to 4, which is also the cap; a
        // radius of 1 gives ceil(0.53) = 1.
        int radius = Math.max(1, (int) Math.ceil(Math.min(4.0D, fireballJumpRadius / 1.9D)));
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block block = center.getBlock().getRelative(x, y, z);
                    // Distance is taken from the block's corner, and the extra 0.5 lets edge
                    // blocks at exactly the radius through.
                    if (block.getLocation().distanceSquared(center) > (radius * radius) + 0.5D) {
                        continue;
                    }
                    if (!isBlastBreakable(arena, block)) {
                        continue;
                    }
                    arena.getBlocosColocados().remove(LocationUtil.toKey(block.getLocation()));
                    block.setType(Material.AIR);
                }
            }
        }
    }

    /**
     * End stone, obsidian, bedrock and all glass kinds are never broken; any other block breaks
     * only if its key is in the arena's placed-block set, so blocks of the map itself stay.
     */
    private boolean isBlastBreakable(Arena arena, Block block) {
        if (arena == null || block == null || block.getType() == Material.AIR) {
            return false;
        }
        Material type = block.getType();
        if (type == Material.ENDER_STONE || type == Material.OBSIDIAN || type == Material.BEDROCK
                || type == Material.GLASS || type == Material.THIN_GLASS
                || type == Material.STAINED_GLASS || type == Material.STAINED_GLASS_PANE) {
            return false;
        }
        return arena.getBlocosColocados().contains(LocationUtil.toKey(block.getLocation()));
    }

    /**
     * Cancels one fall-damage event for a session player whose immunity deadline has not passed.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)
                || event.getCause() != EntityDamageEvent.DamageCause.FALL) {
            return;
        }

        Player player = (Player) event.getEntity();
        if (!isPlayerInSession(player)) {
            return;
        }

        Long until = fallImmunityUntil.get(player.getUniqueId());
        if (until == null) {
            return;
        }
        // An expired deadline is removed without cancelling, so the fall damage applies.
        if (System.currentTimeMillis() > until) {
            fallImmunityUntil.remove(player.getUniqueId());
            return;
        }

        // The entry is consumed, so a second fall within the same window is not cancelled.
        fallImmunityUntil.remove(player.getUniqueId());
        event.setCancelled(true);
        player.setFallDistance(0.0F);
    }

    /**
     * Bounds a value into [min, max]: clamp(5.0, 3.6, 4.2) returns 4.2, and clamp(1.0, 3.6, 4.2)
     * returns 3.6.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * ignoreCancelled is false, so ability fireballs detonate on impact even if another listener
     * cancelled the event.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = false)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (event.getEntity() instanceof Fireball) {
            Fireball fireball = (Fireball) event.getEntity();
            if (fireballOwners.containsKey(fireball.getUniqueId())) {
                explodeFireball(fireball);
                return;
            }
        }
        if (event.getEntity() instanceof Egg) {
            Egg egg = (Egg) event.getEntity();
            // Only the registry entry is dropped; the bridge task notices on its own that the egg
            // is no longer valid.
            eggOwners.remove(egg.getUniqueId());
        }
    }

    /**
     * A vanilla explosion of an ability fireball is cancelled with an empty block list, and the
     * custom detonation runs in its place.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (event.getEntity() instanceof Fireball && fireballOwners.containsKey(event.getEntity().getUniqueId())) {
            // The list is emptied as well as the event cancelled, so no listener that ignores
            // cancellation breaks those blocks.
            event.blockList().clear();
            event.setCancelled(true);
            explodeFireball((Fireball) event.getEntity());
        }
    }

    /**
     * Bridge eggs never hatch chickens.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEggThrow(PlayerEggThrowEvent event) {
        if (eggOwners.containsKey(event.getEgg().getUniqueId())) {
            event.setHatching(false);
        }
    }

    /**
     * A direct hit by an ability fireball deals no damage itself and detonates it; hits by bridge
     * eggs are cancelled.
     */
    @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = false)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Fireball) {
            Fireball fireball = (Fireball) event.getDamager();
            if (fireballOwners.containsKey(fireball.getUniqueId())) {
                event.setCancelled(true);
                explodeFireball(fireball);
                return;
            }
        }
        if (event.getDamager() instanceof Egg) {
            Egg egg = (Egg) event.getDamager();
            // Only registered bridge eggs are affected; ordinary eggs still apply their hit.
            if (eggOwners.containsKey(egg.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    // While the anchor is active, the knockback velocity is scaled down one tick after the hit.
    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR, ignoreCancelled = true)
    public void onAncoraKnockback(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        final Player victim = (Player) event.getEntity();
        if (!isPlayerInSession(victim)) {
            return;
        }

        if (!hasAnchorEffect(victim)) {
            return;
        }

        plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (!victim.isOnline()) {
                    return;
                }

                if (!hasAnchorEffect(victim)) {
                    return;
                }

                org.bukkit.util.Vector velocity = victim.getVelocity().clone();
                // Horizontal speed is multiplied by the reduction factor and vertical speed is
                // capped at it: with the defaults, a knockback of (1.0, 0.4, 0.0) becomes (0.18,
                // 0.15, 0.0).
                victim.setVelocity(new org.bukkit.util.Vector(
                        velocity.getX() * ancoraHorizontalReduction,
                        Math.min(velocity.getY(), ancoraVerticalReduction),
                        velocity.getZ() * ancoraHorizontalReduction));
            }
        }, 1L);
    }

    /**
     * Per-move checks for session players. Outside an arena it only sends lobby players back when
     * isOutOfBounds says so. In a running match, for active players, it forces survival mode and,
     * on a block change, handles the void, updates the return point, checks mines, expires effects
     * and checks enemy-base traps.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        if (!isPlayerInSession(player)) {
            return;
        }
        Arena arena = arenaManager.findPlayerArena(player);
        if (event.getTo() == null) {
            return;
        }

        // A session player with no arena, in the lobby or editing, only has the out-of-bounds
        // check.
        if (arena == null) {
            if (arenaManager.isOutOfBounds(player, event.getTo())) {
                arenaManager.moveToLobby(player, false);
                NmsPackets.sendActionBar(player, "&cVoce saiu da area do lobby BedWars. Retornando...");
            }
            return;
        }

        if (arena.getEstado() != ArenaEstado.EM_JOGO) {
            return;
        }

        // Spectators and eliminated players stop here, so they never trigger mines or traps.
        if (!arenaManager.isActivePlayer(arena, player)) {
            return;
        }
        // Any other game mode is switched to survival on every move while the player is active.
        if (player.getGameMode() != GameMode.SURVIVAL) {
            player.setGameMode(GameMode.SURVIVAL);
        }

        // Moves inside the same block are ignored, so the checks below run at most once per block
        // crossed.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        // Reaching voidHeight or below hands off to handleVoidFall and skips the other checks, so
        // no return point is recorded that low.
        if (event.getTo().getY() <= voidHeight) {
            arenaManager.handleVoidFall(player);
            return;
        }

        // Order: the return point first, then mines, then expiry of timed effects, then enemy-base
        // traps.
        updateReturnPoint(player, event.getTo());
        checkMinesTriggered(arena, player, event.getTo());
        cleanupExpiredEffects(player);
        trapManager.checkEnemyBaseTrap(arena, player, upgradeShop);
    }

    @EventHandler
    public void onFoodLevelChange(FoodLevelChangeEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getEntity();
        if (!isPlayerInSession(player)) {
            return;
        }

        // Hunger is frozen only for players in an editor session or an arena.
        if (arenaManager.isEditingOrInArena(player)) {
            event.setCancelled(true);
            return;
        }
    }

    /**
     * In a running match, players outside survival cannot drop anything, and survival players
     * cannot drop kit items.
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        if (!isPlayerInSession(player)) {
            return;
        }
        Arena currentArena = arenaManager.findPlayerArena(player);
        if (currentArena == null || currentArena.getEstado() != ArenaEstado.EM_JOGO) {
            return;
        }
        // isKitItem on shopManager decides which items count as kit items.
        if (player.getGameMode() != GameMode.SURVIVAL || shopManager.isKitItem(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /**
     * Stops durability loss on kit items for session players who are editing or in an arena.
     */
    @EventHandler
    public void onItemDamage(PlayerItemDamageEvent event) {
        Player player = event.getPlayer();
        if (!isPlayerInSession(player)) {
            return;
        }
        // Durability loss on kit items is blocked only while editing or in an arena.
        if (!arenaManager.isEditingOrInArena(player)) {
            return;
        }

        if (shopManager.isKitItem(event.getItem())) {
            event.setCancelled(true);
        }
    }

    /**
     * Active strictly before the deadline; at exactly the deadline the anchor counts as over.
     */
    private boolean hasAnchorEffect(Player player) {
        return player != null && ancoraUntil.containsKey(player.getUniqueId())
                && ancoraUntil.get(player.getUniqueId()).longValue() > System.currentTimeMillis();
    }

    /**
     * Drops anchor and fall-immunity entries whose deadline is now or past. It runs on each block
     * move, so entries of players who stop moving stay until the next move or cleanup.
     */
    private void cleanupExpiredEffects(Player player) {
        if (player == null) {
            return;
        }
        Long ancora = ancoraUntil.get(player.getUniqueId());
        if (ancora != null && ancora.longValue() <= System.currentTimeMillis()) {
            ancoraUntil.remove(player.getUniqueId());
        }

        Long fall = fallImmunityUntil.get(player.getUniqueId());
        if (fall != null && fall.longValue() <= System.currentTimeMillis()) {
            fallImmunityUntil.remove(player.getUniqueId());
        }
    }

    /**
     * Records a return point only while the player is on the ground, the block under the
     * destination is not air, and the destination Y is more than two blocks above voidHeight: with
     * voidHeight 0 a Y of 2.0 is refused and 2.5 is kept.
     */
    private void updateReturnPoint(Player player, Location location) {
        if (player == null || location == null || !player.isOnGround() || location.getWorld() == null) {
            return;
        }
        Block ground = location.clone().subtract(0.0D, 1.0D, 0.0D).getBlock();
        // The block checked is one below the destination position, i.e. the block under the feet.
        if (ground == null || ground.getType() == Material.AIR || location.getY() <= voidHeight + 2.0D) {
            return;
        }
        returnPoints.put(player.getUniqueId(), location.clone());
    }

    /**
     * Checks every mine registered for the player's arena: expired ones are disarmed, ones whose
     * plate has gone are forgotten, and an enemy close enough triggers the mine.
     */
    private void checkMinesTriggered(Arena arena, Player player, Location location) {
        if (arena == null || player == null || location == null) {
            return;
        }
        // The loop walks a copy because disarming and triggering remove entries from activeMines.
        for (ActiveMine mine : new ArrayList<ActiveMine>(activeMines.values())) {
            if (mine == null || !arena.getNome().equalsIgnoreCase(mine.arenaName)) {
                continue;
            }
            // Expiry is checked here too, so an expired mine is cleared on the next move even if
            // its scheduled task has not run yet.
            if (mine.expiresAt <= System.currentTimeMillis()) {
                disarmMine(mine, arena);
                continue;
            }
            Block block = mine.location.getBlock();
            // A plate broken or replaced by something else drops the mine and its placed-block key
            // without any explosion.
            if (block.getType() != Material.STONE_PLATE) {
                activeMines.remove(mine.key);
                arena.getBlocosColocados().remove(mine.key);
                continue;
            }
            // Teammates of the owner never trigger it; a player with no team entry is treated as
            // an enemy.
            CorTime playerTeam = arena.getTimeJogador().get(player.getUniqueId());
            if (playerTeam != null && playerTeam == mine.team) {
                continue;
            }
            if (!location.getWorld().getName().equalsIgnoreCase(mine.location.getWorld().getName())) {
                continue;
            }
            // Squared distance: 1.35 means about 1.16 blocks from the point 0.1 above the plate
            // centre.
            if (location.distanceSquared(mine.location) > 1.35D) {
                continue;
            }
            triggerMine(mine, arena);
        }
    }

    /**
     * Removes the mine and its plate, plays the effect, and pushes every enemy player of the same
     * arena within a box of minaRadius horizontally and 2.6 vertically away from the mine.
     */
    private void triggerMine(ActiveMine mine, Arena arena) {
        if (mine == null || arena == null || mine.location.getWorld() == null) {
            return;
        }
        activeMines.remove(mine.key);
        Block block = mine.location.getBlock();
        if (block.getType() == Material.STONE_PLATE) {
            block.setType(Material.AIR);
        }
        arena.getBlocosColocados().remove(mine.key);
        mine.location.getWorld().playEffect(mine.location, Effect.EXPLOSION_LARGE, 0);
        mine.location.getWorld().playSound(mine.location, Sound.EXPLODE, 0.9F, 1.2F);

        // The box is measured from the plate centre, so players up to 2.6 blocks above or below
        // are included.
        for (Entity entity : mine.location.getWorld().getNearbyEntities(mine.location, minaRadius, 2.6D, minaRadius)) {
            if (!(entity instanceof Player)) {
                continue;
            }
            Player target = (Player) entity;
            if (!arenaManager.isSameArena(arenaManager.findPlayerArena(target), arena)) {
                continue;
            }
            CorTime targetTeam = arena.getTimeJogador().get(target.getUniqueId());
            // The owner's own team is excluded from the push, including the owner.
            if (targetTeam != null && targetTeam == mine.team) {
                continue;
            }
            org.bukkit.util.Vector push = target.getLocation().toVector().subtract(mine.location.toVector());
            push.setY(0.0D);
            if (push.lengthSquared() <= 0.0001D) {
                push = new org.bukkit.util.Vector(0.0D, 0.0D, 1.0D);
            } else {
                push.normalize();
            }
            push.multiply(minaHorizontal);
            push.setY(minaVertical);
            target.setVelocity(push);
            target.setFallDistance(0.0F);
            fallImmunityUntil.put(target.getUniqueId(), System.currentTimeMillis() + 3500L);
            antiCheat.aplicarGracaMinaImpacto(target);
        }
    }

    /**
     * Drops the mine from the registry and from the arena's placed-block set when an arena is
     * given, and clears the plate only if the block is still a stone plate.
     */
    private void disarmMine(ActiveMine mine, Arena arena) {
        if (mine == null) {
            return;
        }
        activeMines.remove(mine.key);
        if (arena != null) {
            arena.getBlocosColocados().remove(mine.key);
        }
        Block block = mine.location.getBlock();
        if (block.getType() == Material.STONE_PLATE) {
            block.setType(Material.AIR);
        }
    }

    /**
     * Disarms every mine owned by one player, looking up each mine's arena by name ignoring case;
     * if no arena matches, only the plate and the registry entry are cleared.
     */
    private void disarmMinesOf(UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        for (ActiveMine mine : new ArrayList<ActiveMine>(activeMines.values())) {
            if (!ownerId.equals(mine.ownerId)) {
                continue;
            }
            Arena arena = null;
            // getAllArenas is scanned once for each mine the owner has.
            for (Arena candidate : arenaManager.getAllArenas()) {
                if (candidate.getNome().equalsIgnoreCase(mine.arenaName)) {
                    arena = candidate;
                    break;
                }
            }
            disarmMine(mine, arena);
        }
    }

    /**
     * Public entry used by clearArena. A null or blank name is ignored, and a name with no
     * matching arena still disarms the mines registered under it.
     */
    public void clearMinesOfArena(String arenaName) {
        if (arenaName == null || arenaName.trim().isEmpty()) {
            return;
        }
        Arena arena = null;
        for (Arena candidate : arenaManager.getAllArenas()) {
            if (candidate != null && arenaName.equalsIgnoreCase(candidate.getNome())) {
                arena = candidate;
                break;
            }
        }
        for (ActiveMine mine : new ArrayList<ActiveMine>(activeMines.values())) {
            if (mine == null || !arenaName.equalsIgnoreCase(mine.arenaName)) {
                continue;
            }
            disarmMine(mine, arena);
        }
    }

    /**
     * Cancels every estilingue countdown, despawns every tracked egg and fireball, then empties
     * all state maps.
     */
    public void resetState() {
        // Iterates a copy because cancelEstilingueTask removes the entry from estilingueTasks.
        for (UUID playerId : new ArrayList<UUID>(estilingueTasks.keySet())) {
            cancelEstilingueTask(playerId);
        }
        for (UUID entityId : new ArrayList<UUID>(eggOwners.keySet())) {
            despawnEntity(entityId);
        }
        for (UUID fireballId : new ArrayList<UUID>(fireballOwners.keySet())) {
            despawnEntity(fireballId);
        }
        estilingueCooldowns.clear();
        fireballJumpCooldowns.clear();
        minaCooldowns.clear();
        eggOwners.clear();
        fireballOwners.clear();
        fireballs.clear();
        fallImmunityUntil.clear();
        returnPoints.clear();
        ancoraUntil.clear();
        activeMines.clear();
        placedBlockKeys.clear();
    }

    // Walks along the line of sight and keeps the farthest free spot that has ground below it.
    private Location findPerolaTarget(Player player, Arena arena) {
        if (player == null || arena == null) {
            return null;
        }
        Location eye = player.getEyeLocation().clone();
        org.bukkit.util.Vector direction = eye.getDirection().clone().normalize();
        Location farthest = null;
        // Probes start 1.5 blocks from the eye and advance 0.5 at a time: with the default 9.5
        // range that is up to 17 probes.
        for (double distance = 1.5D; distance <= perolaRange; distance += 0.5D) {
            Location probe = eye.clone().add(direction.clone().multiply(distance));
            if (!LocationUtil.isInside(probe, arena.getLimitePos1(), arena.getLimitePos2())) {
                break;
            }
            // The first probe outside the bounds, or with a blocked space at or above it, ends the
            // search, so the player never passes through walls.
            if (!isPassable(probe) || !isPassable(probe.clone().add(0.0D, 1.0D, 0.0D))) {
                break;
            }
            if (hasSolidGround(probe)) {
                farthest = probe.clone();
            }
        }
        if (farthest == null) {
            return null;
        }
        // The chosen probe is snapped to the centre of its block, 0.1 above the base, keeping the
        // player's yaw and pitch.
        Location safe = farthest.getBlock().getLocation().add(0.5D, 0.1D, 0.5D);
        safe.setYaw(player.getLocation().getYaw());
        safe.setPitch(player.getLocation().getPitch());
        return safe;
    }

    /**
     * Air, any liquid and long grass count as passable; every other block is treated as blocking.
     */
    private boolean isPassable(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        Block block = location.getBlock();
        return block.getType() == Material.AIR
                || block.isLiquid()
                || block.getType() == Material.LONG_GRASS;
    }

    /**
     * Ground is any block below that is neither air nor liquid, so long grass or a slab below also
     * counts as ground.
     */
    private boolean hasSolidGround(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return location.clone().subtract(0.0D, 1.0D, 0.0D).getBlock().getType() != Material.AIR
                && !location.clone().subtract(0.0D, 1.0D, 0.0D).getBlock().isLiquid();
    }

    /**
     * Uses the block's corner location against the arena cuboid; a null arena or block counts as
     * outside.
     */
    private boolean isInsideArenaBounds(Arena arena, Block block) {
        return arena != null && block != null
                && LocationUtil.isInside(block.getLocation(), arena.getLimitePos1(), arena.getLimitePos2());
    }
}
