// Stand-in server part (not CraftBukkit): a plain in-memory server that loads one plug-in and does
// the host's part: worlds, players, commands from plugin.yml, the scheduler and the event bus.
package org.bukkit.standin.v1_8_R3;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs a whole server in memory: worlds, players, commands, permission defaults and plug-ins live
 * in maps and lists, and time advances only through tick, which runs the scheduler and then each
 * world. Plug-ins are loaded from a jar or classes folder, and their commands and permissions are
 * read straight from plugin.yml.
 */
public class StandInServer implements Server {

    public static final String DEFAULT_WORLD = "world";

    private final File serverFolder;
    private final Thread primaryThread = Thread.currentThread();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInScoreboard.StandInScoreboardManager scoreboardManager = new StandInScoreboard.StandInScoreboardManager();
    private final StandInConsole console = new StandInConsole();
    private final AtomicInteger entityIds = new AtomicInteger();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<String, StandInWorld>(); // lower-case name
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<UUID, StandInPlayer>();
    private final Map<UUID, StandInPlayer> savedPlayers = new HashMap<UUID, StandInPlayer>(); // after quit
    private final Set<UUID> ops = new HashSet<UUID>();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>(); // lower-case label
    private final Map<String, String> permissionDefaults = new HashMap<String, String>();
    private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();

    /** Creates the server on a folder (the world container) with the default world at index 0. */
    public StandInServer(File serverFolder) {
        this.serverFolder = serverFolder.getAbsoluteFile().toPath().normalize().toFile();
        this.serverFolder.mkdirs();
        createWorld(new WorldCreator(DEFAULT_WORLD));
    }

    int nextEntityId() {
        return entityIds.incrementAndGet();
    }

    void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    // ---- plug-in loading ----

