/*
 * Creates a top-kills ranking hologram, checks its text before and after a kill, and removes it.
 * The shown lines are the armour stand names in world. The ranking only changes when its refresh
 * runs, which is why ticks pass after the kill.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class RankingHologramTest extends StandInHarness {

    @Test
    void topKillsShowsTheKillerAfterTheTimerAndRemoverClearsIt() throws Exception {
        installArena("a1", "solo");
        // The last argument, a limit of 0, is saved as 1 in hologramas.yml.
        run("join adm", "join bob", "op adm", "cmd adm /bw holograma criar top_kills topo 0");
        assertTrue(received("adm", "Holograma criado: topo (top_kills)"));
        assertEquals("[Top Ranking, Nenhum dado ainda.]", standNames("world").toString());
        assertEquals(1, dataFile("hologramas.yml").getInt("rankings.topo.limite", -1));

        run("cmd adm /bw entrar a1", "cmd bob /bw entrar a1", "cmd adm /bw iniciar a1", "tick 400",
                "hit adm bob 100", "tick 200");
        assertEquals("[Top Ranking, #1 adm - 1]", standNames("world").toString());

        // Removes the same hologram twice; the second call finds nothing. The stands and the saved
        // section must then both be empty.
        run("cmd adm /bw holograma remover topo", "cmd adm /bw holograma remover topo");
        assertTrue(received("adm", "Holograma removido com sucesso."));
        assertTrue(received("adm", "Holograma nao encontrado."));
        assertEquals(0, standNames("world").size());
        assertEquals(0, dataFile("hologramas.yml").getConfigurationSection("rankings").getKeys(false).size());
    }
}
