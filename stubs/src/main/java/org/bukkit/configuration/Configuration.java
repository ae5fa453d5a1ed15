// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
