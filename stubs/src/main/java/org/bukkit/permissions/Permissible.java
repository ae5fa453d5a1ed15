// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.permissions;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String name);
}
