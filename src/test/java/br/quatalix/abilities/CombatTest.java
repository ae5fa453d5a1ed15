package br.quatalix.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.junit.jupiter.api.Test;

/** DUPLA match: alice and bob on azul (island x = 0), carol and dave on vermelho (x = 40). */
class CombatTest extends StandInHarness {

    @Test
    void combatRules() throws Exception {
        installArena("a1", "DUPLA");
        run("join alice", "join bob", "join carol", "join dave", "op alice", "cmd alice /bw setlobby", "hit alice bob 5");
        assertEquals(20.0, player("bob").getHealth()); // lobby
        String[] teams = {"alice 10", "bob 10", "carol 11", "dave 11"};
        for (String t : teams) {
            String name = t.split(" ")[0];
            run("cmd " + name + " /bw entrar a1", "use " + name + " right", "click " + t);
        }
        run("hit alice carol 5");
        assertEquals(20.0, player("carol").getHealth()); // waiting room
        run("tick 440", "hit alice bob 5");
        assertEquals(20.0, player("bob").getHealth()); // teammate

        // AFIADA for azul, PROTECAO 1 for vermelho.
        run("give alice DIAMOND 4", "interact alice " + npc("alice", 0.5, -2.5), "click alice 11", "close alice",
                "give carol DIAMOND 2", "interact carol " + npc("carol", 40.5, -2.5), "click carol 10", "close carol",
                "hit alice carol 5");
        assertEquals(20 - (5 + 1.0) * 0.92, player("carol").getHealth(), 1e-9);

        // Killed by alice: only iron and gold drop.
        run("give carol WOOL 3", "give carol GOLD_INGOT 2", "give carol IRON_INGOT 1", "tick 20", "hit alice carol 30");
        assertTrue(received("carol", "carol foi morto por alice."));
        Set<Material> drops = new HashSet<Material>();
        for (Entity e : player("carol").getWorld().getEntities()) {
            if (e instanceof Item && e.getLocation().getX() == 40.5 && e.getLocation().getZ() == 0.5) {
                drops.add(((Item) e).getItemStack().getType());
            }
        }
        assertEquals(new HashSet<Material>(java.util.Arrays.asList(Material.IRON_INGOT, Material.GOLD_INGOT)), drops);

        // Once carol is back, a void fall after alice's hit is her kill, though the server no longer names a killer.
        messages("carol");
        run("tick 120", "hit alice carol 1", "tick 110", "move carol 40.5 -5 0.5");
        assertTrue(received("carol", "carol foi morto por alice."));
    }
}
