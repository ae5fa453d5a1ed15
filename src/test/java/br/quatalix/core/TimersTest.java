/*
 * Drives the plugin's periodic tasks by ticks. With autosave at 10 seconds, a deleted arenas.yml
 * and jogadores.yml reappear exactly on the 200th tick and not before. The arena sidebar gains its
 * player count and countdown only after ticks pass. Once an op sets a lobby, a newly joined
 * player's sidebar stays empty until the next 20 ticks run.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import br.quatalix.StandInHarness;
import org.bukkit.ChatColor;
import org.bukkit.standin.v1_8_R3.StandInScoreboard;
import org.junit.jupiter.api.Test;

class TimersTest extends StandInHarness {

    /**
     * Sidebar lines of the player's StandInScoreboard with colours stripped, joined into one
     * List.toString text for contains checks.
     */
    private String sidebar(String name) {
        return ChatColor.stripColor(((StandInScoreboard) player(name).getScoreboard()).sidebarLines().toString());
    }

    @Test
    void autosaveWritesStatsAndArenasOnItsPeriod() throws Exception {
        installArena("a1", "SOLO");
        setData("config.yml", "persistencia.auto-save-segundos", 10);
        run("join steve", "cmd steve /stats");
        File arenas = new File(plugin.getDataFolder(), "arenas.yml");
        File players = new File(plugin.getDataFolder(), "jogadores.yml");
        // The non-short-circuit & makes both deletes run even if the first one fails.
        assertTrue(arenas.delete() & players.delete());
        // 10 seconds at 20 ticks per second is 200 ticks: after 199 neither file exists, and the
        // next tick writes both.
        run("tick 199");
        assertFalse(arenas.exists() || players.exists());
        run("tick 1");
        assertTrue(dataFile("arenas.yml").isConfigurationSection("arenas.a1"));
        assertTrue(dataFile("jogadores.yml").contains("jogadores." + player("steve").getUniqueId() + ".partidas"));
    }

    @Test
    void visualTimerFillsArenaAndLobbySidebars() throws Exception {
        installArena("a1", "SOLO");
        run("join steve", "join alex", "cmd steve /bw join a1", "cmd alex /bw join a1");
        // Right after both joins the countdown already reads Pronto; the count and the 19s
        // countdown appear only once 40 ticks have run.
        assertTrue(sidebar("steve").contains("Inicio em: Pronto"), sidebar("steve"));
        run("tick 40");
        assertTrue(sidebar("steve").contains("Jogadores: 2/8"), sidebar("steve"));
        assertTrue(sidebar("steve").contains("Inicio em: 19s"), sidebar("steve"));

        run("join adm", "op adm", "cmd adm /bw setlobby", "join bob");
        // bob's sidebar is empty at join and is filled only after 20 more ticks.
        assertEquals("[]", sidebar("bob"));
        run("tick 20");
        assertTrue(sidebar("bob").contains("Seu nivel: 0"), sidebar("bob"));
    }
}
