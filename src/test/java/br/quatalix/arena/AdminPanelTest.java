/*
 * Drives the admin panel by slot clicks. The shop editor lowers the first item's price, the
 * upgrade editor lowers a level cost, and a right click in the forge panel sets the arena's forge
 * multiplier. Each value is read back from its YAML file.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class AdminPanelTest extends StandInHarness {

    @Test
    void shopAndUpgradeEditorsWriteTheirFilesAndTheForgePanelTheMultiplier() throws Exception {
        installArena("a1", "solo");
        run("join adm", "op adm", "cmd adm /bw admin");
        assertEquals("Painel Admin BEDWARS", openTitle("adm"));
        // shop editor, first item (ancora, 4 gold): price -1, then shift -5 stops at 1
        run("click adm 20", "click adm 10");
        assertEquals("Editor: Item da Loja", openTitle("adm"));
        run("click adm 28 left");
        assertEquals(3, dataFile("shop.yml").getInt("itens.ancora.custo.valor", -1));
        run("click adm 28 shift");
        assertEquals(1, dataFile("shop.yml").getInt("itens.ancora.custo.valor", -1));

        // upgrade editor, first upgrade (afiada, [4]): level 1 cost -1
        run("click adm 49", "click adm 49", "click adm 24", "click adm 10");
        assertEquals("Editor: Upgrade/Trap", openTitle("adm"));
        run("click adm 19 left");
        assertEquals(Arrays.asList(3), dataFile("upgrades.yml").getIntegerList("upgrades.afiada.custos"));

        // Closing the inventory ends the upgrade editor before the forge command opens its own
        // panel.
        run("close adm", "cmd adm /bw forja a1", "click adm 12 right");
        assertEquals("Painel da Forja", openTitle("adm"));
        // One right click on slot 12 leaves the stored multiplier at 2.0.
        assertEquals(2.0, dataFile("arenas.yml").getDouble("arenas.a1.multiplicador-forja"));
    }
}
