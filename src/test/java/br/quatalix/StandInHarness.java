package br.quatalix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import br.quatalix.core.RNBWPlugin;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.standin.v1_8_R3.Main;
import org.bukkit.standin.v1_8_R3.StandInPlayer;
import org.bukkit.standin.v1_8_R3.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in's classes folder into the stand-in server, as the host does, and drives it
 * with the console's lines.
 */
public abstract class StandInHarness {

    @TempDir
    protected File folder;
    protected StandInServer server;
    protected Plugin plugin;
    private Main console;

    @BeforeEach
    void startServer() throws Exception {
        start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    protected void start() throws Exception {
        server = new StandInServer(folder);
        Bukkit.setServer(server);
        plugin = server.loadPlugin(new File(RNBWPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        console = new Main(server);
    }

    /** Stops the server (onDisable) and starts a new one on the same folder. */
    protected void restart() throws Exception {
        stopServer();
        start();
    }

    /** Runs console lines, e.g. "join steve", "cmd steve /bw", "click steve 10", "tick 40". */
    protected void run(String... lines) {
        for (String line : lines) {
            assertTrue(console.run(line), line);
        }
    }

    protected StandInPlayer player(String name) {
        return (StandInPlayer) server.getPlayerExact(name);
    }

    /** Messages the player received so far, colours stripped; the list is emptied. */
    protected List<String> messages(String name) {
        List<String> out = new ArrayList<>(player(name).getMessages());
        player(name).getMessages().clear();
        return out;
    }

    protected boolean received(String name, String fragment) {
        for (String message : player(name).getMessages()) {
            if (message.contains(fragment)) {
                return true;
            }
        }
        return false;
    }

    /** Entity id of the name stand of the NPC at (x, z) of the player's world. */
    protected int npc(String name, double x, double z) {
        for (Entity e : player(name).getWorld().getEntities()) {
            if (e instanceof ArmorStand && e.getLocation().getX() == x && e.getLocation().getZ() == z && e.getLocation().getY() > 65.1) {
                return e.getEntityId();
            }
        }
        throw new AssertionError("no NPC at " + x + " " + z);
    }

    /** Names, colours stripped, of the armour stands (NPCs, holograms) in a world. */
    protected List<String> standNames(String world) {
        List<String> names = new ArrayList<>();
        for (Entity e : server.getWorld(world).getEntities()) {
            if (e instanceof ArmorStand) {
                names.add(ChatColor.stripColor(e.getCustomName()));
            }
        }
        return names;
    }

    /** Lore lines, colours stripped, of an item in the top inventory the player has open. */
    protected List<String> lore(String name, int slot) {
        List<String> lines = new ArrayList<>();
        for (String line : player(name).getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()) {
            lines.add(ChatColor.stripColor(line));
        }
        return lines;
    }

    protected String openTitle(String name) {
        return ChatColor.stripColor(player(name).getOpenInventory().getTitle());
    }

    /**
     * Stops the server, writes a fully configured arena on map "m1" (every team of the mode: an
     * island with spawn, bed, forge, shops, indicator; one diamond and one emerald generator) into
     * arenas.yml and the map folder, then starts again. Island i lies at x = 40 * i, z = 0; each bed
     * is two BED_BLOCKs at (x + 3, 65, 0) and (x + 4, 65, 0) on a stone pad at y = 64.
     */
    protected void installArena(String name, String mode) throws Exception {
        stopServer();
        File data = new File(folder, "plugins/RNBEDWARS");
        File map = new File(data, "mapas/m1");
        map.mkdirs();
        YamlConfiguration arenas = YamlConfiguration.loadConfiguration(new File(data, "arenas.yml"));
        String path = "arenas." + name + ".";
        arenas.set(path + "mapa", "m1");
        arenas.set(path + "modo", mode);
        point(arenas, path + "lobby", 0, 100, -40);
        point(arenas, path + "centro-mapa", 0, 65, 20);
        point(arenas, path + "limite-pos1", -30, 0, -60);
        point(arenas, path + "limite-pos2", 330, 200, 60);
        point(arenas, path + "geradores.0.local", 0, 65, 30);
        arenas.set(path + "geradores.0.tipo", "diamante");
        point(arenas, path + "geradores.1.local", 20, 65, 30);
        arenas.set(path + "geradores.1.tipo", "esmeralda");
        try (PrintWriter out = new PrintWriter(new File(map, "blocks.txt"), "UTF-8")) {
            out.println("spawn 0.5 101 -39.5");
            for (int x = -1; x <= 1; x++) {
                for (int z = -41; z <= -39; z++) {
                    out.println(x + " 99 " + z + " STONE 0");
                }
            }
            String[] teams = {"azul", "vermelho", "verde", "amarelo", "aqua", "branco", "rosa", "cinza"};
            for (int i = 0; i < teams.length; i++) {
                int x = 40 * i;
                String team = path + "times." + teams[i] + ".";
                point(arenas, team + "spawn", x, 65, 0);
                point(arenas, team + "cama", x + 3, 65, 0);
                point(arenas, team + "gerador", x - 3, 65, 0);
                point(arenas, team + "loja", x, 65, 3);
                point(arenas, team + "loja-upgrades", x, 65, -3);
                point(arenas, team + "indicador", x, 66, 0);
                point(arenas, team + "centro-ilha", x, 64, 0);
                arenas.set(team + "raio-ilha", 8);
                for (int dx = -5; dx <= 5; dx++) {
                    for (int dz = -5; dz <= 5; dz++) {
                        out.println((x + dx) + " 64 " + dz + " STONE 0");
                    }
                }
                // Foot towards +x: facing bits 3 (east); the head carries the 0x8 flag.
                out.println((x + 3) + " 65 0 BED_BLOCK 3");
                out.println((x + 4) + " 65 0 BED_BLOCK 11");
            }
        }
        arenas.save(new File(data, "arenas.yml"));
        start();
    }

    /** Installs the SOLO arena "a1" and starts a match there: the players take islands 0, 1, ... in order. */
    protected void startSoloMatch(String... names) throws Exception {
        installArena("a1", "SOLO");
        for (String name : names) {
            run("join " + name, "cmd " + name + " /bw entrar a1");
        }
        run("tick 440");
    }

    private static void point(YamlConfiguration file, String path, double x, double y, double z) {
        file.set(path + ".mundo", "rnbw_mapa_m1");
        file.set(path + ".x", x + 0.5);
        file.set(path + ".y", y);
        file.set(path + ".z", z + 0.5);
        file.set(path + ".yaw", 0.0);
        file.set(path + ".pitch", 0.0);
    }

    /** Stops the server, sets one key in a data file (e.g. "config.yml"), then starts again. */
    protected void setData(String file, String path, Object value) throws Exception {
        stopServer();
        File data = new File(folder, "plugins/RNBEDWARS/" + file);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(data);
        yaml.set(path, value);
        yaml.save(data);
        start();
    }

    protected YamlConfiguration dataFile(String name) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), name));
    }
}
