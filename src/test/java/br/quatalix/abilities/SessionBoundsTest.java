/*
 * Checks the lobby session rules: join and quit broadcasts are not seen and achievement awards are
 * cancelled. A player who leaves the lobby area is sent back, and hunger is frozen for an editor.
 * A match teleport that ends outside the arena bounds and away from its lobby removes the player
 * from the match.
 */
package br.quatalix.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Achievement;
import org.bukkit.event.player.PlayerAchievementAwardedEvent;
import org.junit.jupiter.api.Test;

class SessionBoundsTest extends StandInHarness {

    @Test
    void theLobbyAreaAndTheArenaBoundsHoldThePlayers() throws Exception {
        installArena("a1", "SOLO");
        installArena("a2", "SOLO");
        // steve quits and rejoins, so both a join and a quit broadcast would have reached adm.
        run("join adm", "op adm", "cmd adm /bw setlobby", "join steve", "quit steve", "join steve");
        assertFalse(received("adm", "steve joined the game"));
        assertFalse(received("adm", "steve left the game"));
        // The event is fired straight through the plug-in manager, so the assertion sees the
        // listener's cancel.
        PlayerAchievementAwardedEvent award = new PlayerAchievementAwardedEvent(player("steve"), Achievement.OPEN_INVENTORY);
        server.getPluginManager().callEvent(award);
        assertTrue(award.isCancelled());

        // x = 200 lies outside the lobby area, so steve returns to x 0.5. His food level of 15 is
        // kept, unlike the editor's below.
        run("move steve 200 64 0", "hunger steve 15");
        assertTrue(received("steve", "Voce saiu da area do lobby BedWars. Retornando..."));
        assertEquals(0.5, player("steve").getLocation().getX());
        assertEquals(15, player("steve").getFoodLevel());
        // Hunger is frozen while editing.
        run("cmd adm /bw editar a2", "hunger adm 10");
        assertEquals(20, player("adm").getFoodLevel());

        // A teleport within the bounds keeps the player in the match; one beyond them and away from
        // the arena lobby removes him.
        run("join alice", "join bob", "cmd alice /bw entrar a1", "cmd bob /bw entrar a1", "tick 440",
                "tp bob rnbw_partida_a1 300 65 50");
        assertFalse(received("bob", "removido da partida"));
        run("tp bob rnbw_partida_a1 500 65 0");
        assertTrue(received("bob", "Voce saiu da arena e foi removido da partida."));
        run("cmd bob /bw sair");
        assertTrue(received("bob", "Voce nao esta em nenhuma partida."));
    }
}
