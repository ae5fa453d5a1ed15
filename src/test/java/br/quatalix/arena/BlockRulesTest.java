/*
 * Drives one SOLO match through harness command strings and checks block rules by reading the
 * world and alice's inventory after each step. The steps share one world and inventory, so their
 * order matters: the wool and glass placed first are what the bucket, flint, TNT and hand steps
 * act on later.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TNTPrimed;
import org.junit.jupiter.api.Test;

/** Alice (azul, island x = 0, bed at 3..4 65 0) builds during a SOLO match. */
class BlockRulesTest extends StandInHarness {

    /**
     * Counts primed TNT among all world entities, to see one appear on placement and none left
     * after the blast.
     */
    private int primed(World world) {
        int n = 0;
        for (Entity e : world.getEntities()) {
            n += e instanceof TNTPrimed ? 1 : 0;
        }
        return n;
    }

    @Test
    void tntAndHandsBreakOnlyPlacedBlocksAndBucketsFireAndOutsidePlacementsAreRefused() throws Exception {
        startSoloMatch("alice", "bob");
        run("give alice WOOL 4", "give alice GLASS 1", "give alice TNT 1", "give alice WATER_BUCKET 1", "give alice FLINT_AND_STEEL 1");
        World world = player("alice").getWorld();
        // Inside the bounds (z -60..60) a placement stays; beyond them it is refused.
        run("hold alice 1", "place alice 1 65 2", "place alice 1 65 61", "hold alice 2", "place alice 2 65 1");
        assertEquals(Material.WOOL, world.getBlockAt(1, 65, 2).getType());
        assertEquals(Material.AIR, world.getBlockAt(1, 65, 61).getType());

        // Slot 4 holds the water bucket and slot 5 the flint and steel; clicking the placed wool
        // at 1 65 2 with each leaves air above it and the bucket still full, so neither water nor
        // fire is put down.
        run("hold alice 4", "clickblock alice 1 65 2", "hold alice 5", "clickblock alice 1 65 2");
        assertEquals(Material.AIR, world.getBlockAt(1, 66, 2).getType());
        assertEquals(Material.WATER_BUCKET, player("alice").getInventory().getItem(4).getType());

        // TNT primes at once (the item is used), then blows up only the placed, breakable blocks.
        run("hold alice 3", "place alice 2 65 2");
        assertEquals(Material.AIR, world.getBlockAt(2, 65, 2).getType());
        assertNull(player("alice").getInventory().getItem(3));
        assertEquals(1, primed(world));
        // After 45 ticks the countdown message has been sent and the primed count is back to 0.
        run("tick 45");
        assertTrue(received("alice", "TNT: 2s"));
        assertEquals(0, primed(world));
        assertEquals(Material.AIR, world.getBlockAt(1, 65, 2).getType());
        assertEquals(Material.GLASS, world.getBlockAt(2, 65, 1).getType());
        // The stone under the TNT survives because alice did not place it, while the glass one
        // block away survives though placed, as the hand break below shows.
        assertEquals(Material.STONE, world.getBlockAt(2, 64, 2).getType());
        assertEquals(Material.BED_BLOCK, world.getBlockAt(3, 65, 0).getType());

        // By hand, too, only placed blocks break.
        run("break alice 2 65 1", "break alice 2 64 2");
        assertEquals(Material.AIR, world.getBlockAt(2, 65, 1).getType());
        assertEquals(Material.STONE, world.getBlockAt(2, 64, 2).getType());
    }
}
