package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import br.quatalix.StandInHarness;
import br.quatalix.core.RNBWPlugin;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** Two players, azul (island x = 0) and vermelho (island x = 40), on a SOLO arena. */
class MatchTest extends StandInHarness {

    private void startMatch() throws Exception {
        installArena("a1", "SOLO");
        run("join alice", "join bob", "op alice", "cmd alice /bw entrar a1", "cmd bob /bw entrar a1", "tick 440");
        assertTrue(received("bob", "A partida comecou!"));
    }


    @Test
    void wholeMatchThenStop() throws Exception {
        startMatch();
        assertEquals(Material.WOOD_SWORD, player("alice").getInventory().getItem(0).getType());
        run("tick 1320");
        World world = player("alice").getWorld();
        Set<Material> drops = new HashSet<Material>();
        for (Entity e : world.getEntities()) {
            if (e instanceof Item) {
                drops.add(((Item) e).getItemStack().getType());
            }
        }
        assertTrue(drops.containsAll(Arrays.asList(Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND, Material.EMERALD)), drops.toString());

        // Iron picked up at the forge, wool (4 iron) bought from the shop NPC, placed and broken.
        run("move alice -2.5 65 0.5", "tick 20", "move alice 0.5 65 0.5 0 0", "interact alice " + npc("alice", 0.5, 3.5), "click alice 1", "click alice 19", "close alice");
        assertTrue(received("alice", "Voce comprou La."));
        int wool = 0;
        while (player("alice").getInventory().getItem(wool) == null || player("alice").getInventory().getItem(wool).getType() != Material.WOOL) {
            wool++;
        }
        run("hold alice " + wool, "place alice 1 65 2", "break alice 1 65 2", "break alice 1 64 1");
        assertEquals(Material.AIR, world.getBlockAt(1, 65, 2).getType());
        assertEquals(Material.STONE, world.getBlockAt(1, 64, 1).getType());
        // An upgrade from the upgrades NPC, paid in diamonds (NPC clicks have a 500 ms cooldown).
        Thread.sleep(600);
        run("give alice DIAMOND 1", "move alice 0.5 65 0.5 180 0", "interact alice " + npc("alice", 0.5, -2.5), "click alice 14", "close alice");
        assertTrue(received("alice", "Upgrade comprado: Piscina de Cura nivel 1"));

        run("move alice 43.5 65 1.5", "break alice 43 65 0", "hit alice bob 30", "tick 20");
        assertEquals(Material.AIR, world.getBlockAt(43, 65, 0).getType());
        assertTrue(received("bob", "FINAL KILL!"));
        assertTrue(received("bob", "VITORIA! O time AZUL venceu a partida!"));
        run("tick 600");
        assertTrue(received("bob", "Partida encerrada. Voce voltou ao lobby."));
        YamlConfiguration stats = dataFile("jogadores.yml");
        String alice = "jogadores." + player("alice").getUniqueId() + ".";
        assertEquals(1, stats.getInt(alice + "vitorias", 0));
        assertEquals(1, stats.getInt(alice + "camas", 0));
        assertEquals(1, stats.getInt(alice + "final-kills", 0));
        assertEquals(15 + 35 + 20 + 20 + 120, stats.getInt(alice + "xp", 0));
        assertEquals(1, stats.getInt("jogadores." + player("bob").getUniqueId() + ".derrotas", 0));

        // Joinable again; /bw parar ends the new match and sends both to the lobby.
        run("cmd alice /bw entrar a1", "cmd bob /bw entrar a1", "tick 440", "cmd alice /bw parar a1");
        assertTrue(received("alice", "Arena parada e resetada com sucesso."));
        assertTrue(received("bob", "Partida encerrada pela administracao."));
        assertEquals("world", player("bob").getWorld().getName());
    }

    @Test
    void voidFallRespawnsWhileTheBedStandsAndIsFinalOnceItIsGone() throws Exception {
        startMatch();
        run("move bob 40.5 -5 0.5", "tick 140");
        assertTrue(received("bob", "Voce voltou para a partida"));
        assertEquals(65.0, player("bob").getLocation().getY());
        assertEquals(GameMode.SURVIVAL, player("bob").getGameMode());

        run("move alice 43.5 65 1.5", "break alice 43 65 0", "move bob 40.5 -5 0.5", "tick 140");
        assertTrue(received("bob", "Voce foi eliminado."));
        assertTrue(received("alice", "VITORIA! O time AZUL venceu a partida!"));
        messages("bob");
        run("tick 20");
        assertFalse(received("bob", "Voce voltou para a partida"));
    }

    @Test
    void timeLimitEndsWithNoWinner() throws Exception {
        startMatch();
        ((RNBWPlugin) plugin).getConfigLoader().getConfig().set("partida.tempo-maximo-segundos", 3);
        run("tick 80");
        assertTrue(received("alice", "A partida terminou sem vencedor."));
        assertFalse(received("alice", "VITORIA!"));
        assertTrue(received("bob", "Tempo esgotado"));
    }

    @Test
    void aServerStopDuringAMatchGivesNobodyAVictory() throws Exception {
        startMatch();
        String alice = "jogadores." + player("alice").getUniqueId() + ".vitorias";
        String bob = "jogadores." + player("bob").getUniqueId() + ".vitorias";
        restart();
        assertEquals(0, dataFile("jogadores.yml").getInt(alice, 0) + dataFile("jogadores.yml").getInt(bob, 0));
    }
}
