/*
 * Checks that XP, level and match counters follow the progression file. The test writes its own
 * curve and rewards, then plays one match in which p2 breaks p1's bed, kills him and wins. It
 * compares the stats before and after a restart. Levels come from the saved XP through the
 * manager, so the same XP must give the same level both times.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.quatalix.StandInHarness;
import br.quatalix.core.RNBWPlugin;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.standin.v1_8_R3.StandInPlayer;
import org.junit.jupiter.api.Test;

class ProgressionTest extends StandInHarness {

    @Test
    void bedKillAndWinRaiseTheLevelByTheFileCurveAndSurviveARestart() throws Exception {
        // A curve unlike the shipped one: levels cost 30, 50, 70, ...
        FileConfiguration progression = ((RNBWPlugin) plugin).getConfigLoader().getProgression();
        progression.set("xp.base-por-nivel", 30);
        progression.set("xp.incremento-por-nivel", 20);
        progression.set("xp.recompensas.partida", 10);
        progression.set("xp.recompensas.cama", 10);
        progression.set("xp.recompensas.kill", 10);
        progression.set("xp.recompensas.vitoria", 50);
        progression.set("xp.recompensas.derrota", 5);
        startSoloMatch("p1", "p2"); // the stop in installArena writes progressao.yml, the start reads it back
        // p2 breaks the bed at 3, 65, 0 by p1's island and then deals 100 damage, so the kill is
        // final and the match ends.
        run("move p2 2 65 1", "break p2 3 65 0", "hit p2 p1 100", "tick 40");
        LevelManager levels = ((RNBWPlugin) plugin).getProgressaoManager();
        // Match 10, bed 10, kill 10, final kill 10, win 50: 90 XP, past 30 + 50 but short of 150.
        assertEquals(90, levels.getStats(player("p2")).getXp());
        assertEquals(2, levels.getStats(player("p2")).getLevel(levels));
        // p1 earns the match 10 plus the defeat 5, which is 15 XP. That is below the 30 that level
        // 1 costs, so he stays at level 0.
        assertEquals(15, levels.getStats(player("p1")).getXp());
        assertEquals(0, levels.getStats(player("p1")).getLevel(levels));

        restart();
        levels = ((RNBWPlugin) plugin).getProgressaoManager();
        // After the restart nobody has joined, so stats are looked up by each name's offline UUID.
        LevelManager.PlayerStats winner = levels.getStats(StandInPlayer.offlineUuid("p2"));
        LevelManager.PlayerStats loser = levels.getStats(StandInPlayer.offlineUuid("p1"));
        assertEquals("90 1 1 1 1 1", winner.getXp() + " " + winner.getKills() + " " + winner.getFinalKills() + " "
                + winner.getBedsDestroyed() + " " + winner.getWins() + " " + winner.getMatches());
        assertEquals("15 1 1 1", loser.getXp() + " " + loser.getDeaths() + " " + loser.getLosses() + " " + loser.getMatches());
        // The same 90 XP read back after the restart still gives level 2.
        assertEquals(2, winner.getLevel(levels));
    }
}
