// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

// YAML through SnakeYAML: nested mappings become sections. The '#' lines a loaded file starts with
// are remembered and put back in front of the data when it is saved.
public class YamlConfiguration extends FileConfiguration {
    private String topComments = "";

    private static Yaml newYaml() {
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        style.setIndent(2);
        style.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(style), style);
    }

    @Override
    public String saveToString() {
        Map<String, Object> tree = toTree(this);
        return topComments + (tree.isEmpty() ? "" : newYaml().dump(tree));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object tree;
        try {
            tree = newYaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (tree != null && !(tree instanceof Map)) {
            throw new InvalidConfigurationException("the YAML document is not a key/value mapping");
        }
        StringBuilder comments = new StringBuilder();
        for (String line : contents.split("\r?\n")) {
            if (!line.startsWith("#")) {
                break;
            }
            comments.append(line).append('\n');
        }
        topComments = comments.toString();
        if (tree != null) {
            fill(this, (Map<?, ?>) tree);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String name = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map) {
                fill(section.createSection(name), (Map<?, ?>) e.getValue());
            } else {
                section.set(name, e.getValue());
            }
        }
    }

    private static Map<String, Object> toTree(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (String name : section.getKeys(false)) {
            Object value = section.get(name);
            out.put(name, value instanceof ConfigurationSection ? toTree((ConfigurationSection) value) : value);
        }
        return out;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try {
                config.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                // Here a file that cannot be read or parsed is only reported on standard error;
                // Bukkit logs it at SEVERE through the server logger. Either way, the caller still
                // gets a configuration back.
                System.err.println("[stand-in] unreadable YAML in " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // This goes to standard error, not to Bukkit's server logger as in Bukkit.
            System.err.println("[stand-in] unreadable YAML from a stream: " + e.getMessage());
        }
        return config;
    }
}
