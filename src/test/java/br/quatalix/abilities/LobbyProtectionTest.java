/*
 * Checks that once adm sets the lobby in world, steve can neither place nor break blocks near it,
 * while an op may do both and anyone may build beyond the protection radius.
 */
package br.quatalix.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

class LobbyProtectionTest extends StandInHarness {

    @Test
    void lobbyBlocksAreLeftAloneUnlessThePlayerMayBuildThere() {
        World lobby = server.getWorld("world");
        // steve tries to place above a stone the harness set and to break that stone; both
        // attempts must fail.
        run("join adm", "op adm", "cmd adm /bw setlobby", "join steve", "give steve DIRT 5", "give adm DIRT 5",
                "setblock world 3 63 3 STONE", "place steve 3 64 3", "break steve 3 63 3");
        assertEquals(Material.AIR, lobby.getBlockAt(3, 64, 3).getType());
        assertEquals(Material.STONE, lobby.getBlockAt(3, 63, 3).getType());

        // rnbw.arena.setup (op) may build.
        run("place adm 4 64 4", "break adm 3 63 3");
        assertEquals(Material.DIRT, lobby.getBlockAt(4, 64, 4).getType());
        assertEquals(Material.AIR, lobby.getBlockAt(3, 63, 3).getType());

        // Beyond lobby.global.protecao-raio (96) the lobby world is free.
        run("tp steve world 150 64 0", "place steve 150 64 2");
        assertEquals(Material.DIRT, lobby.getBlockAt(150, 64, 2).getType());
    }
}
