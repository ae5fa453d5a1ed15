/*
 * Alice buys team upgrades and traps from the upgrade NPC behind her spawn, and the test checks
 * their effects. These are enchantments on her gear, haste, faster gold at azul's forge and
 * regeneration for azul only. Traps fire one per visit as bob enters her base. Bob's moves
 * alternate between points beyond and within 8 blocks of x = 0, so each re-entry counts as a new
 * visit.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Alice (azul, spawn x = 0) buys upgrades and traps; bob (vermelho) walks into her base. */
class UpgradeTrapTest extends StandInHarness {

    /** Gold ingots lying at azul's forge (x = -3). */
    private int forgeGold() {
        // Adds up stack amounts of gold items whose x is below 0, the azul side.
        int gold = 0;
        for (Entity e : player("alice").getWorld().getEntities()) {
            if (e instanceof Item && ((Item) e).getItemStack().getType() == Material.GOLD_INGOT && e.getLocation().getX() < 0) {
                gold += ((Item) e).getItemStack().getAmount();
            }
        }
        return gold;
    }

    private boolean hasEffect(String name, PotionEffectType type) {
        return player(name).hasPotionEffect(type);
    }

    @Test
    void upgradesActOnTheTeamAndTrapsFireOnIntruders() throws Exception {
        startSoloMatch("alice", "bob");
        // 32 diamonds and one emerald pay for the upgrades and the DIE trap. Yaw 180 turns alice
        // to the NPC at z -2.5.
        run("give alice DIAMOND 32", "give alice EMERALD 1", "move alice 0.5 65 0.5 180 0");
        run("interact alice " + npc("alice", 0.5, -2.5));
        assertEquals("Melhorias e Armadilhas", openTitle("alice"));
        // protecao, afiada, maniaco, regeneracao twice, forja to its level 4.
        run("click alice 10", "click alice 11", "click alice 13", "click alice 14", "click alice 14",
                "click alice 12", "click alice 12", "click alice 12", "click alice 12");
        assertTrue(received("alice", "Upgrade comprado: Forja Aprimorada nivel 4"));
        assertTrue(received("alice", "Esse upgrade ja esta no nivel maximo."));
        run("click alice 10");
        // Fewer than 4 diamonds remain after these purchases, so the next protection level is
        // refused.
        assertTrue(received("alice", "Voce precisa de 4 diamantes."));
        assertEquals(1, player("alice").getInventory().getArmorContents()[0].getItemMeta().getEnchantLevel(Enchantment.PROTECTION_ENVIRONMENTAL));
        assertEquals(1, player("alice").getInventory().getItem(0).getItemMeta().getEnchantLevel(Enchantment.DAMAGE_ALL));
        assertTrue(hasEffect("alice", PotionEffectType.FAST_DIGGING));
        // Bob's sword has no sharpness, because upgrades only reach the buying team.
        assertEquals(0, player("bob").getInventory().getItem(0).getItemMeta().getEnchantLevel(Enchantment.DAMAGE_ALL));

        // Forge level 4: gold every 2 s instead of 6 s. Regeneration only for the team that bought it.
        int gold = forgeGold();
        // 200 ticks is 10 s. At one gold every 2 s that is about 5 ingots, and the check asks for
        // at least 4.
        run("tick 200");
        assertTrue(forgeGold() - gold >= 4, "gold " + gold + " -> " + forgeGold());
        assertTrue(hasEffect("alice", PotionEffectType.REGENERATION));
        assertFalse(hasEffect("bob", PotionEffectType.REGENERATION));

        // Three traps at most (DIE costs the emerald).
        run("click alice 29", "click alice 30", "click alice 32", "click alice 31", "close alice");
        assertTrue(received("alice", "Nova trap armada: DIE"));
        assertTrue(received("alice", "Seu time ja atingiu o limite de traps."));

        // Bob walks in within 8 blocks of azul's spawn: one trap a visit, in queue order.
        run("move bob 9.5 65 0.5", "move bob 7.5 65 0.5", "move bob 6.5 65 0.5");
        assertTrue(received("alice", "Alarme! Inimigo detectado na base."));
        assertTrue(received("bob", "Trap inimiga ativada: ALARME"));
        assertFalse(hasEffect("bob", PotionEffectType.SLOW));
        // Going out past 12.5 and back in is a new visit, which fires the next trap, slowness.
        run("move bob 12.5 65 0.5", "move bob 13.5 65 0.5", "move bob 7.5 65 0.5", "move bob 6.5 65 0.5");
        assertTrue(hasEffect("bob", PotionEffectType.SLOW));
        run("move bob 12.5 65 0.5", "move bob 13.5 65 0.5", "move bob 7.5 65 0.5", "move bob 6.5 65 0.5");
        assertTrue(received("bob", "Trap inimiga ativada: DIE"));
        // The third visit fires DIE, which leaves bob at 15 health.
        assertEquals(15.0, player("bob").getHealth());
    }
}
