// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Plugin getOwningPlugin();
}
