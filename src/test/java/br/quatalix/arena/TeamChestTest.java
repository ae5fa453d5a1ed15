/*
 * Four players in a DUPLA match on a1 test island chests. A chest on azul's island opens one
 * shared team inventory for alice and carol, and refuses bob of vermelho until azul is eliminated.
 * Ender chests stay personal. Teams are picked with the selector before 440 ticks let the match
 * start.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** DUPLA: alice and carol on azul (island x = 0), bob and dave on vermelho. */
class TeamChestTest extends StandInHarness {

    @Test
    void islandChestIsSharedByTheTeamAndClosedToEnemies() throws Exception {
        installArena("a1", "DUPLA");
        run("join alice", "join bob", "join carol", "join dave");
        // Team selector: slot 10 azul, 11 vermelho.
        for (String[] pick : new String[][] {{"alice", "10"}, {"carol", "10"}, {"bob", "11"}, {"dave", "11"}}) {
            // Each player joins a1, uses the held selector and clicks the team slot.
            run("cmd " + pick[0] + " /bw entrar a1", "use " + pick[0], "click " + pick[0] + " " + pick[1]);
        }
        run("tick 440");
        assertTrue(received("dave", "A partida comecou!"));

        // A chest placed on azul's island; one of the two goes into it (raw 55 = hotbar slot 1).
        run("give alice CHEST 2", "hold alice 1", "place alice 1 65 1", "clickblock alice 1 65 1");
        assertEquals("Bau do Time - AZUL", openTitle("alice"));
        // With a chest open, raw slots 0 to 26 are the chest and 27 to 53 the main inventory, so
        // hotbar slot 1 is raw 55. The click picks up the spare chest and puts it in chest slot 0.
        run("click alice 55", "click alice 0", "close alice");
        run("clickblock carol 1 65 1");
        assertEquals("Bau do Time - AZUL", openTitle("carol"));
        // Carol sees the item alice stored, so both open the same team inventory.
        assertEquals(Material.CHEST, player("carol").getOpenInventory().getTopInventory().getItem(0).getType());

        run("clickblock bob 1 65 1");
        assertTrue(received("bob", "Voce so pode abrir esse bau depois que o time AZUL for eliminado."));
        // Bob's open window is not the team chest.
        assertTrue(player("bob").getOpenInventory().getTopInventory() != player("carol").getOpenInventory().getTopInventory());

        run("give bob ENDER_CHEST 1", "hold bob 1", "place bob 41 65 1", "clickblock bob 41 65 1");
        // The ender chest bob places opens his own ender inventory.
        assertSame(player("bob").getEnderChest(), player("bob").getOpenInventory().getTopInventory());
    }
}
