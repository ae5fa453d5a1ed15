// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.scoreboard;

import java.util.Set;

/**
 * Declares only part of Bukkit's Team; display name, friendly fire and scoreboard accessors are
 * absent here.
 */
public interface Team {
    String getName() throws IllegalStateException;

    String getPrefix() throws IllegalStateException;

    void setPrefix(String prefix) throws IllegalStateException, IllegalArgumentException;

    String getSuffix() throws IllegalStateException;

    void setSuffix(String suffix) throws IllegalStateException, IllegalArgumentException;

    NameTagVisibility getNameTagVisibility() throws IllegalArgumentException;

    void setNameTagVisibility(NameTagVisibility visibility) throws IllegalArgumentException;

    Set<String> getEntries() throws IllegalStateException;

    void addEntry(String entry) throws IllegalStateException, IllegalArgumentException;

    boolean removeEntry(String entry) throws IllegalStateException, IllegalArgumentException;

    void unregister() throws IllegalStateException;

    boolean hasEntry(String entry) throws IllegalArgumentException, IllegalStateException;
}