    /**
     * Loads a plug-in jar or classes folder: a class loader over it (parent = this server's loader),
     * plugin.yml, the main class, init(...), its commands and permissions, then onEnable.
     */
    public Plugin loadPlugin(File jarOrClassesDir) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jarOrClassesDir.getAbsoluteFile().toURI().toURL()},
                StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + jarOrClassesDir);
        PluginDescriptionFile description;
        Map<?, ?> raw;
        InputStream in = yml.openStream();
        try {
            description = new PluginDescriptionFile(in);
        } finally {
            in.close();
        }
        in = yml.openStream();
        try {
            raw = (Map<?, ?>) new Yaml().load(in);
        } finally {
            in.close();
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        File dataFolder = new File(serverFolder, "plugins" + File.separator + description.getName());
        plugin.init(this, description, dataFolder, loader);
        registerCommands(plugin, description.getCommands());
        registerPermissions(raw.get("permissions"));
        pluginManager.addPlugin(plugin);
        plugins.add(plugin);
        System.out.println("[stand-in] Enabling " + description.getName() + " v" + description.getVersion());
        // Only onEnable runs here; onLoad is never called, whereas CraftBukkit calls it for each
        // plug-in before enabling any.
        plugin.setEnabled(true);
        return plugin;
    }

    private void registerCommands(Plugin plugin, Map<String, Map<String, Object>> declared) {
        if (declared == null) return;
        for (Map.Entry<String, Map<String, Object>> e : declared.entrySet()) {
            PluginCommand command = new PluginCommand(e.getKey(), plugin);
            List<String> aliases = new ArrayList<String>();
            Object a = e.getValue() == null ? null : e.getValue().get("aliases");
            if (a instanceof List) {
                for (Object alias : (List<?>) a) aliases.add(String.valueOf(alias));
            } else if (a != null) {
                aliases.add(String.valueOf(a));
            }
            String label = e.getKey().toLowerCase(Locale.ROOT);
            commands.put(plugin.getName().toLowerCase(Locale.ROOT) + ":" + label, command);
            if (!commands.containsKey(label)) commands.put(label, command);
            for (String alias : aliases) {
                if (!commands.containsKey(alias.toLowerCase(Locale.ROOT))) commands.put(alias.toLowerCase(Locale.ROOT), command);
            }
        }
    }

    /** plugin.yml permissions: "default" true / false / op / not op; children given along with the parent. */
    private void registerPermissions(Object declared) {
        if (!(declared instanceof Map)) return;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) declared).entrySet()) {
            String def = "op";
            if (e.getValue() instanceof Map) {
                Map<?, ?> perm = (Map<?, ?>) e.getValue();
                if (perm.get("default") != null) def = String.valueOf(perm.get("default")).toLowerCase(Locale.ROOT);
                if (perm.get("children") instanceof Map) {
                    for (Map.Entry<?, ?> child : ((Map<?, ?>) perm.get("children")).entrySet()) {
                        String name = String.valueOf(child.getKey()).toLowerCase(Locale.ROOT);
                        if (Boolean.TRUE.equals(child.getValue()) && !permissionDefaults.containsKey(name)) {
                            permissionDefaults.put(name, def);
                        }
                    }
                }
            }
            permissionDefaults.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), def);
        }
    }

    /** Whether a permission is given by default (undeclared ones default to op, as in Bukkit). */
    public boolean permissionDefault(String permission, boolean op) {
        String def = permission == null ? null : permissionDefaults.get(permission.toLowerCase(Locale.ROOT));
        if (def == null || def.equals("op") || def.equals("isop")) return op;
        if (def.equals("true")) return true;
        // Bukkit also reads "operator", "admin" and their negated forms as op rules; here those
        // values fall through and grant nothing.
        if (def.equals("not op") || def.equals("notop") || def.equals("!op")) return !op;
        return false;
    }

    /** onDisable for every plug-in, then the worlds with autosave on are saved. */
    public void shutdown() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            JavaPlugin plugin = plugins.get(i);
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                System.err.println("[stand-in] Error disabling " + plugin.getName());
                t.printStackTrace();
            }
            scheduler.cancelTasks(plugin);
        }
        for (StandInWorld world : worlds.values()) world.autoSave();
    }

    // ---- ticking ----

    /** Runs n server ticks: the scheduler, then every world (time, weather, entities). */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
            for (StandInWorld world : new ArrayList<StandInWorld>(worlds.values())) world.tick();
        }
    }

    public StandInScheduler getScheduler() {
        return scheduler;
    }

    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    // ---- players ----

    /** A player joins: PlayerJoinEvent; the join message goes to everyone online. */
    public StandInPlayer addPlayer(String name) {
        if (getPlayerExact(name) != null) throw new IllegalStateException(name + " is already online");
        StandInPlayer player = new StandInPlayer(this, name, getWorlds().get(0).getSpawnLocation());
        StandInPlayer saved = savedPlayers.remove(player.getUniqueId());
        if (saved != null) player.restoreFrom(saved);
        players.put(player.getUniqueId(), player);
        ((StandInWorld) player.getWorld()).addEntity(player);
        // Only PlayerJoinEvent fires for a join; CraftBukkit fires the pre-login and login events
        // before it.
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        callEvent(event);
        if (event.getJoinMessage() != null) broadcast(event.getJoinMessage());
        return player;
    }

    /** A player quits: the open inventory closes, PlayerQuitEvent, the quit message to those left. */
    public void removePlayer(Player p) {
        StandInPlayer player = (StandInPlayer) p;
        if (!players.containsKey(player.getUniqueId())) return;
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        callEvent(event);
        players.remove(player.getUniqueId());
        player.setOnline(false);
        ((StandInWorld) player.getWorld()).entities.remove(player);
        player.spawned = false;
        savedPlayers.put(player.getUniqueId(), player);
        if (event.getQuitMessage() != null) broadcast(event.getQuitMessage());
    }

    private void broadcast(String message) {
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
        System.out.println("[broadcast] " + ChatColor.stripColor(message));
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(new ArrayList<StandInPlayer>(players.values()));
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayerExact(String name) {
        for (StandInPlayer player : players.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        // Takes the UUID from StandInPlayer.offlineUuid without asking any profile service, which
        // CraftBukkit does in online mode for names it does not know.
        return online != null ? online : getOfflinePlayer(StandInPlayer.offlineUuid(name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = players.get(id);
        if (online != null) return online;
        StandInPlayer saved = savedPlayers.get(id);
        return getOfflinePlayer(id, saved == null ? null : saved.getName());
    }

    private OfflinePlayer getOfflinePlayer(final UUID id, final String name) {
        return new StandInOfflinePlayer(id, name);
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean op) {
        if (op) ops.add(id);
        else ops.remove(id);
    }

    /** An offline player: a name (null if never seen), the UUID, and whether they played before. */
    private final class StandInOfflinePlayer implements OfflinePlayer {
        private final UUID id;
        private final String name;

        StandInOfflinePlayer(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isOnline() {
            return players.containsKey(id);
        }

        public String getName() {
            return name;
        }

        public UUID getUniqueId() {
            return id;
        }

        public boolean hasPlayedBefore() {
            return savedPlayers.containsKey(id) || players.containsKey(id);
        }

        public boolean isOp() {
            return ops.contains(id);
        }

        public Player getPlayer() {
            return players.get(id);
        }
    }

    // ---- worlds ----

    public List<World> getWorlds() {
        return new ArrayList<World>(worlds.values());
    }

    public World getWorld(String name) {
        return name == null ? null : worlds.get(name.toLowerCase(Locale.ROOT));
    }

    /** Returns the loaded world of that name, or loads it from (or makes) its folder in the world container. */
    public World createWorld(WorldCreator creator) {
        // Unlike CraftBukkit, loading or creating a world fires no WorldInitEvent or
        // WorldLoadEvent, and only the creator's name is used; its environment, seed and generator
        // are ignored.
        World existing = getWorld(creator.name());
        if (existing != null) return existing;
        File folder = new File(serverFolder, creator.name());
        folder.mkdirs();
        StandInWorld world = new StandInWorld(this, creator.name(), folder);
        worlds.put(creator.name().toLowerCase(Locale.ROOT), world);
        System.out.println("[stand-in] Loaded world " + creator.name());
        return world;
    }

    public boolean unloadWorld(String name, boolean save) {
        World world = getWorld(name);
        return world != null && unloadWorld(world, save);
    }

    /** As Bukkit: the default world and worlds with players in them stay loaded. */
    public boolean unloadWorld(World world, boolean save) {
        StandInWorld w = (StandInWorld) world;
        if (w == null || w == getWorlds().get(0) || !w.getPlayers().isEmpty()) return false;
        if (save) w.save();
        // No WorldUnloadEvent is fired, so a plug-in cannot cancel the unload as it can on
        // CraftBukkit.
        worlds.remove(w.getName().toLowerCase(Locale.ROOT));
        for (StandInEntity e : w.entities) e.remove();
        System.out.println("[stand-in] Unloaded world " + w.getName());
        return true;
    }

    public File getWorldContainer() {
        return serverFolder;
    }

    // ---- commands ----

    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Runs a command line (no leading '/') through the plugin.yml commands, as CraftServer does:
     * unknown commands tell the sender so, errors are reported to the sender. Worlds with
     * unsaved blocks and autosave on are saved first, so a command that copies a world folder sees them.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = parts.length == 0 ? null : getPluginCommand(parts[0]);
        if (command == null && parts[0].equalsIgnoreCase("kick") && parts.length > 1 && getPlayerExact(parts[1]) != null) {
            // the vanilla /kick: PlayerKickEvent, then the player leaves
            Player kicked = getPlayerExact(parts[1]);
            String reason = parts.length > 2 ? commandLine.substring(commandLine.indexOf(' ', 5) + 1) : "Kicked by an operator.";
            PlayerKickEvent event = new PlayerKickEvent(kicked, reason, ChatColor.YELLOW + kicked.getName() + " left the game");
            callEvent(event);
            if (event.isCancelled()) return true;
            removePlayer(kicked);
            sender.sendMessage("Kicked " + kicked.getName() + " from the game: '" + reason + "'");
            return true;
        }
        // Other vanilla commands count as unknown here, and the reply differs from CraftBukkit's
        // "Unknown command" message.
        if (command == null) {
            sender.sendMessage("[stand-in] no such command: " + parts[0]);
            return false;
        }
        // CraftBukkit does not save worlds before running a command; this autosave happens only
        // here.
        for (StandInWorld world : worlds.values()) world.autoSave();
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            System.err.println("[stand-in] Error running command '" + commandLine + "' for " + sender.getName());
            t.printStackTrace();
            sender.sendMessage(ChatColor.RED + "[stand-in] the command failed: " + t);
            return false;
        }
        return true;
    }

    /** Tab completion for a command line (no leading '/'), through the command's TabCompleter. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        // A line with no space completes nothing, whereas CraftBukkit suggests matching command
        // names.
        if (command == null || parts.length < 2) return Collections.emptyList();
        List<String> out = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return out == null ? Collections.<String>emptyList() : out;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** The console: every permission; messages printed as "[CONSOLE] text" and kept for tests. */
    public final class StandInConsole implements ConsoleCommandSender {
        private final List<String> messages = new ArrayList<String>();

        public void sendMessage(String message) {
            if (message == null) return;
            String plain = ChatColor.stripColor(message);
            messages.add(plain);
            System.out.println("[CONSOLE] " + plain);
        }

        public List<String> getMessages() {
            return messages;
        }

        public Server getServer() {
            return StandInServer.this;
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String name) {
            // Every permission is granted, even one declared default false, which CraftBukkit's
            // console, being op, would lack.
            return true;
        }

        public boolean isOp() {
            return true;
        }
    }

    // ---- inventories, scoreboards ----

    /** As CraftBukkit 1.8: the size must be a multiple of 9 and the title at most 32 characters. */
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        if (title == null) throw new IllegalArgumentException("Title cannot be null");
        if (title.length() > 32) throw new IllegalArgumentException("Title cannot be longer than 32 characters: " + title);
        return new StandInInventory(owner, size, title);
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "stand-in (MC: 1.8.8)";
    }
}
