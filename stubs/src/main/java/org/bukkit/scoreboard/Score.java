// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score) throws IllegalStateException;
}
