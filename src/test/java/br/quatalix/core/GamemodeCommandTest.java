/*
 * Drives /gm through scripted joins, op grants and commands, then checks game modes and chat
 * replies. A player who is not op is refused and keeps SURVIVAL. An op sets his own mode with the
 * word criativo and another player's with sp. A bad mode or an unknown target leaves the mode
 * unchanged.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

class GamemodeCommandTest extends StandInHarness {

    @Test
    void gmChangesOwnAndOthersModesOnlyWithTheNodes() {
        run("join steve", "join alex", "cmd alex /gm 1");
        assertTrue(received("alex", "Sem permissao."));
        assertEquals(GameMode.SURVIVAL, player("alex").getGameMode());

        run("op steve", "cmd steve /gm criativo", "cmd steve /gm sp alex");
        assertEquals(GameMode.CREATIVE, player("steve").getGameMode());
        assertEquals(GameMode.SPECTATOR, player("alex").getGameMode());
        assertTrue(received("alex", "Seu modo de jogo foi alterado para Espectador."));
        assertTrue(received("steve", "Modo de jogo de alex alterado para Espectador."));

        // The returned list is dropped: the call only empties steve's earlier lines before the two
        // failing commands.
        messages("steve");
        run("cmd steve /gm voar", "cmd steve /gm 0 ninguem");
        assertTrue(received("steve", "Modo invalido."));
        assertTrue(received("steve", "Jogador nao encontrado."));
        // Neither refusal touched steve's own mode, which stays CREATIVE from the criativo step
        // above.
        assertEquals(GameMode.CREATIVE, player("steve").getGameMode());
    }
}
