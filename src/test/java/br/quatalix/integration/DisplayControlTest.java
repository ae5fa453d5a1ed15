/*
 * Checks how the sidebar is handed over to another plugin through player metadata. While the
 * plugin is the only owner of the rntags.external.scoreboard key, it shows the lobby sidebar. When
 * another plugin sets that key, the sidebar goes and the key is left to that owner alone; when
 * that value is removed, the sidebar comes back. After a restart no owner remains on the
 * scoreboard or nametag keys, while the other plugin's tab key stays.
 */
package br.quatalix.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import br.quatalix.StandInHarness;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.DisplaySlot;
import org.junit.jupiter.api.Test;

class DisplayControlTest extends StandInHarness {

    private static final String KEY = "rntags.external.scoreboard";

    /**
     * Owning plugin of each value on the key; Bukkit metadata keeps one value per plugin per key.
     */
    private static List<Plugin> owners(Player player, String key) {
        List<Plugin> owners = new ArrayList<Plugin>();
        for (MetadataValue value : player.getMetadata(key)) {
            owners.add(value.getOwningPlugin());
        }
        return owners;
    }

    @Test
    void anotherPluginsClaimMakesTheLobbySidebarBackOffAndOurKeysGoOnDisable() throws Exception {
        // The lobby sidebar needs a global lobby.
        run("join adm", "op adm", "cmd adm /bw admin", "click adm 16", "close adm", "tick 40");
        Player adm = player("adm");
        // A second plugin object, used only as the owner of metadata values.
        Plugin tags = new JavaPlugin() { };
        assertNotNull(adm.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        // Before any other claim, the plugin itself has marked the key as its sole owner.
        assertEquals(1, owners(adm, KEY).size());
        assertEquals(plugin, owners(adm, KEY).get(0));

        adm.setMetadata(KEY, new FixedMetadataValue(tags, true));
        run("tick 40");
        assertNull(adm.getScoreboard().getObjective(DisplaySlot.SIDEBAR));
        // After 40 ticks the plugin has dropped its own value, so the other plugin is the key's
        // only owner.
        assertEquals(1, owners(adm, KEY).size());
        assertEquals(tags, owners(adm, KEY).get(0));

        adm.removeMetadata(KEY, tags);
        run("tick 40");
        assertNotNull(adm.getScoreboard().getObjective(DisplaySlot.SIDEBAR));

        adm.setMetadata("rntags.external.tab", new FixedMetadataValue(tags, true));
        // restart stops the plugin and starts it again; the stop clears its keys but not the tab
        // key set by the other owner.
        restart();
        assertEquals(0, owners(adm, KEY).size());
        assertEquals(0, owners(adm, "rntags.external.nametag").size());
        assertEquals(1, owners(adm, "rntags.external.tab").size());
        assertEquals(tags, owners(adm, "rntags.external.tab").get(0));
    }
}
