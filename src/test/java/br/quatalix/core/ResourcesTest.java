package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import br.quatalix.StandInHarness;
import br.quatalix.model.UpgradeDef;
import br.quatalix.model.UpgradeTipo;
import org.bukkit.ChatColor;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ResourcesTest extends StandInHarness {

    private static final String[] FILES = {"config.yml", "arenas.yml", "shop.yml", "upgrades.yml", "npcs.yml",
            "progressao.yml", "hologramas.yml", "kb.yml", "messages.yml", "visual.yml"};

    private List<String> texts() throws Exception {
        List<String> texts = new ArrayList<String>();
        for (String name : FILES) {
            texts.add(new String(Files.readAllBytes(new File(plugin.getDataFolder(), name).toPath()), StandardCharsets.UTF_8));
        }
        return texts;
    }

    @Test
    void anEmptyFolderGetsTheShippedFilesCommandsShopAndUpgrades() throws Exception {
        assertEquals(new File(folder, "plugins/RNBEDWARS"), plugin.getDataFolder());
        run("join p");
        for (String name : new String[]{"bw", "l", "party", "sala", "menu", "stats", "gm", "go", "reportar"}) {
            // False would mean no executor was set for a plugin.yml command.
            assertTrue(server.getPluginCommand(name).execute(player("p"), name, new String[0]), name);
        }

        // The shop editor lists shop.yml's items; the upgrade shop parsed upgrades.yml.
        run("close p", "op p", "cmd p /bw admin", "click p 20");
        String lore = null;
        for (ItemStack item : player("p").getOpenInventory().getTopInventory().getContents()) {
            if (item != null && "la".equals(ChatColor.stripColor(item.getItemMeta().getDisplayName()))) {
                lore = String.join("|", item.getItemMeta().getLore());
            }
        }
        assertTrue(lore.contains("Preco: \u00a7f4 ferro"), lore);
        UpgradeDef protection = null;
        for (UpgradeDef def : ((RNBWPlugin) plugin).getUpgradeManager().getUpgrades()) {
            if (def.getTipo() == UpgradeTipo.PROTECAO) protection = def;
        }
        assertEquals(4, protection.getMaxNivel());

        // The first stop writes what was read; a second start reads it back and writes it unchanged.
        restart();
        List<String> first = texts();
        restart();
        assertEquals(first, texts());
    }
}
