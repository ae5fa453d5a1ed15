/*
 * Checks that the lobby world and a match world stay frozen: time stays at 6000, the
 * daylight-cycle and mob-spawning rules are off, storms are cleared and a mob spawn is refused. It
 * also checks that a chunk load in the lobby removes a mob that was there before the lobby was
 * set. The armour stands of an NPC and a ranking hologram survive that load.
 */
package br.quatalix.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import br.quatalix.StandInHarness;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Zombie;
import org.junit.jupiter.api.Test;

class WorldRulesTest extends StandInHarness {

    @Test
    void managedWorldsAreFrozenAndTheLobbyKeepsOnlyPlayersAndHologramStands() throws Exception {
        installArena("a1", "SOLO");
        World lobby = server.getWorld("world");
        // Blocks 20 and 21 both fall in chunk 1 1, which covers x and z 16 to 31. That is the
        // chunk unloaded below, so the mob, NPC and hologram share it.
        run("join adm", "op adm", "move adm 20 64 20");
        // A mob that was there before the world became the lobby, beside an NPC and a ranking hologram.
        Zombie mob = lobby.spawn(new Location(lobby, 21, 64, 21), Zombie.class);
        run("cmd adm /bw npc criar SOLO", "cmd adm /bw holograma criar top_kills topo 0", "cmd adm /bw setlobby");
        // The stands are collected before the unload, so the same objects can be checked for
        // validity after the chunk returns.
        List<Entity> stands = new ArrayList<Entity>();
        for (Entity entity : lobby.getEntities()) {
            if (entity instanceof ArmorStand) {
                stands.add(entity);
            }
        }
        // The chunk leaves memory and comes back: a chunk load in the lobby world.
        run("tp adm world 500 64 500", "unload world 1 1", "tp adm world 20 64 20", "tick 2");
        assertFalse(mob.isValid());
        for (Entity stand : stands) {
            assertTrue(stand.isValid(), stand.getCustomName());
        }
        assertEquals(4, stands.size(), "NPC name and title, ranking title and line");

        assertEquals(6000L, lobby.getTime());
        assertEquals("false", lobby.getGameRuleValue("doDaylightCycle"));
        assertEquals("false", lobby.getGameRuleValue("doMobSpawning"));
        lobby.setStorm(true);
        lobby.setThundering(true);
        // Storm and thunder are read right after being set, with no tick between, so the clearing
        // must be immediate.
        assertFalse(lobby.hasStorm() || lobby.isThundering());
        run("tick 100");
        assertEquals(6000L, lobby.getTime());
        assertNull(lobby.spawn(new Location(lobby, 22, 64, 22), Zombie.class));

        // Two joins bring up a match world; its weather, time and rules are checked after 40
        // ticks.
        run("join alice", "join bob", "cmd alice /bw entrar a1", "cmd bob /bw entrar a1");
        World match = player("alice").getWorld();
        match.setStorm(true);
        run("tick 40");
        assertFalse(match.hasStorm());
        assertEquals(6000L, match.getTime());
        assertEquals("false", match.getGameRuleValue("doDaylightCycle"));
        assertEquals("false", match.getGameRuleValue("doMobSpawning"));
    }
}
