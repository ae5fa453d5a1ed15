/*
 * Checks that /bw help and /bw tab completion depend on op. An unknown subcommand (xyz) prints the
 * help; the admin section, /bw recarregar and /gm appear only for the op. Completions are filtered
 * by the typed prefix, with arena names offered after entrar and online player names after stats.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class HelpTabTest extends StandInHarness {

    /**
     * Completes as the named player would, for a line given without its leading slash.
     */
    private List<String> tab(String name, String line) {
        return server.tabComplete(player(name), line);
    }

    @Test
    void helpAndBwTabCompletionFollowPermissions() throws Exception {
        installArena("a1", "SOLO");
        run("join steve", "join alex", "op steve", "cmd alex /bw xyz", "cmd steve /bw xyz");
        assertTrue(received("alex", "/bw perfil"));
        assertFalse(received("alex", "--- Admin ---"));
        assertFalse(received("alex", "/gm <modo> [jogador]"));
        assertTrue(received("steve", "--- Admin ---"));
        assertTrue(received("steve", "/bw recarregar"));

        assertEquals(Arrays.asList("menu", "arenas", "perfil", "stats", "entrar", "join", "sair", "leave"), tab("alex", "bw "));
        // Once alex's line goes past the arena argument of modo, nothing is suggested.
        assertEquals(Collections.emptyList(), tab("alex", "bw modo a1 "));
        // status, start and stop are missing from alex's first-level list above, but they match
        // the prefix st for the op steve, in list order after stats.
        assertEquals(Arrays.asList("stats", "status", "start", "stop"), tab("steve", "bw st"));
        assertEquals(Collections.singletonList("a1"), tab("alex", "bw entrar "));
        // Online players come back in the order they joined.
        assertEquals(Arrays.asList("steve", "alex"), tab("alex", "bw stats "));
    }
}
