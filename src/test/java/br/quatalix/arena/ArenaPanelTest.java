/*
 * Drives the Painel da Arena buttons for arena a1: start and stop the match, spawn shop NPCs on
 * the map, change the mode, arena lobby and global lobby, teleport to the lobby and switch to edit
 * mode. A second test sets the global lobby from the admin panel, respawns a removed NPC from the
 * NPC menu and loads a map preview.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import br.quatalix.StandInHarness;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

/** M10: "Painel da Arena", "Mapas Internos", "NPCs do BEDWARS" slot 31, admin panel slot 16. */
class ArenaPanelTest extends StandInHarness {

    /**
     * Counts armour stands in the world whose name equals the given one, as listed by standNames.
     */
    private int stands(String world, String name) {
        return Collections.frequency(standNames(world), name);
    }

    @Test
    void arenaPanelButtons() throws Exception {
        installArena("a1", "SOLO");
        run("join adm", "op adm", "join bob", "cmd adm /bw entrar a1", "cmd bob /bw entrar a1",
                "cmd adm /bw admin", "click adm 10", "click adm 10");
        assertEquals("Painel da Arena", openTitle("adm"));
        run("click adm 15");
        assertTrue(received("bob", "A partida comecou!"));
        run("click adm 16");
        assertTrue(received("bob", "Partida encerrada pela administracao."));
        assertTrue(received("adm", "Arena parada com sucesso."));
        assertEquals("world", player("bob").getWorld().getName());

        assertEquals(0, stands("rnbw_mapa_m1", "Loja do BEDWARS"));
        run("click adm 28");
        assertEquals(8, stands("rnbw_mapa_m1", "Loja do BEDWARS"));

        run("click adm 10");
        assertEquals("rnbw_mapa_m1", player("adm").getWorld().getName());
        // Standing at 5.5 70 6.5, slot 12 stores the arena lobby and slot 13 switches the mode to
        // DUPLA. After the move, slot 30 stores 7.5 71 8.5 as the global lobby, and slot 14 opens
        // the forge panel.
        run("move adm 5.5 70 6.5", "cmd adm /bw admin", "click adm 10", "click adm 10", "click adm 12", "click adm 13",
                "move adm 7.5 71 8.5", "click adm 30", "click adm 14");
        assertEquals("Painel da Forja", openTitle("adm"));
        YamlConfiguration arenas = dataFile("arenas.yml");
        assertEquals("DUPLA", arenas.getString("arenas.a1.modo"));
        assertEquals(5.5, arenas.getDouble("arenas.a1.lobby.x"));
        assertEquals(7.5, ((br.quatalix.core.RNBWPlugin) plugin).getConfigLoader().getConfig().getDouble("lobby.global.x"));
        // Moving to the origin first shows that slot 10 teleports to the stored arena lobby, not
        // to where adm stood.
        run("move adm 0 64 0", "click adm 40", "click adm 10");
        assertEquals(5.5, player("adm").getLocation().getX());
        assertEquals(6.5, player("adm").getLocation().getZ());

        run("cmd adm /bw admin", "click adm 10", "click adm 10", "click adm 11", "cmd adm /bw listar");
        assertTrue(received("adm", "- a1 [DUPLA] EDITANDO"));
    }

    @Test
    void globalLobbyMapPreviewAndNpcRespawn() throws Exception {
        installArena("a1", "SOLO");
        run("join adm", "op adm", "cmd adm /bw npc criar SOLO", "move adm 3.5 66 4.5", "cmd adm /bw admin", "click adm 16");
        assertEquals(3.5, ((br.quatalix.core.RNBWPlugin) plugin).getConfigLoader().getConfig().getDouble("lobby.global.x"));

        // Every lobby armour stand is removed, so a count of one below shows the NPC menu
        // recreated exactly the SOLO NPC.
        for (Entity entity : server.getWorld("world").getEntities()) {
            if (entity instanceof ArmorStand) {
                entity.remove();
            }
        }
        run("cmd adm /bw admin", "click adm 14", "click adm 31");
        assertEquals(1, stands("world", "SOLO"));

        run("click adm 40", "click adm 12", "click adm 10");
        assertTrue(received("adm", "Preview do mapa m1 carregado."));
        assertEquals("rnbw_mapa_m1", player("adm").getWorld().getName());
    }
}
