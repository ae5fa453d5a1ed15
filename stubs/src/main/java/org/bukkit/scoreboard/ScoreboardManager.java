// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
