// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private String name;
    private String main;
    private String version;
    private Map<String, Map<String, Object>> commands = Collections.emptyMap();

    // Reads plugin.yml: name, version and main must be there; commands is optional.
    public PluginDescriptionFile(final InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> yml;
        try {
            yml = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException ex) {
            throw new InvalidDescriptionException(ex, "cannot read plugin.yml as a YAML map");
        }
        // The name is kept as written, unlike Bukkit, which rejects a name with characters other
        // than letters, digits, space, underscore, dot and dash, and turns its spaces into
        // underscores.
        name = required(yml, "name");
        version = required(yml, "version");
        main = required(yml, "main");
        if (yml.get("commands") instanceof Map) {
            commands = new LinkedHashMap<String, Map<String, Object>>();
            for (Map.Entry<?, ?> command : ((Map<?, ?>) yml.get("commands")).entrySet()) {
                Map<String, Object> options = new LinkedHashMap<String, Object>();
                if (command.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> option : ((Map<?, ?>) command.getValue()).entrySet()) {
                        options.put(String.valueOf(option.getKey()), option.getValue());
                    }
                }
                commands.put(String.valueOf(command.getKey()), options);
            }
        }
    }

    private static String required(Map<?, ?> yml, String key) throws InvalidDescriptionException {
        Object value = yml == null ? null : yml.get(key);
        if (value == null) {
            throw new InvalidDescriptionException("plugin.yml has no " + key);
        }
        return value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
