// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.scoreboard;

public interface Objective {
    String getDisplayName() throws IllegalStateException;

    void setDisplayName(String displayName) throws IllegalStateException, IllegalArgumentException;

    void setDisplaySlot(DisplaySlot slot) throws IllegalStateException;

    Score getScore(String entry) throws IllegalArgumentException, IllegalStateException;
}
