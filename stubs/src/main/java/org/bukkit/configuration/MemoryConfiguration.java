// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.configuration;

// The root section; it may carry a second configuration to fall back on (see MemorySection).
public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration fallbackConfig;

    public MemoryConfiguration() {
    }

    public void setDefaults(Configuration defaults) {
        fallbackConfig = defaults;
    }

    public Configuration getDefaults() {
        return fallbackConfig;
    }
}
