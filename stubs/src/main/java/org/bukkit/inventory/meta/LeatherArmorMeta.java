// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public interface LeatherArmorMeta extends ItemMeta {
    void setColor(Color color);
}
