/*
 * Edits an npc through the admin editor's chat prompts and through /bw npc subcommands, then
 * restarts and reads npcs.yml to see what was saved. The editor part checks several things: each
 * prompt consumes exactly one chat line, which other players never see; a bad number is refused
 * and the next good one kept; cancelar returns to the editor. The command part checks usage and
 * error replies, that textures, a profile name and the look settings persist, and that skin padrao
 * leaves SOLO's stored texture empty.
 */
package br.quatalix.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** NPC editor chat prompts (M10) and the other /bw npc subcommands (J17). */
class NpcPromptTest extends StandInHarness {

    @Test
    void editorPromptsTakeTheNextChatLineOnly() throws Exception {
        run("join adm", "op adm", "join bob", "cmd adm /bw npc criar SOLO", "cmd adm /bw admin", "click adm 14", "click adm 12",
                "click adm 20", "chat adm dGV4|c2ln", "tick 1",
                "click adm 23", "chat adm comando:bw perfil", "tick 1",
                "click adm 24", "chat adm &aTitulo Um", "tick 1",
                "click adm 25", "chat adm Sub Dois", "tick 1",
                "click adm 30", "chat adm abc", "tick 1",
                "click adm 30", "chat adm 6,5", "tick 1",
                "click adm 34", "chat adm cancelar", "tick 1");
        // abc is refused at the radius prompt, and the 6,5 typed next is accepted with its comma.
        assertTrue(received("adm", "Valor invalido. Use algo como 4.5."));
        assertTrue(received("adm", "Acao cancelada."));
        // cancelar leaves adm back in the editor inventory.
        assertEquals("NPC: Editor", openTitle("adm"));
        // Prompt answers are not chatted: bob never sees Sub Dois, yet oi, typed with no prompt
        // open, reaches him.
        assertFalse(received("bob", "Sub Dois"));
        run("chat adm oi", "tick 1");
        assertTrue(received("bob", "oi"));

        restart();
        YamlConfiguration npcs = dataFile("npcs.yml");
        // The single chat line dGV4|c2ln was split at the bar into value and signature.
        assertEquals("dGV4", npcs.getString("npcs.SOLO.skin.value"));
        assertEquals("c2ln", npcs.getString("npcs.SOLO.skin.signature"));
        assertEquals("comando:bw perfil", npcs.getString("npcs.SOLO.acao"));
        assertEquals("&aTitulo Um", npcs.getString("npcs.SOLO.holograma.titulo"));
        assertEquals("Sub Dois", npcs.getString("npcs.SOLO.holograma.subtitulo"));
        // The comma answer 6,5 is stored as the decimal 6.5.
        assertEquals(6.5, npcs.getDouble("npcs.SOLO.olhar.raio"));
        // No step set a profile, and it is saved as an empty string.
        assertEquals("", npcs.getString("npcs.SOLO.perfil"));
    }

    @Test
    void skinTextureProfileLookRespawnAndDebugCommands() throws Exception {
        run("join adm", "op adm", "cmd adm /bw npc criar SOLO", "cmd adm /bw npc criar LOJA",
                "cmd adm /bw npc textura SOLO", "cmd adm /bw npc textura DUPLA abc",
                "cmd adm /bw npc textura LOJA dGV4 c2ln", "cmd adm /bw npc textura SOLO dGV4 c2ln",
                "cmd adm /bw npc skin SOLO padrao", "cmd adm /bw npc perfil SOLO Fulano",
                "cmd adm /bw npc olhar SOLO on 6", "cmd adm /bw npc olhar SOLO talvez",
                "cmd adm /bw npc olhar SOLO on abc", "cmd adm /bw npc respawn", "cmd adm /bw npc debug LOJA");
        // textura SOLO with no value gets the usage line.
        assertTrue(received("adm", "Use: /bw npc textura <tipo> <value> [signature]"));
        assertTrue(received("adm", "Falha ao aplicar textura."));
        // talvez is neither on nor off.
        assertTrue(received("adm", "Use on ou off."));
        // abc is not a number for the radius.
        assertTrue(received("adm", "Raio invalido. Use algo como 4.5."));
        assertTrue(received("adm", "NPCs reenviados para todos os jogadores."));
        assertTrue(received("adm", "LOJA id: npc_loja"));
        // debug LOJA reports LOJA's id only.
        assertFalse(received("adm", "SOLO id:"));

        restart();
        YamlConfiguration npcs = dataFile("npcs.yml");
        // skin padrao, run after SOLO's textura, left SOLO's value empty, while LOJA keeps its own
        // texture.
        assertEquals("", npcs.getString("npcs.SOLO.skin.value"));
        assertEquals("dGV4", npcs.getString("npcs.LOJA.skin.value"));
        assertEquals("Fulano", npcs.getString("npcs.SOLO.perfil"));
        assertTrue(npcs.getBoolean("npcs.SOLO.olhar.ativo", false));
        // olhar on 6 stored 6.0; the later on abc call did not change it.
        assertEquals(6.0, npcs.getDouble("npcs.SOLO.olhar.raio"));
        run("join adm", "op adm", "cmd adm /bw npc olhar SOLO off");
        restart();
        assertFalse(dataFile("npcs.yml").getBoolean("npcs.SOLO.olhar.ativo", true));
    }
}
