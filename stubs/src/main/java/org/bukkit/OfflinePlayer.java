// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit;

import java.util.UUID;

import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    boolean isOnline();

    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();
}
