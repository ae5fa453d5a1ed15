/*
 * Keeps clickable NPCs for lobby menus and arena shops. Each NPC is a pair of invisible armour
 * stands that take clicks and show two name lines, plus a skinned fake player sent as packets to
 * each viewer wherever the server internals resolve by reflection. refresh reads one definition
 * per MenuType from the npcs file, loadArena adds per-team LOJA and UPGRADES copies, and start
 * spawns them all; before start, spawn only despawns. entityIndex maps stand ids back to their
 * entries, so the click listener reaches handleInteract, which throttles the click and then
 * dispatches the action string in runAction. tick repairs lost stands and turns looking NPCs, and
 * skins looked up by nick are fetched off the main thread and applied back on it.
 */
package br.quatalix.tracking;

import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.ArenaMenu;
import br.quatalix.arena.ShopManager;
import br.quatalix.arena.UpgradeShop;
import br.quatalix.core.BedwarsCommand;
import br.quatalix.core.PluginConfigManager;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.ModoArena;
import br.quatalix.model.TimeArena;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.LocationUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.metadata.FixedMetadataValue;

/**
 * The lobby and arena NPC manager (not the sidebar, which is arena/ScoreboardManager). One NPC per
 * MenuType, kept in npcs.yml; arenas get runtime-only LOJA and UPGRADES NPCs at each team's spots.
 * Each NPC is an invisible armour stand that takes the clicks and carries the title (a second one
 * below carries the subtitle), plus a skinned fake player sent per viewer by reflection where the
 * server internals exist.
 */
public class ScoreboardManager {

    /**
     * Result of a skin look-up by nick. Runs once, on the main thread.
     */
    public interface NpcSkinCallback {
        /**
         * success is true only when a texture was actually stored; message is empty on success and
         * otherwise a player-facing reason.
         */
        void onResult(boolean success, String message);
    }

    // WorldEnvironmentListener spares living entities carrying this key on lobby chunk loads.
    private static final String HOLOGRAM_METADATA = "rnbw_holograma";
    // The title stand sits this far above the subtitle stand, so its name shows one line higher.
    private static final double TITLE_OFFSET = 0.3D;
    // A click runs the action at most once per this window (one click can fire several events).
    private static final long CLICK_COOLDOWN_MS = 500L;
    // After a click, the 1.8 follow-up use-item and arm-swing packets are swallowed this long.
    private static final long MENU_LOCK_MS = 400L;
    /**
     * One to sixteen letters, digits or underscores. The nick is checked after trimming, so "Steve
     * " passes as "Steve", while "a-b" or a 17-character name is refused before any request is
     * made.
     */
    private static final Pattern NICK_PATTERN = Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    private final RNBWPlugin plugin;
    private final PluginConfigManager configLoader;
    private final ArenaManager arenaManager;
    private final ArenaMenu arenaMenu;
    private final ShopManager shopManager;
    private final UpgradeShop upgradeShop;
    /**
     * Lobby NPC definitions, at most one per MenuType; the EnumMap keeps iteration in enum order.
     */
    private final Map<MenuType, NpcEntry> npcs = new EnumMap<MenuType, NpcEntry>(MenuType.class);
    // Key: arena name lower-cased.
    private final Map<String, List<NpcEntry>> arenaNpcs = new LinkedHashMap<String, List<NpcEntry>>();
    // Armour stand id -> its NPC.
    private final Map<UUID, NpcEntry> entityIndex = new HashMap<UUID, NpcEntry>();
    /**
     * Player id -> time of the last click that ran an action. handleInteract refuses clicks within
     * CLICK_COOLDOWN_MS of it, and tick drops entries older than that.
     */
    private final Map<UUID, Long> lastClicks = new HashMap<UUID, Long>();
    /**
     * Player id -> deadline until which isMenuLocked reports true. It is set on every NPC click,
     * throttled ones included, and tick drops it once expired.
     */
    private final Map<UUID, Long> menuLocks = new HashMap<UUID, Long>();
    /**
     * A version segment read from the server's package name, used to build internal class names.
     * When it cannot be read it is empty, every nmsClass lookup then fails, and no fake players
     * are made.
     */
    private final String nmsVersion;
    /**
     * Computed lazily by nmsAvailable(); null until the first fake-player attempt.
     */
    private Boolean nmsAvailable;
    /**
     * False until start, and false again after refresh or shutdown. While it is false, spawn only
     * removes things and tick does not respawn.
     */
    private boolean started;
    /**
     * start may run more than once; this flag keeps the listener registered a single time, so one
     * click is not handled twice.
     */
    private boolean clickListenerRegistered;

