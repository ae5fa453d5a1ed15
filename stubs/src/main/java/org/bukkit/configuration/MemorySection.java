// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// A tree of sections, each an insertion-ordered map; "a.b.c" walks down child sections.
// What the callers rely on: getters given an explicit default never look at the root's defaults;
// get(path), contains and the default-less getters do. getKeys lists only values actually set here.
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> entries = new LinkedHashMap<String, Object>();
    private final MemorySection parent;
    private final String key;

    protected MemorySection() {
        this.parent = null;
        this.key = "";
    }

    protected MemorySection(MemorySection parent, String path) {
        this.parent = parent;
        this.key = path;
    }

    // ---- tree walking

    private static String lastPart(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** The section that holds the last part of the path; missing steps are made when make is true. */
    private MemorySection owner(String path, boolean make) {
        String[] parts = path.split("\\.", -1);
        MemorySection at = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = at.entries.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (!make) {
                    return null;
                }
                next = new MemorySection(at, parts[i]);
                at.entries.put(parts[i], next);
            }
            at = (MemorySection) next;
        }
        return at;
    }

    /** The value set at the path in this tree, ignoring defaults; null when absent. */
    private Object own(String path) {
        MemorySection holder = owner(path, false);
        return holder == null ? null : holder.entries.get(lastPart(path));
    }

    /** The same path looked up in the root's defaults, or null. */
    private Object fallback(String path) {
        MemorySection top = this;
        String full = path;
        while (top.parent != null) {
            full = top.key + "." + full;
            top = top.parent;
        }
        Configuration defaults = top instanceof Configuration ? ((Configuration) top).getDefaults() : null;
        return defaults == null ? null : defaults.get(full);
    }

    // ---- reading and writing

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<String>();
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String sub : ((MemorySection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fallback(path);
    }

    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    public void set(String path, Object value) {
        MemorySection holder = owner(path, true);
        if (value == null) {
            holder.entries.remove(lastPart(path));
        } else {
            holder.entries.put(lastPart(path), value);
        }
    }

    public ConfigurationSection createSection(String path) {
        MemorySection holder = owner(path, true);
        MemorySection made = new MemorySection(holder, lastPart(path));
        holder.entries.put(lastPart(path), made);
        return made;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = own(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        Object value = own(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = own(path);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : def;
    }

    public double getDouble(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public double getDouble(String path, double def) {
        Object value = own(path);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = own(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public List<?> getList(String path) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<String>();
        List<?> raw = getList(path);
        if (raw != null) {
            for (Object item : raw) {
                // plain scalars only; nested maps/lists and nulls are left out
                if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<Integer>();
        List<?> raw = getList(path);
        if (raw != null) {
            for (Object item : raw) {
                if (item instanceof Number) {
                    out.add(((Number) item).intValue());
                } else if (item instanceof String) {
                    try {
                        out.add(Integer.parseInt(((String) item).trim()));
                    } catch (NumberFormatException notANumber) {
                        // left out
                    }
                }
            }
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = own(path);
        if (value == null && fallback(path) instanceof ConfigurationSection) {
            // the defaults have a section here: give back an empty one of ours, whose getters fall back
            return createSection(path);
        }
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }
}
