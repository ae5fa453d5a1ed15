// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    Server getServer();

    String getName();
}
