/*
 * Plays whole two-player SOLO matches on arena a1 and checks how they end: by bed loss and final
 * kill, by a void fall after the bed is gone, by the time limit, by /bw parar and by a server
 * restart. Each test starts its own match with startSoloMatch. It then advances the game with tick
 * steps and reads chat, world blocks, dropped items and saved player data. Bob's bed is at 43, 65,
 * 0 on vermelho's island, so alice first moves to 43.5, 65, 1.5 to break it.
 */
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** Two players, azul (island x = 0) and vermelho (island x = 40), on a SOLO arena. */
class MatchTest extends StandInHarness {

    @Test
    void wholeMatchThenStop() throws Exception {
        startSoloMatch("alice", "bob");
        assertTrue(received("bob", "A partida comecou!"));
        assertEquals(Material.WOOD_SWORD, player("alice").getInventory().getItem(0).getType());
        // 1320 ticks is 66 seconds at 20 ticks per second, long enough for every generator type to
        // drop at least once. The set keeps item types only, so stack sizes don't matter.
        run("tick 1320");
        World world = player("alice").getWorld();
        Set<Material> drops = new HashSet<Material>();
        for (Entity e : world.getEntities()) {
            if (e instanceof Item) {
                drops.add(((Item) e).getItemStack().getType());
            }
        }
        assertTrue(drops.containsAll(Arrays.asList(Material.IRON_INGOT, Material.GOLD_INGOT, Material.DIAMOND, Material.EMERALD)), drops.toString());

        // Bob's bed goes, then a final kill ends the match for azul.
        run("move alice 43.5 65 1.5", "break alice 43 65 0", "hit alice bob 30", "tick 20");
        assertEquals(Material.AIR, world.getBlockAt(43, 65, 0).getType());
        assertTrue(received("bob", "FINAL KILL!"));
        assertTrue(received("bob", "VITORIA! O time AZUL venceu a partida!"));
        // After the win, 600 more ticks (30 s) pass before bob is told he is back in the lobby.
        run("tick 600");
        assertTrue(received("bob", "Partida encerrada. Voce voltou ao lobby."));

        // Joinable again; /bw parar ends the new match (the lobby return is ArenaPanelTest's).
        run("op alice", "cmd alice /bw entrar a1", "cmd bob /bw entrar a1", "tick 440", "cmd alice /bw parar a1");
        assertTrue(received("alice", "Arena parada e resetada com sucesso."));
        assertTrue(received("bob", "Partida encerrada pela administracao."));
    }

    @Test
    void voidFallRespawnsWhileTheBedStandsAndIsFinalOnceItIsGone() throws Exception {
        startSoloMatch("alice", "bob");
        // y -5 is below the island, and bob's bed still stands. After 140 ticks he is back at y 65
        // in survival.
        run("move bob 40.5 -5 0.5", "tick 140");
        assertTrue(received("bob", "Voce voltou para a partida"));
        assertEquals(65.0, player("bob").getLocation().getY());
        assertEquals(GameMode.SURVIVAL, player("bob").getGameMode());

        // This is the same fall after alice breaks bob's bed. This time it eliminates him and
        // gives azul the win.
        run("move alice 43.5 65 1.5", "break alice 43 65 0", "move bob 40.5 -5 0.5", "tick 140");
        assertTrue(received("bob", "Voce foi eliminado."));
        assertTrue(received("alice", "VITORIA! O time AZUL venceu a partida!"));
        // Clears bob's messages so the next check only sees what arrives in the extra 20 ticks.
        messages("bob");
        run("tick 20");
        assertFalse(received("bob", "Voce voltou para a partida"));
    }

    @Test
    void timeLimitEndsWithNoWinner() throws Exception {
        startSoloMatch("alice", "bob");
        ((RNBWPlugin) plugin).getConfigLoader().getConfig().set("partida.tempo-maximo-segundos", 3);
        run("tick 80");
        assertTrue(received("alice", "A partida terminou sem vencedor."));
        assertFalse(received("alice", "VITORIA!"));
        assertTrue(received("bob", "Tempo esgotado"));
    }

    @Test
    void aServerStopDuringAMatchGivesNobodyAVictory() throws Exception {
        startSoloMatch("alice", "bob");
        String alice = "jogadores." + player("alice").getUniqueId() + ".vitorias";
        String bob = "jogadores." + player("bob").getUniqueId() + ".vitorias";
        // The restart happens mid-match. The two players' saved wins, each read as 0 when absent,
        // must still sum to 0.
        restart();
        assertEquals(0, dataFile("jogadores.yml").getInt(alice, 0) + dataFile("jogadores.yml").getInt(bob, 0));
    }
}
