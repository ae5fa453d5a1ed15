/*
 * Checks joining and leaving arenas: by command and by the arena menu, the per-mode queue skipping
 * an arena under edit, and the team selector's size limit. It also covers the personal custom room
 * and the refusals for a full arena or one being edited. Leaving by /bw sair, by /l or by closing
 * a custom room returns the player to world with the inventory and game mode held before joining.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class JoinLeaveTest extends StandInHarness {

    private String world(String name) {
        return player(name).getWorld().getName();
    }

    private ItemStack slot(String name, int slot) {
        return player(name).getInventory().getItem(slot);
    }

    @Test
    void joinFromCommandAndMenuThenLeaveRestoresInventory() throws Exception {
        installArena("a1", "SOLO");
        // steve joins with five dirt in slot 0, which the kit replaces; alex joins through slot 10
        // of the arenas menu.
        run("join steve", "join alex", "give steve DIRT 5", "cmd steve /bw join a1", "cmd alex /bw arenas", "click alex 10");
        assertTrue(world("steve").startsWith("rnbw_partida_a1"), world("steve"));
        assertEquals(world("steve"), world("alex"));
        assertEquals(Material.NETHER_STAR, slot("steve", 0).getType());
        assertEquals(GameMode.ADVENTURE, player("steve").getGameMode());
        // (2/8) is the player count against this SOLO arena's eight places.
        assertTrue(received("steve", "alex entrou na partida. (2/8)"));

        run("cmd steve /bw sair", "cmd alex /l");
        assertTrue(received("steve", "Voce saiu da partida e voltou ao lobby do BEDWARS."));
        assertEquals("world", world("steve"));
        assertEquals("world", world("alex"));
        // The dirt, not the nether star, is back in slot 0 with its amount, and the game mode is
        // survival again.
        assertEquals(Material.DIRT, slot("steve", 0).getType());
        assertEquals(5, slot("steve", 0).getAmount());
        assertEquals(GameMode.SURVIVAL, player("steve").getGameMode());
        // The plug-in no longer counts either of them in an arena.
        messages("alex");
        run("cmd alex /bw sair");
        assertTrue(received("alex", "Voce nao esta em nenhuma partida."));
    }

    @Test
    void queueByModeSkipsTheArenaBeingEdited() throws Exception {
        installArena("a1", "SOLO");
        installArena("a2", "SOLO");
        // adm holds a1 in edit, so slot 11 of the SOLO queue must put steve in a2.
        run("join adm", "op adm", "join steve", "cmd adm /bw editar a1", "cmd steve /bw", "click steve 10");
        assertEquals("Fila: SOLO", openTitle("steve"));
        run("click steve 11");
        assertTrue(world("steve").startsWith("rnbw_partida_a2"), world("steve"));
    }

    @Test
    void teamSelectorPicksATeamUpToItsSize() throws Exception {
        installArena("a1", "SOLO");
        run("join steve", "join alex", "cmd steve /bw join a1", "cmd alex /bw join a1", "use steve");
        assertEquals("Selecionar Time", openTitle("steve"));
        // In SOLO a team holds one player, so azul is full once steve picks it.
        run("click steve 10", "use alex", "click alex 10");
        assertTrue(received("steve", "Voce entrou no time AZUL."));
        assertTrue(received("alex", "Esse time esta cheio."));
        run("use alex", "click alex 11");
        assertTrue(received("alex", "Voce entrou no time VERMELHO."));
    }

    @Test
    void customRoomIsCreatedResizedAndClosed() throws Exception {
        installArena("a1", "SOLO");
        run("join steve", "give steve DIRT 3", "cmd steve /sala");
        assertEquals("Criar Sala Custom", openTitle("steve"));
        run("click steve 10");
        assertEquals("Sala Personalizada", openTitle("steve"));
        assertTrue(world("steve").startsWith("rnbw_partida_sala_steve"), world("steve"));
        // A shift click on slot 12 and a right click on slot 13 change the room settings; their
        // lores then end in 13 and 7.
        run("click steve 12 shift", "click steve 13 right");
        assertTrue(lore("steve", 12).get(0).endsWith("13"), lore("steve", 12).toString());
        assertTrue(lore("steve", 13).get(0).endsWith("7"), lore("steve", 13).toString());

        run("click steve 33");
        assertTrue(received("steve", "Sala personalizada encerrada."));
        assertEquals("world", world("steve"));
        assertEquals(Material.DIRT, slot("steve", 0).getType());
        // Closing the room also removes its arena, so a join by its name fails.
        run("cmd steve /bw join Sala_steve");
        assertTrue(received("steve", "Arena nao encontrada."));
    }

    @Test
    void fullArenaAndArenaInEditRefuse() throws Exception {
        installArena("a1", "SOLO");
        // Nine players for eight places: p9 is refused and stays in world.
        for (int i = 1; i <= 9; i++) {
            run("join p" + i, "cmd p" + i + " /bw join a1");
        }
        assertTrue(received("p9", "Essa arena esta lotada."));
        assertEquals("world", world("p9"));

        // With p1 to p8 gone, a1 is empty, so the refusal below can only come from the edit lock.
        for (int i = 1; i <= 8; i++) {
            run("cmd p" + i + " /bw sair");
        }
        run("join adm", "op adm", "cmd adm /bw editar a1", "cmd p9 /bw join a1");
        assertTrue(received("p9", "Essa arena esta em edicao no momento."));
        assertEquals("world", world("p9"));
    }
}
