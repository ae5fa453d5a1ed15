/*
 * Runs two SOLO arenas side by side and checks what players see. Players in different arenas hide
 * each other, and team colours show in list names and scoreboard prefixes. A final-killed player
 * becomes a spectator hidden from players who can still see them. A generator hologram shows its
 * lines.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import br.quatalix.StandInHarness;
import org.bukkit.ChatColor;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class VisualsTest extends StandInHarness {

    @Test
    void arenasAndSpectatorsAreHiddenAndTeamsShowInNamesAndGeneratorsInHolograms() throws Exception {
        installArena("a1", "SOLO");
        installArena("a2", "SOLO");
        // alice, bob and carl on islands 0, 1 and 2 of a1; dave waits in a2.
        run("join alice", "join bob", "join carl", "join dave", "cmd alice /bw entrar a1", "cmd bob /bw entrar a1",
                "cmd carl /bw entrar a1", "cmd dave /bw entrar a2", "tick 440");
        // Dave is in a2 and alice in a1, so each is hidden from the other.
        assertFalse(player("alice").canSee(player("dave")));
        assertFalse(player("dave").canSee(player("alice")));
        assertTrue(player("alice").canSee(player("bob")));
        assertTrue(player("alice").getPlayerListName().startsWith(ChatColor.BLUE.toString()), player("alice").getPlayerListName());
        assertTrue(player("bob").getScoreboard().getEntryTeam("bob").getPrefix().endsWith(ChatColor.RED.toString()));

        // carl's bed goes and a final kill makes him a spectator, whom players no longer see.
        run("move alice 83.5 65 1.5", "break alice 83 65 0", "hit alice carl 100", "tick 100");
        assertFalse(player("bob").canSee(player("carl")));
        assertTrue(player("carl").canSee(player("bob")));
        assertTrue(player("carl").getPlayerListName().startsWith(ChatColor.GRAY.toString()));

        List<String> lines = new ArrayList<String>();
        for (Entity entity : player("alice").getWorld().getEntities()) {
            // Keeps the armour stands at 0.5, 30.5, the generator hologram, with colour codes
            // stripped before comparing.
            if (entity instanceof ArmorStand && entity.getLocation().getX() == 0.5 && entity.getLocation().getZ() == 30.5) {
                lines.add(ChatColor.stripColor(entity.getCustomName()));
            }
        }
        assertEquals(3, lines.size(), lines.toString());
        // The middle of the three lines names the resource.
        assertEquals("Diamante", lines.get(1));
    }
}
