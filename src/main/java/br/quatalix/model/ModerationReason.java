/*
 * Holds one moderation reason as a value with a key, display name, material and lore lines, none
 * of which can change after construction.
 */
package br.quatalix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

public class ModerationReason {
    private final String key;
    private final String displayName;
    private final Material material;
    private final List<String> lore;

    /**
     * The lore is copied and a null lore becomes empty, as in ModerationAction.
     */
    public ModerationReason(String key, String displayName, Material material, List<String> lore) {
        this.key = key;
        this.displayName = displayName;
        this.material = material;
        // The shared immutable empty list is never handed out directly, because getLore always
        // wraps it in a new list.
        this.lore = lore == null ? Collections.<String>emptyList() : new ArrayList<String>(lore);
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Material getMaterial() {
        return material;
    }

    /**
     * Each call returns a fresh copy, so a caller editing the result leaves this reason's lore
     * unchanged.
     */
    public List<String> getLore() {
        return new ArrayList<String>(lore);
    }
}
