/*
 * Checks the /bw map commands on a folder Ilha in the server folder. Import copies it into
 * plugins/RNBEDWARS/mapas under the lower-case name, and a second import of that name fails. Load
 * opens a preview world named rnbw_mapa_ plus the map name, and unload removes both that world and
 * its folder. A map bound to an arena can be neither unloaded nor deleted until the arena is
 * deleted, after which a second delete reports the map missing.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;

import br.quatalix.StandInHarness;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** J16: the internal map library behind /bw map. */
class MapCommandTest extends StandInHarness {

    @Test
    void importLoadUnloadListDeleteAndTheArenaLock() throws Exception {
        File source = new File(folder, "Ilha");
        source.mkdirs();
        try (PrintWriter out = new PrintWriter(new File(source, "blocks.txt"), "UTF-8")) {
            // A spawn line and one gold block at 5 70 5, which the loaded preview must show.
            out.println("spawn 5.5 71 5.5");
            out.println("5 70 5 GOLD_BLOCK 0");
        }
        File maps = new File(folder, "plugins/RNBEDWARS/mapas");
        // Importing a folder that does not exist fails, and the list stays empty.
        run("join admin", "op admin", "cmd admin /bw map import nada", "cmd admin /bw map list");
        assertTrue(received("admin", "Falha no comando de mapa: A pasta 'nada' nao existe no diretorio do servidor."));
        assertTrue(received("admin", "- nenhum mapa importado"));

        run("cmd admin /bw map import Ilha", "cmd admin /bw map import Ilha", "cmd admin /bw map list");
        assertTrue(received("admin", "Mapa importado com sucesso: ilha"));
        assertTrue(received("admin", "Falha no comando de mapa: Ja existe um mapa interno com esse nome."));
        assertTrue(received("admin", "- ilha"));
        assertTrue(new File(maps, "ilha/blocks.txt").isFile());

        run("cmd admin /bw map load ilha");
        assertTrue(received("admin", "Mapa de preview carregado: rnbw_mapa_ilha"));
        assertEquals("rnbw_mapa_ilha", player("admin").getWorld().getName());
        assertEquals(Material.GOLD_BLOCK, player("admin").getWorld().getBlockAt(5, 70, 5).getType());
        run("cmd admin /bw map unload ilha");
        assertTrue(received("admin", "Preview do mapa descarregado."));
        assertNull(Bukkit.getWorld("rnbw_mapa_ilha"));
        assertFalse(new File(folder, "rnbw_mapa_ilha").exists());

        // Bound to an arena (typed in another case), the map can be neither unloaded nor deleted.
        run("cmd admin /bw criar a1 ilha", "cmd admin /bw map unload ILHA", "cmd admin /bw map delete Ilha");
        assertTrue(received("admin", "Esse mapa esta vinculado a uma arena. Remova o vinculo antes de descarregar."));
        assertTrue(received("admin", "Esse mapa esta vinculado a uma arena e nao pode ser removido."));
        assertTrue(new File(maps, "ilha").isDirectory());

        // Once a1 is deleted the first delete succeeds and the second finds no map.
        run("cmd admin /bw deletar a1", "cmd admin /bw map delete ilha", "cmd admin /bw map delete ilha");
        assertTrue(received("admin", "Mapa removido da pasta interna."));
        assertTrue(received("admin", "Falha no comando de mapa: Mapa interno nao encontrado."));
        assertFalse(new File(maps, "ilha").exists());
    }
}
