/*
 * Checks npcs as named armor stands in world, found by their hologram title with colours stripped.
 * Clicking one runs its action, and an action changed by command applies on the next click. A
 * position set in the editor and an action set by command survive a restart, and so does a
 * removal. Skins by nick come from a local profile service fed from a YAML file; the reply arrives
 * on a later tick, and a failed nick leaves the earlier skin saved.
 */
package br.quatalix.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;

import br.quatalix.StandInHarness;
import br.quatalix.core.RNBWPlugin;
import org.bukkit.ChatColor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.standin.profile.StandInProfileService;
import org.junit.jupiter.api.Test;

class NpcTest extends StandInHarness {

    /** The stand carrying the NPC's hologram title, or null. */
    private ArmorStand stand(String title) {
        for (Entity entity : server.getWorld("world").getEntities()) {
            // Stands with no name give null from stripColor, and title.equals(null) is false, so
            // they are skipped.
            if (entity instanceof ArmorStand && title.equals(ChatColor.stripColor(entity.getCustomName()))) {
                return (ArmorStand) entity;
            }
        }
        return null;
    }

    @Test
    void createdNpcIsAStandWhoseClickRunsItsAction() throws Exception {
        run("join adm", "op adm", "cmd adm /bw npc criar SOLO");
        ArmorStand stand = stand("SOLO");
        assertNotNull(stand);
        assertTrue(stand.hasMetadata("rnbw_holograma"), "spared on lobby chunk loads");
        // Clicking the new SOLO npc opens its queue menu, titled Fila: SOLO.
        run("interact adm " + stand.getEntityId());
        assertEquals("Fila: SOLO", openTitle("adm"));

        // A new action runs on the next click (bob's: adm's own clicks are 500 ms apart at least).
        run("cmd adm /bw npc acao SOLO comando:bw perfil", "join bob", "interact bob " + stand.getEntityId());
        assertEquals("Perfil BEDWARS", openTitle("bob"));
    }

    @Test
    void npcsEditedByCommandAndEditorSurviveARestartAndRemovalToo() throws Exception {
        // One of the editor clicks made while adm stood at 5,64,5 set the npc's spot, as the x and
        // z asserts below show. The later move to 9,64,2 is followed only by mover DUPLA, which
        // fails because no DUPLA npc exists.
        run("join adm", "op adm", "cmd adm /bw npc criar SOLO", "cmd adm /bw npc acao SOLO arenas",
                "move adm 5 64 5", "cmd adm /bw admin", "click adm 14", "click adm 12", "click adm 11",
                "close adm", "move adm 9 64 2", "cmd adm /bw npc mover DUPLA");
        assertTrue(received("adm", "NPC nao encontrado"));
        restart();

        ArmorStand stand = stand("SOLO");
        // x and z are compared within 0.01; y is not checked.
        assertEquals(5.0, stand.getLocation().getX(), 0.01);
        assertEquals(5.0, stand.getLocation().getZ(), 0.01);
        run("join adm", "interact adm " + stand.getEntityId());
        // The acao arenas set before the restart now opens the arena menu.
        assertEquals("Menu de Arenas", openTitle("adm"));
        run("close adm", "op adm", "cmd adm /bw npc listar");
        assertTrue(received("adm", "npc_solo (SOLO)"));

        run("cmd adm /bw npc remover SOLO");
        // The stand is gone at once, and it stays gone after a restart.
        assertNull(stand("SOLO"));
        restart();
        assertNull(stand("SOLO"));
    }

    @Test
    void skinByNickComesFromTheProfileService() throws Exception {
        // profiles.yml in the folder is the profile service's data, keyed by nick.
        File data = new File(folder, "profiles.yml");
        try (PrintWriter out = new PrintWriter(data, "UTF-8")) {
            out.println("profiles:");
            // The nick asked below is skinteste in lower case, and it still finds this SkinTeste
            // entry.
            out.println("  SkinTeste: {id: 0f1e2d3c4b5a69788796a5b4c3d2e1f0, value: dGV4dHVyZXM=, signature: c2ln}");
        }
        StandInProfileService service = new StandInProfileService(data);
        service.start(0);
        try {
            RNBWPlugin rnbw = (RNBWPlugin) plugin;
            // Both the nick look-up URL and the session URL point at the same local service.
            rnbw.getConfigLoader().getConfig().set("npcs.skin.api-url", service.getBaseUrl());
            rnbw.getConfigLoader().getConfig().set("npcs.skin.session-url", service.getBaseUrl());
            restart(); // the stop writes config.yml, the start reads it

            run("join adm", "op adm", "cmd adm /bw npc criar SOLO", "cmd adm /bw npc skin SOLO skinteste");
            awaitMessage("adm", "Skin aplicada com sucesso.");
            run("cmd adm /bw npc skin SOLO Ninguem");
            awaitMessage("adm", "Falha ao aplicar skin pelo nick informado: Nick nao encontrado: Ninguem");
            restart();
            // The failed look-up left the found skin in place.
            assertEquals("dGV4dHVyZXM=", dataFile("npcs.yml").getString("npcs.SOLO.skin.value"));
            assertEquals("c2ln", dataFile("npcs.yml").getString("npcs.SOLO.skin.signature"));
        } finally {
            // Stopped in finally, so a failed assert does not leave the service running.
            service.stop();
        }
    }

    /** The look-up runs on its own thread and answers on a later tick. */
    private void awaitMessage(String name, String text) throws InterruptedException {
        // Up to 100 rounds, each a 50 ms sleep plus one tick, give about 5 seconds before the
        // final assert fails.
        for (int i = 0; i < 100 && !received(name, text); i++) {
            Thread.sleep(50);
            run("tick 1");
        }
        assertTrue(received(name, text), text);
    }
}
