/*
 * Checks that /bw with no arguments opens the inventory titled Menu BEDWARS, whose slot 10 is
 * named SOLO once colour codes are stripped.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.quatalix.StandInHarness;
import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

class StartTest extends StandInHarness {

    @Test
    void bwOpensTheMainMenu() {
        run("join steve", "cmd steve /bw");
        assertEquals("Menu BEDWARS", openTitle("steve"));
        assertEquals("SOLO", ChatColor.stripColor(player("steve").getOpenInventory().getTopInventory().getItem(10).getItemMeta().getDisplayName()));
    }
}
