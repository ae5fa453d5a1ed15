/*
 * Plays a solo match in a1 in which adm scores one kill on bob and then leaves. adm then runs /bw
 * reload and checks the replies: the arena listed with its mode, adm's kill count, the npc created
 * before the match, and two stand names in world. adm's kill is also read back from jogadores.yml
 * under his UUID.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class ReloadTest extends StandInHarness {

    @Test
    void reloadKeepsArenasStatsAndNpcs() throws Exception {
        installArena("a1", "solo");
        run("join adm", "join bob", "op adm", "cmd adm /bw npc criar SOLO", "cmd adm /bw entrar a1",
                "cmd bob /bw entrar a1", "cmd adm /bw iniciar a1", "tick 400", "hit adm bob 100", "tick 20",
                "cmd adm /bw sair");
        messages("adm");
        run("cmd adm /bw reload", "tick 40", "cmd adm /bw list", "cmd adm /bw stats adm", "cmd adm /bw npc listar");
        assertTrue(received("adm", "Plugin recarregado."));
        assertTrue(received("adm", "- a1 [SOLO]"));
        assertTrue(received("adm", "Kills: 1 | Mortes: 0"));
        assertTrue(received("adm", "- npc_solo (SOLO)"));
        assertEquals(2, standNames("world").size());
        assertEquals(1, dataFile("jogadores.yml").getInt("jogadores." + player("adm").getUniqueId() + ".kills", -1));
    }
}
