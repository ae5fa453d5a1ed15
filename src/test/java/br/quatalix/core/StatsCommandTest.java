/*
 * Seeds saved figures for alex in jogadores.yml under his offline UUID, and has him join and quit.
 * It then checks how /stats shows those figures to steve. An unknown name gets only the not-found
 * line, and steve's own profile menu shows zero kills.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import br.quatalix.StandInHarness;
import org.bukkit.standin.v1_8_R3.StandInPlayer;
import org.junit.jupiter.api.Test;

class StatsCommandTest extends StandInHarness {

    @Test
    void statsShowSavedFiguresForOthersAndRefuseUnknownNames() throws Exception {
        Map<String, Object> saved = new LinkedHashMap<String, Object>();
        saved.put("xp", 250);
        saved.put("kills", 3);
        saved.put("mortes", 2);
        saved.put("vitorias", 3);
        saved.put("partidas", 8);
        // The key is the offline-mode UUID of the name, which matches the player the join creates,
        // since /stats alex finds these figures.
        setData("jogadores.yml", "jogadores." + StandInPlayer.offlineUuid("alex"), saved);
        run("join alex", "quit alex", "join steve", "cmd steve /stats alex");
        List<String> lines = messages("steve");
        assertTrue(lines.contains("Stats de alex"), lines.toString());
        // 250 XP: 100 for level 1, 125 for level 2, 25 into level 3's 150.
        assertTrue(lines.contains("Nivel: 2"), lines.toString());
        assertTrue(lines.contains("XP: 25/150"), lines.toString());
        // KDR is kills over deaths: 3 / 2 = 1.50, printed with two decimals.
        assertTrue(lines.contains("KDR: 1.50"), lines.toString());
        // Winrate is wins over matches: 3 / 8 = 0.375, printed as 37.50%.
        assertTrue(lines.contains("Winrate: 37.50%"), lines.toString());

        run("cmd steve /stats ninguem");
        assertEquals(Arrays.asList("Jogador nao encontrado."), messages("steve"));

        run("cmd steve /bw perfil");
        assertEquals("Perfil BEDWARS", openTitle("steve"));
        // First lore line of slot 11 in steve's profile: he has no saved kills.
        assertEquals("Kills: 0", lore("steve", 11).get(0));
    }
}
