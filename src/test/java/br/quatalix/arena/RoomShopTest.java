/*
 * Has steve open a custom room for arena a1, pull alex in through their party, and change the
 * room's settings, shop and upgrades through menu clicks. The test then checks that the match
 * played in that room follows those edits. Each click acts on the menu opened by the step before,
 * so the order of clicks is the menu path.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

/** M11: a custom room's own shop and upgrades, pause, forge, party pull, start and restart. */
class RoomShopTest extends StandInHarness {

    @Test
    void roomEditsAreWhatTheRoomsMatchCharges() throws Exception {
        installArena("a1", "SOLO");
        run("join steve", "join alex", "cmd steve /party alex", "cmd alex /party aceitar steve",
                "cmd steve /sala", "click steve 10", "click steve 22");
        assertEquals(player("steve").getWorld(), player("alex").getWorld());
        // The owner pauses auto start and speeds the forge; a visitor may look but not change.
        run("click steve 11", "click steve 14", "cmd alex /menu", "click alex 11");
        assertEquals("Sala Personalizada", openTitle("alex"));
        assertTrue(received("alex", "Apenas o dono da sala pode alterar essa configuracao."));
        assertTrue(lore("steve", 11).get(0).endsWith("Pausado"));
        assertTrue(lore("steve", 14).get(0).endsWith("1.25x"), lore("steve", 14).toString());

        // Shop: wool (13) free, end stone (14) off. Upgrades: heal pool (14) level 1 cost 1 -> 0, ALARME (15) off.
        run("click steve 20", "click steve 13", "click steve 22", "click steve 31", "click steve 14", "click steve 11",
                "click steve 31", "click steve 45", "click steve 24", "click steve 14", "click steve 28 right",
                "click steve 40", "click steve 15", "click steve 11", "close steve");
        // 440 ticks pass without a start because auto start was paused. Slot 29 of /menu then
        // starts the match by hand.
        run("tick 440");
        assertFalse(received("alex", "A partida comecou!"));
        run("cmd steve /menu", "click steve 29");
        assertTrue(received("alex", "A partida comecou!"));

        // Each interact opens the NPC steve faces from his spawn: the shop at z 3.5 here, the
        // upgrades at z -2.5 below. Wool is free in this room, so it is bought with nothing, while
        // end stone is refused as disabled.
        run("close steve", "move steve 0.5 65 0.5 0 0", "interact steve " + npc("steve", 0.5, 3.5), "click steve 1", "click steve 19", "click steve 20");
        assertTrue(received("steve", "Voce comprou La."));
        assertTrue(received("steve", "Esse item esta desativado nesta sala."));
        Thread.sleep(600);
        run("close steve", "move steve 0.5 65 0.5 180 0", "interact steve " + npc("steve", 0.5, -2.5));
        assertTrue(lore("steve", 4).contains("Time: AZUL"));
        // ALARME (slot 29) is off in this room; LENTIDAO (30) is not.
        assertNull(player("steve").getOpenInventory().getTopInventory().getItem(29));
        assertNotNull(player("steve").getOpenInventory().getTopInventory().getItem(30));
        // The heal pool costs 0 in this room, so steve buys level 1 without any diamonds.
        run("click steve 14");
        assertTrue(received("steve", "Upgrade comprado: Piscina de Cura nivel 1"));

        // Restarting the room from /menu keeps alex in steve's world, placed at y 100.
        run("close steve", "cmd steve /menu", "click steve 31");
        assertTrue(received("steve", "Sala personalizada reiniciada."));
        assertEquals(100.0, player("alex").getLocation().getY());
        assertEquals(player("steve").getWorld(), player("alex").getWorld());
    }
}
