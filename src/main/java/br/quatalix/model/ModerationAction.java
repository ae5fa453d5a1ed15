/*
 * Immutable description of a moderation action: key, display name, icon material, lore, commands,
 * required permission and minimum power level. The constructor copies the lists and replaces null
 * inputs with empty values, and the list getters return fresh copies, so neither the caller's
 * lists nor the returned ones can change the stored data.
 */
package br.quatalix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

public class ModerationAction {
    private final String key;
    private final String displayName;
    private final Material material;
    private final List<String> lore;
    private final List<String> commands;
    private final String permission;
    private final int minimumPowerLevel;

    public ModerationAction(String key, String displayName, Material material, List<String> lore,
                            List<String> commands, String permission, int minimumPowerLevel) {
        this.key = key;
        this.displayName = displayName;
        this.material = material;
        // A null list becomes an immutable empty list; otherwise the caller's list is copied.
        this.lore = lore == null ? Collections.<String>emptyList() : new ArrayList<String>(lore);
        this.commands = commands == null ? Collections.<String>emptyList() : new ArrayList<String>(commands);
        // A null permission becomes an empty string, so getPermission never returns null.
        this.permission = permission == null ? "" : permission;
        // Negative levels are raised to 0.
        this.minimumPowerLevel = Math.max(0, minimumPowerLevel);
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

    public List<String> getLore() {
        return new ArrayList<String>(lore);
    }

    public List<String> getCommands() {
        return new ArrayList<String>(commands);
    }

    public String getPermission() {
        return permission;
    }

    public int getMinimumPowerLevel() {
        return minimumPowerLevel;
    }
}
