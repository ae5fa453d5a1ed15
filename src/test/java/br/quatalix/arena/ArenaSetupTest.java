/*
 * Checks the in-world arena editor on a generated map called ilha with eight team islands. One
 * test configures every team with the hotbar tools, sets the bounds, restarts, and checks the
 * arena loads complete. Another uses the sneaking auto-setup within a radius. The last saves an
 * incomplete DUPLA arena, checks the list of missing fields, and checks that edits survive a
 * reload and a restart.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Issue 7: an admin sets an arena up with the in-world editor; it is saved and loads back. */
class ArenaSetupTest extends StandInHarness {

    /**
     * Team ids in editor order; index i gives island x = 20 * i and pairs with WOOL[i].
     */
    private static final String[] TEAMS = {"azul", "vermelho", "verde", "amarelo", "aqua", "branco", "rosa", "cinza"};
    /**
     * Wool data value laid under each team's bed, matched to TEAMS by index.
     */
    private static final int[] WOOL = {11, 14, 13, 4, 9, 0, 6, 7};

    /** A world folder "ilha" in the server folder: island i at x = 20 * i, its bed on team wool. */
    private void makeWorld() throws Exception {
        // The folder goes in the server folder, where /bw map import looks for it.
        File dir = new File(folder, "ilha");
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new File(dir, "blocks.txt"), "UTF-8")) {
            // A lone stone under 0.5 100 -39.5, the point the admin moves to before using slot 8.
            out.println("0 99 -40 STONE 0");
            for (int i = 0; i < TEAMS.length; i++) {
                int x = 20 * i;
                // For i = 1 this writes stone at 20 64 0, wool at 23 and 24 64 0, and the two bed
                // halves at 23 and 24 65 0.
                out.println(x + " 64 0 STONE 0");
                out.println((x + 3) + " 64 0 WOOL " + WOOL[i]);
                out.println((x + 4) + " 64 0 WOOL " + WOOL[i]);
                out.println((x + 3) + " 65 0 BED_BLOCK 3");
                out.println((x + 4) + " 65 0 BED_BLOCK 11");
            }
        }
    }

    /** Spawn, bed, shop, upgrades and forge of one team with the hotbar tools (slots 0 to 4). */
    private void configureTeam(int i) {
        int x = 20 * i;
        // Slot 0 is used at the spawn point. Slot 1 clicks the bed half at x + 4, slot 2 the stone
        // at x, and slots 3 and 4 the wool at x + 3 and x + 4.
        run("move admin " + (x + 0.5) + " 65 0.5", "hold admin 0", "use admin",
                "hold admin 1", "clickblock admin " + (x + 4) + " 65 0",
                "hold admin 2", "clickblock admin " + x + " 64 0",
                "hold admin 3", "clickblock admin " + (x + 3) + " 64 0",
                "hold admin 4", "clickblock admin " + (x + 4) + " 64 0");
    }

    @Test
    void editorSetsUpASoloArenaThatIsConfiguredAfterARestart() throws Exception {
        makeWorld();
        run("join admin", "op admin", "cmd admin /bw map import ilha", "cmd admin /bw criar a1 solo ilha",
                "give admin DIAMOND_SWORD", "cmd admin /bw editar a1", "move admin 0.5 100 -39.5", "hold admin 8", "use admin");
        assertEquals("rnbw_mapa_ilha", player("admin").getWorld().getName());
        configureTeam(0);
        // The second team is picked with the wool selector, the others with /bw time.
        run("hold admin 5", "use admin", "click admin 11");
        configureTeam(1);
        run("cmd admin /bw times");
        assertTrue(received("admin", "VERMELHO : COMPLETO"));
        // Two full teams of 7 fields each give 14 out of 8 * 7 = 56.
        assertTrue(received("admin", "Completos: 2 | Iniciados: 2 | Parciais: 0 | Campos: 14/56"));
        for (int i = 2; i < TEAMS.length; i++) {
            run("cmd admin /bw time " + TEAMS[i]);
            configureTeam(i);
        }
        assertTrue(received("admin", "Todos os 8 times desse modo foram configurados!"));
        // The closing left and right clicks at -20 1 -50 and 160 120 50 span every island up to
        // island 7's bed at x 143 to 144, plus the stone at z -40.
        run("hold admin 0", "clickblock admin 0 64 0", "hold admin 1", "clickblock admin 20 64 0",
                "hold admin 4", "clickblock admin 20 64 0", "hold admin 0",
                "clickblock admin -20 1 -50 left", "clickblock admin 160 120 50 right");
        assertTrue(received("admin", "Arena finalizada e salva com sucesso."));
        // Finishing gives back the inventory held before /bw editar.
        assertEquals(Material.DIAMOND_SWORD, player("admin").getInventory().getItem(0).getType());

        // After the restart, the listing and counts below can only come from what was saved.
        restart();
        run("join admin", "op admin", "cmd admin /bw listar");
        assertTrue(received("admin", "- a1 [SOLO] AGUARDANDO (0/8) Mapa: ilha"));
        run("cmd admin /bw editar a1", "cmd admin /bw times");
        assertTrue(received("admin", "Completos: 8 | Iniciados: 8 | Parciais: 0 | Campos: 56/56"));
    }

    @Test
    void sneakingSlimeBallPlacesTheBedsWithinTheRadius() throws Exception {
        makeWorld();
        run("join admin", "op admin", "cmd admin /bw map import ilha", "cmd admin /bw criar a1 solo ilha",
                "cmd admin /bw editar a1", "move admin 0.5 65 0.5", "hold admin 6", "clickblock admin 0 64 0");
        assertTrue(received("admin", "Use agachado + clique para auto configurar as ilhas dos times."));
        // The radius is edicao.auto.raio-times (40): the beds at x 3-4 and 23-24 are in, the one at 43-44 is not.
        run("sneak admin on", "clickblock admin 0 64 0", "cmd admin /bw times");
        assertTrue(received("admin", "Auto configuracao aplicada para times ao redor do centro."));
        // Each team in range gets 3 of its 7 fields.
        assertTrue(received("admin", "AZUL : PARCIAL (3/7)"));
        assertTrue(received("admin", "VERMELHO : PARCIAL (3/7)"));
        assertTrue(received("admin", "VERDE : VAZIO"));
    }

    @Test
    void salvarListsWhatIsMissingAndEditsSurviveReloadAndRestart() throws Exception {
        run("join admin", "op admin", "cmd admin /bw salvar");
        assertTrue(received("admin", "Voce nao esta em modo edicao."));
        run("cmd admin /bw criar a2 dupla", "cmd admin /bw editar a2", "cmd admin /bw time verde",
                "hold admin 0", "use admin", "cmd admin /bw salvar");
        List<String> said = messages("admin");
        assertTrue(said.contains("Nao foi possivel salvar a arena. Corrija:"), said.toString());
        assertTrue(said.contains("- Mapa nao vinculado (/bw map arena a2 <mapa>)"));
        assertTrue(said.contains("- Lobby da arena nao definido (bussola)"));
        assertTrue(said.contains("- Pos1 dos limites nao definida (machado de ouro, clique esquerdo)"));
        assertTrue(said.contains("- Time VERDE incompleto (1/7), falta: cama, forja, loja, upgrades"));
        assertTrue(said.contains("- Time AZUL incompleto (0/7), falta: spawn, cama, forja, loja, upgrades"));
        assertTrue(said.contains("- Nenhum gerador de esmeralda"));
        assertFalse(said.contains("Arena salva com sucesso e validada."));

        // A reload keeps the open editor's arena; the change made after it is saved too.
        run("cmd admin /bw reload", "cmd admin /bw time rosa", "use admin", "cmd admin /bw times");
        assertTrue(received("admin", "VERDE : PARCIAL (1/7)"));
        assertTrue(received("admin", "ROSA : PARCIAL (1/7)"));
        restart();
        YamlConfiguration arenas = dataFile("arenas.yml");
        assertEquals("DUPLA", arenas.getString("arenas.a2.modo"));
        assertTrue(arenas.contains("arenas.a2.times.verde.spawn.x"));
        assertTrue(arenas.contains("arenas.a2.times.rosa.spawn.x"));
        run("join admin", "op admin", "cmd admin /bw listar");
        // a2 was never finished, so it loads as EDITANDO with no map and 16 places for DUPLA.
        assertTrue(received("admin", "- a2 [DUPLA] EDITANDO (0/16) Mapa: -"));
    }
}