    /**
     * Spawns nothing: refresh, loadArena and start do that on the first reload.
     */
    public ScoreboardManager(RNBWPlugin plugin, PluginConfigManager configLoader, ArenaManager arenaManager,
                             ArenaMenu arenaMenu, ShopManager shopManager, UpgradeShop upgradeShop) {
        this.plugin = plugin;
        this.configLoader = configLoader;
        this.arenaManager = arenaManager;
        this.arenaMenu = arenaMenu;
        this.shopManager = shopManager;
        this.upgradeShop = upgradeShop;
        this.nmsVersion = readNmsVersion();
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Despawns everything and reads the definitions again. getNpcs() is fetched each time, because
     * loadAll replaces that object on every reload.
     */
    public void refresh() {
        // Despawning has to come before the maps are cleared, because despawn walks allEntries to
        // send destroy packets and remove stands.
        despawnAll();
        npcs.clear();
        arenaNpcs.clear();
        // Back to the pre-start state, so nothing spawns until start runs again.
        started = false;
        FileConfiguration file = configLoader.getNpcs();
        ConfigurationSection section = file == null ? null : file.getConfigurationSection("npcs");
        if (section == null) {
            return;
        }
        // Unknown type names, values that are not sections, and a later key that parses to a type
        // already read are all skipped; the first one in file order is kept.
        for (String key : section.getKeys(false)) {
            MenuType type = MenuType.parse(key);
            ConfigurationSection data = section.getConfigurationSection(key);
            if (type == null || data == null || npcs.containsKey(type)) {
                continue;
            }
            // Each load gives the NPC a random profile UUID, and save writes no UUID, so the fake
            // player's id changes on every reload.
            Npc npc = new Npc(data.getString("id", defaultId(type)), type, LocationUtil.load(data, "local"), UUID.randomUUID(),
                    data.getString("skin.value", ""), data.getString("skin.signature", ""), type.ordinal());
            npc.setAction(data.getString("acao", defaultAction(type)));
            npc.setProfileName(data.getString("perfil", ""));
            // When a key is missing, the title and subtitle keep whatever the new Npc already
            // holds.
            npc.setLabel(data.getString("holograma.titulo", npc.getLabel()));
            npc.setHint(data.getString("holograma.subtitulo", npc.getHint()));
            npc.setLookEnabled(data.getBoolean("olhar.ativo", false));
            npc.setLookRange(data.getDouble("olhar.raio", npc.getLookRange()));
            // Stored with no arena and no fixed world, so resolve uses the world of the saved
            // location.
            npcs.put(type, new NpcEntry(npc, null, null));
        }
    }

    /**
     * Called between refresh and start, so the arena's NPCs are only recorded here and spawned by
     * start. The match world may not be loaded yet; tick spawns them once it is.
     */
    public void loadArena(Arena arena) {
        syncArenaNpcs(arena);
    }

    public void start() {
        // Set before spawning, because spawn resolves no location while started is false.
        started = true;
        registerClickListener();
        // allEntries includes the arena NPCs recorded by loadArena, so those spawn here too.
        for (NpcEntry entry : allEntries()) {
            spawn(entry);
        }
    }

    public void loadPlayer(Player player) {
        show(player);
    }

    /**
     * Runs every second on the main thread: drops stale click state, respawns stands lost with
     * their chunk or world, and turns NPCs with dynamic look toward the nearest player in range.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        // A lock equal to now counts as expired, which matches the strict greater-than test in
        // isMenuLocked.
        for (Iterator<Long> it = menuLocks.values().iterator(); it.hasNext();) {
            if (it.next() <= now) {
                it.remove();
            }
        }
        // A click older than the cooldown can no longer throttle anything, so dropping it keeps
        // the map small without changing behaviour.
        for (Iterator<Long> it = lastClicks.values().iterator(); it.hasNext();) {
            if (now - it.next() > CLICK_COOLDOWN_MS) {
                it.remove();
            }
        }
        // Click state is pruned even before start; entities are only touched after it.
        if (!started) {
            return;
        }
        for (NpcEntry entry : allEntries()) {
            // A null stand covers a cancelled spawn or a world that was not loaded; an invalid one
            // covers a stand that went away with its chunk or world.
            if (entry.stand == null || !entry.stand.isValid()) {
                Location location = resolve(entry);
                // Respawns only when the chunk at the resolved spot is loaded. A block coordinate
                // shifted right by 4 gives its chunk, e.g. x = -17 gives chunk -2.
                if (location != null && location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                    spawn(entry);
                }
            }
            // Look updates run for every entry on each tick, including one respawned just above.
            updateLook(entry);
        }
    }

    /**
     * Writes into the shared getNpcs() object (saveAll rewrites npcs.yml from it right after),
     * then saves the file. A location whose world is not loaded stays as it was in the file.
     */
    public void save() {
        FileConfiguration file = configLoader.getNpcs();
        if (file == null) {
            return;
        }
        // Walks every enum value, not just the stored NPCs, so a type whose NPC was removed has
        // its section erased from the file.
        for (MenuType type : MenuType.values()) {
            String path = "npcs." + type.name();
            NpcEntry entry = npcs.get(type);
            if (entry == null) {
                file.set(path, null);
                continue;
            }
            Npc npc = entry.npc;
            file.set(path + ".id", npc.getName());
            if (npc.getLocation() != null) {
                LocationUtil.save(file, path + ".local", npc.getLocation());
            }
            // orEmpty writes empty strings instead of null, because setting null would delete the
            // key.
            file.set(path + ".skin.value", orEmpty(npc.getSkinValue()));
            file.set(path + ".skin.signature", orEmpty(npc.getSkinSignature()));
            file.set(path + ".acao", orEmpty(npc.getAction()));
            file.set(path + ".perfil", orEmpty(npc.getProfileName()));
            file.set(path + ".holograma.titulo", orEmpty(npc.getLabel()));
            file.set(path + ".holograma.subtitulo", orEmpty(npc.getHint()));
            file.set(path + ".olhar.ativo", npc.isLookEnabled());
            file.set(path + ".olhar.raio", npc.getLookRange());
        }
        // Writes the shared configuration object to disk through the loader.
        configLoader.saveNpcs();
    }

    /**
     * Removes the stands and fake players; the definitions stay for the save that follows.
     */
    public void shutdown() {
        // Despawning here leaves npcs and arenaNpcs filled, so a later start can spawn the same
        // entries again.
        despawnAll();
        started = false;
        // Throttles are cleared as well, so the first click after a restart always runs.
        lastClicks.clear();
        menuLocks.clear();
    }

    // ------------------------------------------------------------------ per player

    /**
     * Destroys the fake players this player was sent.
     */
    public void hide(Player player) {
        if (player == null) {
            return;
        }
        for (NpcEntry entry : allEntries()) {
            // Only players recorded as viewers are sent a destroy packet; the entry stays, so a
            // later show can send it again.
            if (entry.viewers.remove(player.getUniqueId())) {
                sendDestroy(entry, player);
            }
        }
    }

    /**
     * Sends the NPCs of the player's current world. Does nothing for a player who has left.
     */
    public void show(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        for (NpcEntry entry : allEntries()) {
            // Worlds are matched by name rather than by object, so a world recreated under the
            // same name still counts. Entries not yet spawned have a null location and are
            // skipped.
            if (entry.location != null && entry.location.getWorld().getName().equals(player.getWorld().getName())) {
                showTo(entry, player);
            }
        }
    }

    /**
     * A chunk reload loses client-side fake entities, so they are sent again.
     */
    public void resend(Player player) {
        show(player);
    }

    /**
     * Unlike hide, this sends no packets: it only drops the player from every viewer set and from
     * both click maps.
     */
    public void remove(Player player) {
        if (player == null) {
            return;
        }
        for (NpcEntry entry : allEntries()) {
            entry.viewers.remove(player.getUniqueId());
        }
        lastClicks.remove(player.getUniqueId());
        menuLocks.remove(player.getUniqueId());
    }

    // ------------------------------------------------------------------ clicks

    public boolean isNpc(Entity entity) {
        // Only stands spawned by this manager and not yet removed are in entityIndex; fake players
        // exist only as packets and never match.
        return entity != null && entityIndex.containsKey(entity.getUniqueId());
    }

    public void handleInteract(Player player, Entity entity) {
        if (player == null || entity == null) {
            return;
        }
        // The title stand and the subtitle stand both map to the same entry, so a click on either
        // one runs the action.
        NpcEntry entry = entityIndex.get(entity.getUniqueId());
        if (entry == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The lock is renewed on every click, even one the cooldown then throttles, so follow-up
        // packets stay swallowed for 400 ms after the latest click.
        menuLocks.put(player.getUniqueId(), now + MENU_LOCK_MS);
        Long last = lastClicks.get(player.getUniqueId());
        // Example: a click at t = 1000 runs, one at t = 1300 returns here (300 < 500), and one at
        // t = 1500 runs again, since 500 is not below 500.
        if (last != null && now - last < CLICK_COOLDOWN_MS) {
            return;
        }
        // Only a click that passes the cooldown moves its start.
        lastClicks.put(player.getUniqueId(), now);
        runAction(player, entry.npc);
    }

    public boolean isMenuLocked(Player player) {
        // A null player is never locked, and a player is locked only while the stored deadline is
        // still in the future.
        Long until = player == null ? null : menuLocks.get(player.getUniqueId());
        return until != null && until > System.currentTimeMillis();
    }

    private void runAction(Player player, Npc npc) {
        // A blank stored action falls back to the type's default. action keeps the case as
        // written, so the arguments after fila: and comando: keep theirs, while all matching uses
        // the lower-cased copy.
        String action = npc.getAction() == null || npc.getAction().trim().isEmpty() ? defaultAction(npc.getMenu()) : npc.getAction().trim();
        String lower = action.toLowerCase(Locale.ROOT);
        if ("lobby_global".equals(lower)) {
            // Without a global lobby set in ArenaManager, the player only gets a message.
            if (arenaManager.getGlobalLobby() == null) {
                player.sendMessage(ChatUtil.colorize("&cO lobby global do BEDWARS ainda nao foi definido."));
                return;
            }
            arenaManager.moveToLobby(player, false);
        } else if ("menu".equals(lower) || "arenas".equals(lower)) {
            // The command manager may be absent, so both menu actions check it first.
            BedwarsCommand bedwarsCommand = plugin.getCommandManager();
            if (bedwarsCommand == null) {
                player.sendMessage(ChatUtil.colorize("&cMenu indisponivel no momento."));
            } else if ("menu".equals(lower)) {
                bedwarsCommand.openMainMenu(player);
            } else {
                bedwarsCommand.openArenasMenu(player);
            }
        } else if (lower.startsWith("fila:")) {
            // substring(5) removes the five-character prefix "fila:"; e.g. "FILA:Dupla" passes the
            // lower-case prefix test and hands "Dupla" to ModoArena.fromNome.
            ModoArena modo = ModoArena.fromNome(action.substring(5));
            if (modo == null || arenaMenu == null) {
                player.sendMessage(ChatUtil.colorize("&cFila indisponivel: &f" + action.substring(5)));
                return;
            }
            arenaMenu.openQueueMenu(player, modo);
        } else if ("loja".equals(lower)) {
            // A player in no arena gets the lobby shop. Inside an arena, only a team member whom
            // arenaManager reports as playing gets the arena shop; anyone else there is refused.
            Arena arena = arenaManager.findPlayerArena(player);
            if (shopManager == null) {
                player.sendMessage(ChatUtil.colorize("&cA loja esta indisponivel no momento."));
            } else if (arena == null) {
                shopManager.openShop(player);
            } else if (arena.getTimeJogador().containsKey(player.getUniqueId()) && arenaManager.isPlaying(player)) {
                // Any team's NPC works, not only the player's own.
                shopManager.openShopInArena(player, arena);
            } else {
                player.sendMessage(ChatUtil.colorize("&cSomente jogadores em partida podem usar a loja."));
            }
        } else if ("upgrades".equals(lower)) {
            // Unlike the shop, there is no lobby fallback: the player must be on a team in their
            // arena and reported as playing.
            Arena arena = arenaManager.findPlayerArena(player);
            if (upgradeShop == null) {
                player.sendMessage(ChatUtil.colorize("&cOs upgrades estao indisponiveis no momento."));
            } else if (arena != null && arena.getTimeJogador().containsKey(player.getUniqueId()) && arenaManager.isPlaying(player)) {
                upgradeShop.openMenu(player, arena);
            } else {
                player.sendMessage(ChatUtil.colorize("&cOs upgrades so podem ser usados durante a partida."));
            }
        } else if (lower.startsWith("comando:")) {
            // substring(8) removes "comando:", and a leading slash is dropped next, so "comando:
            // /spawn" runs spawn as the clicking player with that player's own permissions.
            String command = action.substring(8).trim();
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            if (!command.isEmpty()) {
                player.performCommand(command);
            }
        } else {
            // Any other text, including a known prefix with different spacing, ends up here.
            player.sendMessage(ChatUtil.colorize("&cAcao de NPC desconhecida: &f" + action));
        }
    }

    /**
     * PlayerArmorStandManipulateEvent fires only when equipment would move, so a bare-handed
     * right-click on a bare stand reaches the manager through this event instead.
     */
    private void registerClickListener() {
        if (clickListenerRegistered) {
            return;
        }
        clickListenerRegistered = true;
        // Registered under the plugin, so the listener lasts as long as the plugin stays enabled.
        Bukkit.getPluginManager().registerEvents(new ClickListener(), plugin);
    }

    private final class ClickListener implements Listener {
        /**
         * HIGHEST runs after most other listeners, and ignoreCancelled = false means the click is
         * handled even when an earlier listener cancelled it.
         */
        @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
        public void onInteractAt(PlayerInteractAtEntityEvent event) {
            if (isNpc(event.getRightClicked())) {
                // Cancelled so the stand's own interaction does not also happen.
                event.setCancelled(true);
                handleInteract(event.getPlayer(), event.getRightClicked());
            }
        }
    }

    // ------------------------------------------------------------------ registry and editing

    public Npc getNpc(MenuType type) {
        NpcEntry entry = npcs.get(type);
        return entry == null ? null : entry.npc;
    }

    public Iterable<Npc> listNpcs() {
        // A snapshot of the lobby NPCs only; arena NPCs are left out, and changing the list does
        // not touch the map.
        List<Npc> list = new ArrayList<Npc>();
        for (NpcEntry entry : npcs.values()) {
            list.add(entry.npc);
        }
        return list;
    }

    public Npc createNpc(Player player, MenuType type) {
        return createNpc(player, type, null);
    }

    /**
     * Creates the NPC at the player's location, or moves an existing one there. A new id on an
     * existing NPC keeps its other settings.
     */
    public Npc createNpc(Player player, MenuType type, String id) {
        if (player == null || type == null) {
            return null;
        }
        NpcEntry entry = npcs.get(type);
        Npc current = entry == null ? null : entry.npc;
        // Id choice: a non-blank id wins, then the current NPC's id, then npc_<type>; e.g.
        // createNpc(p, SOLO, null) with no SOLO NPC yet gives npc_solo.
        String name = id != null && !id.trim().isEmpty() ? id.trim() : current != null ? current.getName() : defaultId(type);
        // The same object is reused when the id is unchanged. A different id builds a copy that
        // keeps the current settings and profile UUID.
        Npc npc = current != null && current.getName().equals(name) ? current : copyOf(current, name, type);
        npc.setLocation(player.getLocation().clone());
        if (entry != null) {
            // The old stands and fake player are removed first, so none stays in the world when a
            // copy replaces the entry.
            despawn(entry);
        }
        // A copied Npc needs a new entry, because NpcEntry.npc cannot be reassigned.
        NpcEntry updated = npc == current ? entry : new NpcEntry(npc, null, null);
        npcs.put(type, updated);
        spawn(updated);
        return npc;
    }

    public boolean removeNpc(MenuType type) {
        // Only lobby NPCs can be removed here; the next save then clears that type's section in
        // the file.
        NpcEntry entry = type == null ? null : npcs.remove(type);
        if (entry == null) {
            return false;
        }
        despawn(entry);
        return true;
    }

    public boolean moveNpc(MenuType type, Location location) {
        return placeNpc(type, location);
    }

    public boolean placeNpc(MenuType type, Location location) {
        NpcEntry entry = npcs.get(type);
        if (entry == null || location == null) {
            return false;
        }
        // spawn then rebuilds the stands at the new spot; before start it only removes the old
        // ones.
        entry.npc.setLocation(location.clone());
        spawn(entry);
        return true;
    }

    public boolean setAction(MenuType type, String action) {
        NpcEntry entry = npcs.get(type);
        if (entry == null) {
            return false;
        }
        // Stored trimmed. An empty action is kept as it is, and runAction then uses the type's
        // default.
        entry.npc.setAction(action == null ? "" : action.trim());
        return true;
    }

    public boolean restoreDefaultAction(MenuType type) {
        return type != null && setAction(type, defaultAction(type));
    }

    public boolean applyOwnSkin(MenuType type, Player player) {
        return applySkinFromPlayer(type, player);
    }

    /**
     * Copies the player's profile textures. Fails where the server has no game profiles or the
     * profile carries no textures (offline mode).
     */
    public boolean applySkinFromPlayer(MenuType type, Player player) {
        if (getNpc(type) == null || player == null) {
            return false;
        }
        try {
            // Every step is a reflective call, so a missing method, a null profile or a failed
            // cast lands in the catch blocks and the method returns false.
            Object profile = player.getClass().getMethod("getProfile").invoke(player);
            Object properties = profile.getClass().getMethod("getProperties").invoke(profile);
            Collection<?> textures = (Collection<?>) properties.getClass().getMethod("get", Object.class).invoke(properties, "textures");
            // Only the first textures property is used; an empty collection falls through to
            // false.
            for (Object property : textures) {
                String value = (String) property.getClass().getMethod("getValue").invoke(property);
                String signature = (String) property.getClass().getMethod("getSignature").invoke(property);
                return setTexture(type, value, signature);
            }
        } catch (Exception ignored) {
        } catch (LinkageError ignored) {
        }
        return false;
    }

    public boolean resetSkin(MenuType type) {
        NpcEntry entry = npcs.get(type);
        if (entry == null) {
            return false;
        }
        // With an empty value, createFakePlayer adds no textures property, so the client shows a
        // default skin.
        entry.npc.setSkinValue("");
        entry.npc.setSkinSignature("");
        spawn(entry);
        return true;
    }

    public boolean applyTexture(MenuType type, String value, String signature) {
        return setTexture(type, value, signature);
    }

    /**
     * Keeps the texture value and its signature, then respawns the NPC.
     */
    public boolean setTexture(MenuType type, String value, String signature) {
        NpcEntry entry = npcs.get(type);
        // A blank value is refused, since an empty value is what a reset stores. The signature may
        // be blank, and the property is then built unsigned.
        if (entry == null || value == null || value.trim().isEmpty()) {
            return false;
        }
        entry.npc.setSkinValue(value.trim());
        entry.npc.setSkinSignature(signature == null ? "" : signature.trim());
        spawn(entry);
        return true;
    }

    public void applySkinByNick(MenuType type, String nick, NpcSkinCallback callback) {
        setSkinByNick(type, nick, callback);
    }

    /**
     * Looks the nick up on the profile service off the main thread (name -> id, then id ->
     * textures), then applies the skin and calls back once on the main thread. The base addresses
     * are config.yml npcs.skin.api-url and npcs.skin.session-url.
     */
    public void setSkinByNick(final MenuType type, final String nick, final NpcSkinCallback callback) {
        // Checked on the calling thread before any request. deliver still routes these early
        // failures through the scheduler, so the callback always comes on a later main-thread
        // tick.
        if (getNpc(type) == null) {
            deliver(callback, false, "NPC nao encontrado.");
            return;
        }
        if (nick == null || !NICK_PATTERN.matcher(nick.trim()).matches()) {
            deliver(callback, false, "Nick invalido.");
            return;
        }
        FileConfiguration config = configLoader.getConfig();
        // Each base falls back to the public profile service when config.yml has no value or is
        // not loaded; fetchSkin trims one trailing slash from it.
        final String apiUrl = config == null ? "https://api.mojang.com" : config.getString("npcs.skin.api-url", "https://api.mojang.com");
        final String sessionUrl = config == null ? "https://sessionserver.mojang.com" : config.getString("npcs.skin.session-url", "https://sessionserver.mojang.com");
        final String name = nick.trim();
        // The two HTTP requests run in an async task, so the main thread never waits on their
        // connect and read timeouts.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                String[] skin = null;
                String error;
                try {
                    skin = fetchSkin(apiUrl, sessionUrl, name);
                    // null from fetchSkin means the name or its textures were not found, while an
                    // exception means the service failed; both become the failure text.
                    error = skin == null ? "Nick nao encontrado: " + name : null;
                } catch (Exception e) {
                    error = "Servico de perfis indisponivel (" + e.getMessage() + ")";
                }
                final String[] found = skin;
                final String failure = error;
                // Back on the main thread, because setTexture spawns entities and sends packets.
                Bukkit.getScheduler().runTask(plugin, new Runnable() {
                    @Override
                    public void run() {
                        // setTexture can still fail if the NPC was removed while the lookup ran;
                        // with no error recorded, the message then says the NPC was not found.
                        boolean applied = found != null && setTexture(type, found[0], found[1]);
                        if (callback != null) {
                            callback.onResult(applied, applied ? "" : failure != null ? failure : "NPC nao encontrado.");
                        }
                    }
                });
            }
        });
    }

    public boolean setInternalProfile(MenuType type, String profileName) {
        return setProfileName(type, profileName);
    }

    /**
     * The fake player's profile name. Blank means the default.
     */
    public boolean setProfileName(MenuType type, String profileName) {
        NpcEntry entry = npcs.get(type);
        if (entry == null) {
            return false;
        }
        // Respawned because the name is set into the fake player's profile when that player is
        // created.
        entry.npc.setProfileName(profileName == null ? "" : profileName.trim());
        spawn(entry);
        return true;
    }

    public boolean setHologramTitle(MenuType type, String title) {
        NpcEntry entry = npcs.get(type);
        if (entry == null) {
            return false;
        }
        // Kept untrimmed; spawnStand hides the name tag when the text is blank.
        entry.npc.setLabel(title == null ? "" : title);
        spawn(entry);
        return true;
    }

    public boolean setHologramSubtitle(MenuType type, String subtitle) {
        NpcEntry entry = npcs.get(type);
        if (entry == null) {
            return false;
        }
        entry.npc.setHint(subtitle == null ? "" : subtitle);
        spawn(entry);
        return true;
    }

    public boolean setLookEnabled(MenuType type, boolean enabled) {
        return setDynamicLook(type, enabled);
    }

    /**
     * Turning the look off faces the NPC forward again.
     */
    public boolean setDynamicLook(MenuType type, boolean enabled) {
        NpcEntry entry = npcs.get(type);
        if (entry == null) {
            return false;
        }
        // Turning the look on only sets the flag, and the next tick picks a target.
        entry.npc.setLookEnabled(enabled);
        if (!enabled) {
            entry.npc.setLastTargetId(null);
            entry.npc.updateRotation();
            sendRotation(entry);
        }
        return true;
    }

    public boolean setLookRange(MenuType type, double range) {
        return setLookRadius(type, range);
    }

    /**
     * The look radius, kept in Npc.lookRange.
     */
    public boolean setLookRadius(MenuType type, double range) {
        NpcEntry entry = npcs.get(type);
        // A negative radius is refused. Zero is accepted, and then only a player standing exactly
        // on the NPC's spot qualifies.
        if (entry == null || range < 0.0D) {
            return false;
        }
        // Takes effect on the next tick; no respawn is needed.
        entry.npc.setLookRange(range);
        return true;
    }

    public void resendAll() {
        respawnAll();
    }

    /**
     * Spawns every NPC again and sends it to the players in its world.
     */
    public void respawnAll() {
        // spawn also resends to the players in the world; before start this only despawns.
        for (NpcEntry entry : allEntries()) {
            spawn(entry);
        }
    }

    /**
     * Places a LOJA and an UPGRADES NPC at each configured team's spots, in the arena's match world
     * (or, while it is edited, the world fixLocationWorld gives). Their look and action follow the
     * lobby LOJA and UPGRADES NPCs when those exist.
     */
    public void syncArenaNpcs(Arena arena) {
        if (arena == null || arena.getNome() == null) {
            return;
        }
        // Keyed in lower case, so re-syncing an arena named "Ilha" replaces the entries stored
        // under "ilha".
        String key = arena.getNome().toLowerCase(Locale.ROOT);
        List<NpcEntry> previous = arenaNpcs.remove(key);
        // The previous set is despawned first, so a re-sync leaves no old stands or fake players
        // behind.
        if (previous != null) {
            for (NpcEntry entry : previous) {
                despawn(entry);
            }
        }
        List<NpcEntry> entries = new ArrayList<NpcEntry>();
        // Two NPCs at most per configured team, one for each shop spot that is set.
        for (TimeArena team : arena.timesConfigurados()) {
            addArenaNpc(entries, arena, team, MenuType.LOJA, team.getLoja());
            addArenaNpc(entries, arena, team, MenuType.UPGRADES, team.getLojaUpgrades());
        }
        arenaNpcs.put(key, entries);
        for (NpcEntry entry : entries) {
            spawn(entry);
        }
    }

    private void addArenaNpc(List<NpcEntry> entries, Arena arena, TimeArena team, MenuType type, Location spot) {
        // A team without that spot gets no NPC of that type.
        if (spot == null) {
            return;
        }
        String worldName;
        // The match world name is used only while the arena is not being edited; during editing,
        // or when no match world is named, the spot's world comes from fixLocationWorld.
        if (arena.getMundoPartidaNome() != null && !arena.getMundoPartidaNome().trim().isEmpty() && arena.getEstado() != ArenaEstado.EDITANDO) {
            worldName = arena.getMundoPartidaNome();
        } else {
            Location fixed = arenaManager.fixLocationWorld(arena, spot);
            worldName = fixed == null || fixed.getWorld() == null ? null : fixed.getWorld().getName();
        }
        // With no world name the NPC cannot be placed, so it is skipped rather than stored without
        // a world.
        if (worldName == null) {
            return;
        }
        // Copies the lobby NPC of the same type when one exists, otherwise uses defaults. The id
        // joins arena, team colour and type; e.g. arena Ilha, a colour whose name() is AZUL, and
        // LOJA give Ilha_azul_loja.
        Npc npc = copyOf(getNpc(type), arena.getNome() + "_" + team.getCor().name().toLowerCase(Locale.ROOT) + "_" + type.name().toLowerCase(Locale.ROOT), type);
        // A new profile UUID, so arena copies do not share the lobby NPC's UUID that copyOf
        // carries over.
        npc.setUuid(UUID.randomUUID());
        // Bukkit.getWorld may return null while the match world is not loaded; resolve then finds
        // the world through the fixed worldName once it exists.
        npc.setLocation(new Location(Bukkit.getWorld(worldName), spot.getX(), spot.getY(), spot.getZ(), spot.getYaw(), spot.getPitch()));
        entries.add(new NpcEntry(npc, arena, worldName));
    }

    /**
     * Pre-coloured, since the command sends them as they are. A null type lists every NPC,
     * arena ones included.
     */
    public Iterable<String> debugLines(MenuType type) {
        List<String> lines = new ArrayList<String>();
        for (NpcEntry entry : allEntries()) {
            Npc npc = entry.npc;
            if (type != null && npc.getMenu() != type) {
                continue;
            }
            Location location = npc.getLocation();
            // When the location has no world, the entry's fixed world name is printed instead.
            String where = location == null ? "-" : (location.getWorld() == null ? entry.worldName : location.getWorld().getName())
                    + String.format(Locale.US, " %.1f %.1f %.1f", location.getX(), location.getY(), location.getZ());
            lines.add(ChatUtil.colorize("&e" + npc.getMenu().name() + " &7id: &f" + npc.getName()
                    + (entry.arena == null ? "" : " &7arena: &f" + entry.arena.getNome())
                    + " &7local: &f" + where + " &7acao: &f" + orDash(npc.getAction())));
            // The second line shows runtime state: whether the stand is valid, whether a fake
            // player was built, the viewer count, and whether a custom skin is set.
            lines.add(ChatUtil.colorize("&7  entidade: &f" + (entry.stand != null && entry.stand.isValid() ? "ativa" : "ausente")
                    + " &7fake-player: &f" + (entry.fakePlayer != null ? "sim" : "nao") + " &7jogadores: &f" + entry.viewers.size()
                    + " &7skin: &f" + (orEmpty(npc.getSkinValue()).trim().isEmpty() ? "padrao" : "custom")
                    + " &7perfil: &f" + profileName(npc)
                    + " &7olhar: &f" + (npc.isLookEnabled() ? "ligado" : "desligado")
                    + String.format(Locale.US, " (%.1f)", npc.getLookRange())));
        }
        // An empty result gets one line, so the command always has something to send.
        if (lines.isEmpty()) {
            lines.add(ChatUtil.colorize(type == null ? "&7Nenhum NPC cadastrado." : "&cNPC nao encontrado."));
        }
        return lines;
    }

    // ------------------------------------------------------------------ entities

    /**
     * Replaces the NPC's stands and fake player and sends it to the players in its world. Before
     * start (or when the world is not loaded) it only removes the old ones.
     */
    private void spawn(NpcEntry entry) {
        // despawn runs even when nothing will spawn, so a call before start or with the world
        // unloaded leaves the NPC fully removed.
        despawn(entry);
        Location location = started ? resolve(entry) : null;
        if (location == null) {
            return;
        }
        // The resolved location for this spawn; show and updateLook rely on it and treat null as
        // not spawned.
        entry.location = location;
        // The subtitle stand stands at the base spot and the title stand 0.3 higher; both are
        // indexed to this entry.
        entry.subtitleStand = spawnStand(location, entry.npc.getHint(), entry);
        entry.stand = spawnStand(location.clone().add(0.0D, TITLE_OFFSET, 0.0D), entry.npc.getLabel(), entry);
        // null when the server internals are missing or reflection fails; the NPC then exists only
        // as its two stands.
        entry.fakePlayer = createFakePlayer(entry.npc, location);
        // Players already in the world get the packets now; players who arrive later get them
        // through show or loadPlayer.
        for (Player player : location.getWorld().getPlayers()) {
            showTo(entry, player);
        }
    }

    private void despawn(NpcEntry entry) {
        // Destroy packets go only to viewers who are still online; the others are just forgotten.
        for (UUID viewer : entry.viewers) {
            Player player = Bukkit.getPlayer(viewer);
            if (player != null && player.isOnline()) {
                sendDestroy(entry, player);
            }
        }
        entry.viewers.clear();
        removeStand(entry.stand);
        removeStand(entry.subtitleStand);
        entry.stand = null;
        entry.subtitleStand = null;
        // fakePlayer is cleared only after the destroy packets went out, because sendDestroy needs
        // its entity id.
        entry.fakePlayer = null;
        entry.location = null;
    }

    private void despawnAll() {
        for (NpcEntry entry : allEntries()) {
            despawn(entry);
        }
    }

    private ArmorStand spawnStand(Location location, String name, NpcEntry entry) {
        ArmorStand stand = location.getWorld().spawn(location, ArmorStand.class);
        if (stand == null) {
            // Another plug-in cancelled the spawn; tick tries again.
            return null;
        }
        // Invisible, without gravity and kept when players are far away, so it stays a fixed click
        // target and name carrier.
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setBasePlate(false);
        stand.setArms(false);
        stand.setRemoveWhenFarAway(false);
        // A blank name leaves the name tag hidden, so an empty title or subtitle shows nothing
        // instead of an empty tag.
        boolean named = name != null && !name.trim().isEmpty();
        if (named) {
            stand.setCustomName(ChatUtil.colorize(name));
        }
        stand.setCustomNameVisible(named);
        stand.setMetadata(HOLOGRAM_METADATA, new FixedMetadataValue(plugin, true));
        // Indexed so that clicks on this stand lead back to its entry.
        entityIndex.put(stand.getUniqueId(), entry);
        return stand;
    }

    /**
     * A stand whose chunk was unloaded and loaded again is a new object with the same id, so the
     * loaded chunk is searched for that id as well.
     */
    private void removeStand(ArmorStand stand) {
        if (stand == null) {
            return;
        }
        // Taken out of the index first, so no click resolves to a stand that is being removed.
        entityIndex.remove(stand.getUniqueId());
        stand.remove();
        Location at = stand.getLocation();
        World world = at == null || at.getWorld() == null ? null : Bukkit.getWorld(at.getWorld().getName());
        // If that chunk is not loaded, nothing is searched.
        if (world == null || !world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
            return;
        }
        // Any entity in the chunk with the same id is removed as well.
        for (Entity entity : new Location(world, at.getX(), at.getY(), at.getZ()).getChunk().getEntities()) {
            if (entity.getUniqueId().equals(stand.getUniqueId())) {
                entity.remove();
            }
        }
    }

    /**
     * The NPC's location in the currently loaded world of that name (a match world may have been
     * recreated), or null.
     */
    private Location resolve(NpcEntry entry) {
        Location base = entry.npc.getLocation();
        if (base == null) {
            return null;
        }
        // Arena NPCs use their fixed worldName, lobby NPCs the name of their saved location's
        // world. The world is looked up by name each time, so one unloaded and loaded again under
        // the same name is found.
        String worldName = entry.worldName != null ? entry.worldName : base.getWorld() == null ? null : base.getWorld().getName();
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        // A new Location that keeps the stored coordinates and facing but points at the world
        // currently loaded.
        return world == null ? null : new Location(world, base.getX(), base.getY(), base.getZ(), base.getYaw(), base.getPitch());
    }

    private void updateLook(NpcEntry entry) {
        Npc npc = entry.npc;
        if (entry.location == null || !npc.isLookEnabled()) {
            return;
        }
        Player target = null;
        // best starts at the squared radius, so only players in range count and the nearest one
        // wins; e.g. range 5 gives 25, and a player 4 blocks away (16) beats one 4.5 away (20.25).
        double best = npc.getLookRange() * npc.getLookRange();
        // Every player in the world is checked, not only viewers of the fake player; with equal
        // distances the later player wins, because the test is <=.
        for (Player player : entry.location.getWorld().getPlayers()) {
            double distance = player.getLocation().distanceSquared(entry.location);
            if (distance <= best) {
                best = distance;
                target = player;
            }
        }
        if (target == null) {
            // With no one in range, the NPC turns back the same way setDynamicLook(false) does,
            // and only once, while a last target is still recorded.
            if (npc.getLastTargetId() != null) {
                npc.setLastTargetId(null);
                npc.updateRotation();
                sendRotation(entry);
            }
            return;
        }
        Location eye = target.getEyeLocation();
        double dx = eye.getX() - entry.location.getX();
        // 1.62 is a standing player's eye height, so pitch is measured from the NPC's eyes to the
        // target's eyes.
        double dy = eye.getY() - (entry.location.getY() + 1.62D);
        double dz = eye.getZ() - entry.location.getZ();
        // atan2(-dx, dz) matches the game's yaw, where 0 faces +Z and 90 faces -X; e.g. a target
        // at dx = -1, dz = 0 gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Negated because looking up is a negative pitch; e.g. a target 1 block higher and 1 block
        // away horizontally gives -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        npc.setRotation(yaw, pitch);
        npc.setLastTargetId(target.getUniqueId());
        sendRotation(entry);
    }

    // ------------------------------------------------------------------ fake player (reflection)

    private static String readNmsVersion() {
        try {
            // For a server class in a package such as org.bukkit.craftbukkit.<segment>, index 3 is
            // that segment; any other layout throws here and yields an empty string.
            return Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
        } catch (Exception e) {
            return "";
        }
    }

    private boolean nmsAvailable() {
        // Checked once and cached. Only ClassNotFoundException is caught here; later reflection
        // failures are handled by the catch blocks in createFakePlayer.
        if (nmsAvailable == null) {
            try {
                nmsClass("EntityPlayer");
                Class.forName("com.mojang.authlib.GameProfile");
                nmsAvailable = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                nmsAvailable = Boolean.FALSE;
            }
        }
        return nmsAvailable;
    }

    private Class<?> nmsClass(String name) throws ClassNotFoundException {
        return Class.forName("net.minecraft.server." + nmsVersion + "." + name);
    }

    /**
     * At most 16 characters, the limit of the player-info packet.
     */
    private static String profileName(Npc npc) {
        // A blank profile name falls back to a fixed default, and longer names are cut; e.g. a
        // 20-character name keeps its first 16.
        String name = npc.getProfileName() == null || npc.getProfileName().trim().isEmpty() ? "\u00a78[NPC]" : npc.getProfileName().trim();
        return name.length() > 16 ? name.substring(0, 16) : name;
    }

    private Object createFakePlayer(Npc npc, Location location) {
        if (!nmsAvailable()) {
            return null;
        }
        try {
            // The internal server and world objects that the internal constructors below take,
            // reached through getServer and getHandle.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            Object world = location.getWorld().getClass().getMethod("getHandle").invoke(location.getWorld());
            Class<?> profileClass = Class.forName("com.mojang.authlib.GameProfile");
            // The profile uses the NPC's UUID and the shortened name; textures are attached only
            // when a value is set.
            Object profile = profileClass.getConstructor(UUID.class, String.class).newInstance(npc.getUuid(), profileName(npc));
            String value = npc.getSkinValue();
            if (value != null && !value.trim().isEmpty()) {
                Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
                String signature = npc.getSkinSignature();
                // With no signature, the two-argument Property constructor builds an unsigned
                // property.
                Object property = signature == null || signature.trim().isEmpty()
                        ? propertyClass.getConstructor(String.class, String.class).newInstance("textures", value)
                        : propertyClass.getConstructor(String.class, String.class, String.class).newInstance("textures", value, signature);
                Object properties = profileClass.getMethod("getProperties").invoke(profile);
                properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", property);
            }
            // The constructors and setLocation are looked up by exact parameter types; on a server
            // build where they differ, the lookup throws and null is returned.
            Object interactManager = nmsClass("PlayerInteractManager").getConstructor(nmsClass("World")).newInstance(world);
            Object entity = nmsClass("EntityPlayer").getConstructor(nmsClass("MinecraftServer"), nmsClass("WorldServer"), profileClass,
                    nmsClass("PlayerInteractManager")).newInstance(server, world, profile, interactManager);
            // Placed at the resolved spot, facing the NPC's stored yaw and pitch.
            entity.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class)
                    .invoke(entity, location.getX(), location.getY(), location.getZ(), npc.getYaw(), npc.getPitch());
            return entity;
        } catch (Exception e) {
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /**
     * Adds the profile to the viewer's tab list (the client needs it for the skin), spawns the
     * fake player and, two seconds later, takes the tab-list entry away again.
     */
    private void showTo(NpcEntry entry, final Player player) {
        if (entry.fakePlayer == null) {
            return;
        }
        try {
            // A current viewer is sent a destroy first, so the spawn that follows replaces the
            // entity on the client instead of adding a second one.
            if (entry.viewers.contains(player.getUniqueId())) {
                sendDestroy(entry, player);
            }
            // The tab-list entry is sent before the spawn packet, so the client already has the
            // profile when the entity appears.
            sendPacket(player, playerInfo("ADD_PLAYER", entry.fakePlayer));
            sendPacket(player, nmsClass("PacketPlayOutNamedEntitySpawn").getConstructor(nmsClass("EntityHuman")).newInstance(entry.fakePlayer));
            // Head yaw is sent as its own packet, using the stored yaw.
            sendPacket(player, nmsClass("PacketPlayOutEntityHeadRotation").getConstructor(nmsClass("Entity"), byte.class)
                    .newInstance(entry.fakePlayer, angle(entry.npc.getYaw())));
            // Recorded only after all packets went out; an exception earlier leaves the player out
            // of viewers.
            entry.viewers.add(player.getUniqueId());
            // Built now while fakePlayer is known, since the entry may be respawned or despawned
            // during the 40-tick wait.
            final Object removeInfo = playerInfo("REMOVE_PLAYER", entry.fakePlayer);
            Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    // 40 ticks is two seconds at the normal 20 ticks per second; a player who has
                    // left by then is skipped.
                    if (player.isOnline()) {
                        try {
                            sendPacket(player, removeInfo);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }, 40L);
        } catch (Exception ignored) {
        } catch (LinkageError ignored) {
        }
    }

    private void sendDestroy(NpcEntry entry, Player player) {
        if (entry.fakePlayer == null) {
            return;
        }
        try {
            // The fake player's entity id is what the destroy packet names.
            int id = (Integer) entry.fakePlayer.getClass().getMethod("getId").invoke(entry.fakePlayer);
            sendPacket(player, nmsClass("PacketPlayOutEntityDestroy").getConstructor(int[].class).newInstance((Object) new int[]{id}));
        } catch (Exception ignored) {
        } catch (LinkageError ignored) {
        }
    }

    private void sendRotation(NpcEntry entry) {
        // Nothing is sent without a fake player or without viewers.
        if (entry.fakePlayer == null || entry.viewers.isEmpty()) {
            return;
        }
        try {
            int id = (Integer) entry.fakePlayer.getClass().getMethod("getId").invoke(entry.fakePlayer);
            // Both packets are built once and sent to every viewer: the look packet carries body
            // yaw and pitch, the head packet the head yaw.
            Object look = nmsClass("PacketPlayOutEntity$PacketPlayOutEntityLook").getConstructor(int.class, byte.class, byte.class, boolean.class)
                    .newInstance(id, angle(entry.npc.getYaw()), angle(entry.npc.getPitch()), true);
            Object head = nmsClass("PacketPlayOutEntityHeadRotation").getConstructor(nmsClass("Entity"), byte.class)
                    .newInstance(entry.fakePlayer, angle(entry.npc.getYaw()));
            for (UUID viewer : entry.viewers) {
                Player player = Bukkit.getPlayer(viewer);
                if (player != null && player.isOnline()) {
                    sendPacket(player, look);
                    sendPacket(player, head);
                }
            }
        } catch (Exception ignored) {
        } catch (LinkageError ignored) {
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object playerInfo(String action, Object entity) throws Exception {
        // The info packet takes an action constant and an array of players. A one-element array
        // holds the fake player, and Enum.valueOf picks ADD_PLAYER or REMOVE_PLAYER by name.
        Class<?> actionClass = nmsClass("PacketPlayOutPlayerInfo$EnumPlayerInfoAction");
        Object players = Array.newInstance(nmsClass("EntityPlayer"), 1);
        Array.set(players, 0, entity);
        return nmsClass("PacketPlayOutPlayerInfo").getConstructor(actionClass, players.getClass())
                .newInstance(Enum.valueOf((Class) actionClass, action), players);
    }

    /**
     * Same route as NmsPackets: getHandle, the playerConnection field, then sendPacket.
     */
    private void sendPacket(Player player, Object packet) throws Exception {
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Object connection = handle.getClass().getField("playerConnection").get(handle);
        // sendPacket is looked up with the internal Packet type as its parameter, so only internal
        // packet objects fit here.
        connection.getClass().getMethod("sendPacket", nmsClass("Packet")).invoke(connection, packet);
    }

    private static byte angle(float degrees) {
        // Converts degrees to 1/256 turns; e.g. 90 gives 64 and 180 gives 128, while 270 gives
        // 192, which the byte cast stores as -64, the same turn.
        return (byte) (int) (degrees * 256.0F / 360.0F);
    }

    // ------------------------------------------------------------------ profile service

    /**
     * Returns {value, signature}, or null when the nick or its textures are unknown. Throws on
     * a network failure or an unexpected status.
     */
    private static String[] fetchSkin(String apiUrl, String sessionUrl, String nick) throws IOException {
        // The nick goes into the path unescaped; only characters that NICK_PATTERN allows reach
        // here.
        String profile = httpGet(trimSlash(apiUrl) + "/users/profiles/minecraft/" + nick);
        // The first "id" string in the profile answer is the account id used for the session
        // request.
        String id = profile == null ? null : jsonField(profile, "id");
        if (id == null) {
            return null;
        }
        // unsigned=false asks the session service to include the signature with the texture value.
        String session = httpGet(trimSlash(sessionUrl) + "/session/minecraft/profile/" + id + "?unsigned=false");
        String value = session == null ? null : jsonField(session, "value");
        if (value == null) {
            return null;
        }
        // A missing signature becomes empty, which later gives an unsigned property.
        String signature = jsonField(session, "signature");
        return new String[]{value, signature == null ? "" : signature};
    }

    /**
     * The body of a 200 answer; null for 204 and 404 (unknown name or id).
     */
    private static String httpGet(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            // Five-second connect and read limits stop the async task from waiting without end.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "RNBedWars");
            int status = connection.getResponseCode();
            // 204 and 404 both mean "not found". Any other status besides 200 throws, and
            // setSkinByNick reports that as the service being unavailable.
            if (status == 204 || status == 404) {
                return null;
            }
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The whole body is decoded as UTF-8.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // The outer finally disconnects on every path, including the not-found return and the
            // thrown status.
            connection.disconnect();
        }
    }

    /**
     * The first string value under that key, e.g. "id" in {"id":"abc","name":"x"} gives abc.
     * JSON escapes are undone.
     */
    private static String jsonField(String json, String key) {
        // Matches "key" : "..." with optional spaces. The value is any run of characters that are
        // neither a quote nor a backslash, or a backslash pair, so escaped quotes stay inside it;
        // Pattern.quote keeps the key literal.
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) {
            return null;
        }
        String raw = matcher.group(1);
        StringBuilder text = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A lone backslash at the very end is kept as it is.
            if (c != '\\' || i + 1 >= raw.length()) {
                text.append(c);
                continue;
            }
            char next = raw.charAt(++i);
            if (next == 'u' && i + 4 < raw.length()) {
                text.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                text.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            }
        }
        return text.toString();
    }

    private static String trimSlash(String url) {
        // Drops one trailing slash only; e.g. a base ending in "/api/" becomes one ending in
        // "/api".
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private void deliver(final NpcSkinCallback callback, final boolean success, final String message) {
        if (callback == null) {
            return;
        }
        // Runs the callback on a later main-thread tick, the same way the async path does, so
        // callers always get it from the scheduler.
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                callback.onResult(success, message);
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    private List<NpcEntry> allEntries() {
        // Lobby entries come first in enum order, then arena entries in the order arenas were
        // added; a new list is built on each call, so callers never iterate the maps themselves.
        List<NpcEntry> list = new ArrayList<NpcEntry>(npcs.values());
        for (List<NpcEntry> entries : arenaNpcs.values()) {
            list.addAll(entries);
        }
        return list;
    }

    /**
     * A new NPC of that type with the given id, taking the settings of source when there is one.
     */
    private static Npc copyOf(Npc source, String name, MenuType type) {
        // Location, profile UUID and skin carry over from source. With no source, the NPC has no
        // location, a random UUID, no skin and the type's default action.
        Npc npc = new Npc(name, type, source == null ? null : source.getLocation(), source == null ? UUID.randomUUID() : source.getUuid(),
                source == null ? "" : source.getSkinValue(), source == null ? "" : source.getSkinSignature(), type.ordinal());
        npc.setAction(source == null ? defaultAction(type) : source.getAction());
        if (source != null) {
            npc.setProfileName(source.getProfileName());
            npc.setLabel(source.getLabel());
            npc.setHint(source.getHint());
            npc.setLookEnabled(source.isLookEnabled());
            npc.setLookRange(source.getLookRange());
        }
        return npc;
    }

    private static String defaultId(MenuType type) {
        // e.g. QUARTETO gives npc_quarteto.
        return "npc_" + type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The first preset per type in the editor's action cycle.
     */
    private static String defaultAction(MenuType type) {
        switch (type) {
            case ARENAS:
                return "arenas";
            case SOLO:
                return "fila:solo";
            case DUPLA:
                return "fila:dupla";
            case TRIO:
                return "fila:trio";
            case QUARTETO:
                return "fila:quarteto";
            case LOJA:
                return "loja";
            case UPGRADES:
                return "upgrades";
            case SAIR:
                // Runs the command l as the clicking player.
                return "comando:l";
            // Any type not listed above opens the global lobby.
            default:
                return "lobby_global";
        }
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    private static String orDash(String text) {
        // Used by debugLines, so an empty action shows as "-".
        return text == null || text.trim().isEmpty() ? "-" : text;
    }

    private static final class NpcEntry {
        private final Npc npc;
        // The arena of a per-arena NPC; null for the lobby ones.
        private final Arena arena;
        // Fixed world name of a per-arena NPC; null means the NPC location's own world.
        private final String worldName;
        /**
         * Players who were sent this NPC's fake player; despawn and sendRotation address only
         * them.
         */
        private final Set<UUID> viewers = new HashSet<UUID>();
        /**
         * The resolved location of the current spawn; null while the NPC is not spawned.
         */
        private Location location;
        /**
         * The title stand, which tick checks for validity to decide whether to respawn.
         */
        private ArmorStand stand;
        private ArmorStand subtitleStand;
        /**
         * The internal player entity, typed Object since it is only reached through reflection;
         * null when the server internals are not available.
         */
        private Object fakePlayer;

        private NpcEntry(Npc npc, Arena arena, String worldName) {
            this.npc = npc;
            this.arena = arena;
            this.worldName = worldName;
        }
    }
}
