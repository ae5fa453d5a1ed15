/*
 * Checks that in a SOLO arena the hotbar leave shortcut takes a queued player out, and that once
 * the match runs the kit sword and helmet cannot be taken with a click while other items can. It
 * also checks that the named hand items act by match state. The helper hold drives every hand-item
 * check, so each check rests only on the item's display name.
 */
package br.quatalix.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Kit and armour locks in a running match; the hand items' right-clicks. */
class InventoryRulesTest extends StandInHarness {

    /**
     * Builds a paper named with the given text behind a fixed prefix, puts it in hotbar slot 7 and
     * right-clicks with that slot selected.
     */
    private void hold(String player, String name) {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c" + name);
        item.setItemMeta(meta);
        player(player).getInventory().setItem(7, item);
        run("hold " + player + " 7", "use " + player + " right");
    }

    @Test
    void lockedKitAndHandItems() throws Exception {
        // Turns on both the leave item and its hotbar shortcut; carol's right-click with slot 8
        // selected below relies on them.
        setData("config.yml", "arena-lobby.itens.atalho-sair", true);
        setData("config.yml", "arena-lobby.itens.sair.habilitado", true);
        installArena("a1", "SOLO");
        run("join alice", "join bob", "join carol", "cmd alice /bw entrar a1", "cmd bob /bw entrar a1", "cmd carol /bw entrar a1");
        run("hold carol 8", "use carol right");
        assertTrue(received("carol", "Voce saiu da fila e voltou ao lobby do BEDWARS."));
        assertEquals("world", player("carol").getWorld().getName());

        // 440 ticks start the match for the three players. The iron goes to raw slot 37, which is
        // hotbar 1 since raw 36 is hotbar 0.
        run("tick 440", "give alice IRON_INGOT 3");
        // Sword (raw 36 = hotbar 0) and helmet (raw 5) stay put; iron (raw 37) moves.
        run("click alice 36", "click alice 5");
        assertEquals(null, player("alice").getItemOnCursor());
        assertEquals(Material.LEATHER_HELMET, player("alice").getInventory().getArmorContents()[3].getType());
        run("click alice 37");
        assertEquals(Material.IRON_INGOT, player("alice").getItemOnCursor().getType());
        // A second click on the same slot puts the iron back, so the cursor is empty for the
        // hand-item checks.
        run("click alice 37");

        hold("alice", "Voltar ao Lobby"); // only while waiting
        // The right-click did nothing: alice is still in the match world, named rnbw_partida_
        // followed by the arena id.
        assertTrue(player("alice").getWorld().getName().startsWith("rnbw_partida_a1"));
        hold("alice", "Menu da Sala");
        assertEquals("Menu BEDWARS", openTitle("alice"));
        // bob uses the leave-match item, which in a running match sends him back to the lobby
        // world.
        hold("bob", "Sair da Partida");
        assertTrue(received("bob", "Voce saiu da partida e voltou ao lobby do BEDWARS."));
        assertEquals("world", player("bob").getWorld().getName());
    }
}
