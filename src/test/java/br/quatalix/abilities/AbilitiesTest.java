package br.quatalix.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** Ability items bought from the shop NPC and right-clicked by alice (azul, island x = 0) in a SOLO match. */
class AbilitiesTest extends StandInHarness {

    /** Stands in for the RNAntiCheat plug-in: records the grace calls the bridge makes. */
    public static class AntiCheat extends JavaPlugin {
        public final List<String> calls = new ArrayList<String>();

        public void aplicarGracaEstilingue(Player player) {
            calls.add("estilingue " + player.getName());
        }

        public void aplicarGracaCargaVento(Player player, boolean self) {
            calls.add("vento " + player.getName() + " " + self);
        }

        public void aplicarGracaPerolaInstavel(Player player) {
            calls.add("perola " + player.getName());
        }
    }

    @Test
    void boughtAbilitiesActForActivePlayersOnly() throws Exception {
        startSoloMatch("alice", "bob");
        AntiCheat antiCheat = new AntiCheat();
        antiCheat.init(server, new PluginDescriptionFile(new ByteArrayInputStream("name: RNAntiCheat\nversion: 1\nmain: x\n".getBytes("UTF-8"))), folder, getClass().getClassLoader());
        antiCheat.setEnabled(true);
        server.getPluginManager().addPlugin(antiCheat);
        run("give alice GOLD_INGOT 64", "give alice EMERALD 10", "move alice 0.5 65 0.5 0 0",
                "interact alice " + npc("alice", 0.5, 3.5), "click alice 5");
        World world = player("alice").getWorld();
        // Estilingue, Ovo Ponte, Barreira, Carga de Vento, Bastao Ponte, Perola land in hotbar slots 3 to 8.
        for (int slot : new int[] {19, 20, 23, 24, 29, 30}) {
            Thread.sleep(100); // purchases are 90 ms apart at least
            run("click alice " + slot);
        }
        run("close alice", "hold alice 3", "use alice right");
        assertTrue(player("alice").getVelocity().getY() > 1 && player("alice").getVelocity().getZ() > 2);
        assertEquals(null, player("alice").getItemInHand());

        // The egg lays team wool (blue, data 11) under its path beyond the island's edge.
        run("hold alice 4", "use alice right", "tick 10");
        assertEquals(Material.WOOL, world.getBlockAt(0, 64, 13).getType());
        assertEquals(11, world.getBlockAt(0, 64, 13).getData());

        // A 3x2 wall 1.65 ahead, gone after 90 ticks.
        run("move alice 0.5 65 -2.5 180 0", "hold alice 5", "use alice right");
        for (int x = -1; x <= 1; x++) {
            assertEquals(Material.WOOL, world.getBlockAt(x, 66, -5).getType());
        }
        run("tick 90");
        assertEquals(Material.AIR, world.getBlockAt(0, 66, -5).getType());

        // The wind charge pushes bob away from alice.
        run("move bob 2.5 65 -2.5", "hold alice 6", "use alice right");
        assertTrue(player("bob").getVelocity().getX() > 0.5, player("bob").getVelocity().toString());

        // The bridge stick lays wool one block below the feet, only where there is air (past z = 5).
        run("move alice -2.5 65 4.5 0 0", "hold alice 7", "use alice right");
        assertEquals(Material.STONE, world.getBlockAt(-3, 64, 5).getType());
        assertEquals(Material.WOOL, world.getBlockAt(-3, 64, 10).getType());

        // The pearl takes alice to the farthest safe spot ahead, for 1 damage.
        run("move alice -4.5 65 -2.5 -90 20", "hold alice 8", "use alice right");
        assertEquals(-0.5, player("alice").getLocation().getX());
        assertEquals(19.0, player("alice").getHealth());
        assertTrue(antiCheat.calls.containsAll(java.util.Arrays.asList("estilingue alice", "vento alice true", "vento bob false", "perola alice")),
                antiCheat.calls.toString());

        // Not active (waiting to respawn): the item does nothing.
        run("move bob 40.5 -5 0.5", "tick 20", "give bob FEATHER 1", "hold bob 0");
        messages("bob");
        run("use bob right");
        assertTrue(received("bob", "Item indisponivel neste estado."));
    }
}
