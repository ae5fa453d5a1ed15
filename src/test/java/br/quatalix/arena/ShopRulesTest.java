/*
 * Buys from alice's item shop in a SOLO match against bob and checks the tier rules. Swords,
 * armour, pickaxe, axe and shears can't be bought again or at a lower tier. The wallet is the iron
 * and gold in her inventory, wool comes in the team colour, and a death keeps some gear and lowers
 * or removes tools. Every purchase goes through buy, which waits past the purchase guard, and each
 * category tab is clicked before its slots.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** Alice (azul, island x = 0) buys from her shop NPC on a SOLO arena against bob. */
class ShopRulesTest extends StandInHarness {

    /**
     * Scans every inventory slot for the type; empty slots are null and skipped.
     */
    private boolean has(Material type) {
        for (ItemStack item : player("alice").getInventory().getContents()) {
            if (item != null && item.getType() == type) {
                return true;
            }
        }
        return false;
    }

    /** Clicks a shop slot past the 90 ms purchase guard. */
    private void buy(int slot) throws InterruptedException {
        // 100 ms is more than the 90 ms guard, so no purchase click is dropped as too fast.
        Thread.sleep(100);
        run("click alice " + slot);
    }

    @Test
    void tiersWalletAndTeamWool() throws Exception {
        startSoloMatch("alice", "bob");
        PlayerInventory inv = player("alice").getInventory();
        // Kit slots 0-3 are rewritten on every kit purchase: the wallet sits further on.
        inv.setItem(9, new ItemStack(Material.IRON_INGOT, 64));
        inv.setItem(10, new ItemStack(Material.GOLD_INGOT, 12));
        run("move alice 0.5 65 0.5 0 0", "interact alice " + npc("alice", 0.5, 3.5));
        assertEquals("Loja de Itens: Blocos", openTitle("alice"));
        // Slot 48 shows the wallet, here the 64 iron placed in slot 9.
        assertTrue(lore("alice", 48).contains("Ferro: 64"));

        run("click alice 2");
        assertEquals("Loja de Itens: Espadas", openTitle("alice"));
        buy(19);
        // The second stone sword is refused; the first replaced the wooden sword in slot 0.
        buy(19);
        assertTrue(received("alice", "Voce comprou Espada de Pedra."));
        assertTrue(received("alice", "Voce ja possui essa espada ou uma melhor."));
        assertEquals(Material.STONE_SWORD, inv.getItem(0).getType());
        assertFalse(has(Material.WOOD_SWORD));

        run("click alice 3");
        buy(20);
        // Slot 20 gave iron boots, so the lower armour at 19 is refused.
        buy(19);
        assertEquals(Material.IRON_BOOTS, player("alice").getInventory().getArmorContents()[0].getType());
        assertTrue(received("alice", "Voce ja possui essa armadura ou uma melhor."));

        run("click alice 4");
        buy(19);
        // The pickaxe is raised twice and a third click is refused. The axe and the shears are
        // each bought once and refused the second time, filling kit slots 1 to 3.
        buy(20);
        buy(19);
        buy(28);
        buy(28);
        buy(37);
        buy(37);
        assertEquals(Material.STONE_PICKAXE, inv.getItem(1).getType());
        assertEquals(Material.WOOD_AXE, inv.getItem(2).getType());
        assertEquals(Material.SHEARS, inv.getItem(3).getType());
        assertTrue(received("alice", "Voce ja possui essa picareta ou uma melhor."));
        assertTrue(received("alice", "Voce ja possui esse machado ou um melhor."));
        assertTrue(received("alice", "Voce ja possui tesoura."));

        run("click alice 1");
        // Slot 22 costs more than is left. The wool from slot 19 then lands in slot 4.
        buy(22);
        assertTrue(received("alice", "Voce nao tem recursos suficientes."));
        buy(19);
        assertEquals(Material.WOOL, inv.getItem(4).getType());
        // Wool colour is held in the item's durability, and 11 is the value expected for azul.
        assertEquals(11, inv.getItem(4).getDurability());
        // By now the purchases have used every iron and gold ingot.
        assertFalse(has(Material.IRON_INGOT));
        assertFalse(has(Material.GOLD_INGOT));

        // Armour and sword stay after a death; pickaxe and axe drop a tier (stone to wood, wood to none), shears are lost.
        run("close alice", "move alice 0.5 -5 0.5", "tick 140");
        assertTrue(received("alice", "Voce voltou para a partida"));
        assertEquals(Material.IRON_BOOTS, player("alice").getInventory().getArmorContents()[0].getType());
        assertEquals(Material.STONE_SWORD, inv.getItem(0).getType());
        assertEquals(Material.WOOD_PICKAXE, inv.getItem(1).getType());
        assertNull(inv.getItem(2));
        assertNull(inv.getItem(3));
    }
}
