// Stand-in server part (not CraftBukkit): metadata store shared by worlds, blocks and entities.
package org.bukkit.standin.v1_8_R3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

/**
 * A null value is stored unchecked when the key has no values yet, and otherwise fails on
 * getOwningPlugin, whereas Bukkit's own metadata store rejects a null value or plug-in with
 * IllegalArgumentException.
 */
public class StandInMetadata {

    private final Map<String, List<MetadataValue>> metadata = new HashMap<String, List<MetadataValue>>();

    /** One value per owning plug-in under a key; a new value from the same plug-in replaces the old. */
    public void setMetadata(String metadataKey, MetadataValue newMetadataValue) {
        List<MetadataValue> values = metadata.get(metadataKey);
        if (values == null) {
            values = new ArrayList<MetadataValue>();
            metadata.put(metadataKey, values);
        }
        for (Iterator<MetadataValue> it = values.iterator(); it.hasNext();) {
            if (it.next().getOwningPlugin() == newMetadataValue.getOwningPlugin()) it.remove();
        }
        values.add(newMetadataValue);
    }

    public List<MetadataValue> getMetadata(String metadataKey) {
        List<MetadataValue> values = metadata.get(metadataKey);
        return values == null ? new ArrayList<MetadataValue>() : new ArrayList<MetadataValue>(values);
    }

    public boolean hasMetadata(String metadataKey) {
        List<MetadataValue> values = metadata.get(metadataKey);
        return values != null && !values.isEmpty();
    }

    public void removeMetadata(String metadataKey, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(metadataKey);
        if (values == null) return;
        for (Iterator<MetadataValue> it = values.iterator(); it.hasNext();) {
            if (it.next().getOwningPlugin() == owningPlugin) it.remove();
        }
        if (values.isEmpty()) metadata.remove(metadataKey);
    }
}
