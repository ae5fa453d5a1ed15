package br.quatalix.integration;

import br.quatalix.core.RNBWPlugin;

import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;

/**
 * The handshake with RNTags over who draws a player's tab name, nametag and sidebar: player
 * metadata under "rntags.external.tab", ".nametag" and ".scoreboard". A value owned by this
 * plug-in means RNBW draws it; a value owned by any other plug-in means that plug-in claims it.
 * Metadata needs no RNTags classes, so this works with RNTags absent.
 */
public class RNTagsDisplayControlBridge {

    private static final String TAB_KEY = "rntags.external.tab";
    private static final String NAMETAG_KEY = "rntags.external.nametag";
    private static final String SCOREBOARD_KEY = "rntags.external.scoreboard";

    private final RNBWPlugin plugin;

    /**
     * The tags bridge may be null and is not needed for the metadata.
     */
    public RNTagsDisplayControlBridge(RNBWPlugin plugin, RNTagsBridge tags) {
        this.plugin = plugin;
    }

    public void controlarTab(Player player, boolean controlar) {
        controlar(player, TAB_KEY, controlar);
    }

    public void controlarNametag(Player player, boolean controlar) {
        controlar(player, NAMETAG_KEY, controlar);
    }

    public void controlarScoreboard(Player player, boolean controlar) {
        controlar(player, SCOREBOARD_KEY, controlar);
    }

    public boolean tabControladoPorOutroPlugin(Player player) {
        return controladoPorOutroPlugin(player, TAB_KEY);
    }

    public boolean nametagControladoPorOutroPlugin(Player player) {
        return controladoPorOutroPlugin(player, NAMETAG_KEY);
    }

    public boolean scoreboardControladoPorOutroPlugin(Player player) {
        return controladoPorOutroPlugin(player, SCOREBOARD_KEY);
    }

    /**
     * True sets this plug-in's value; false removes only this plug-in's value.
     */
    private void controlar(Player player, String key, boolean controlar) {
        if (player == null) {
            return;
        }
        if (controlar) {
            player.setMetadata(key, new FixedMetadataValue(plugin, true));
        } else {
            player.removeMetadata(key, plugin);
        }
    }

    private boolean controladoPorOutroPlugin(Player player, String key) {
        if (player == null) {
            return false;
        }
        for (MetadataValue value : player.getMetadata(key)) {
            if (value.getOwningPlugin() != plugin) {
                return true;
            }
        }
        return false;
    }
}
