// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Block getBlock();

    Material getType();

    byte getRawData();
}
