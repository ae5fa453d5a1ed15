/*
 * Follows one party from the invites to its leader leaving. Steve, in arena a1, invites alex and
 * bob; alex accepts naming him and bob accepts without a name. Alex then switches on party chat,
 * only steve may kick or pull, the pull moves members into steve's world, and steve leaving makes
 * alex leader. The steps run in order, so the kick also shows that a removed member has no pending
 * invite and no longer gets party chat.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class PartyTest extends StandInHarness {

    @Test
    void inviteChatKickPullAndLeaderLeaving() throws Exception {
        installArena("a1", "SOLO");
        run("join steve", "join alex", "join bob", "cmd steve /bw join a1",
                "cmd steve /party alex", "cmd alex /party aceitar steve", "cmd steve /party bob", "cmd bob /party aceitar");
        assertTrue(received("steve", "[Party] bob entrou na party."));

        // After /party chat, alex's plain chat goes to the party, and one tick lets it be
        // delivered to steve and bob.
        run("cmd alex /party chat", "chat alex oi party", "tick 1");
        assertTrue(received("bob", "[Party] M alex: oi party"));
        assertTrue(received("steve", "[Party] M alex: oi party"));

        run("cmd alex /party expulsar bob", "cmd alex /party puxar");
        assertTrue(received("alex", "Apenas o lider pode expulsar jogadores."));
        assertTrue(received("alex", "Apenas o lider pode puxar a party."));
        run("cmd steve /party expulsar bob", "cmd bob /party aceitar");
        assertTrue(received("bob", "Voce foi removido da party de steve."));
        assertTrue(received("bob", "Voce nao possui convite de party pendente."));
        messages("bob");
        // Bob was kicked, so this party-only line must not reach him.
        run("chat alex so a party", "tick 1");
        assertFalse(received("bob", "so a party"));

        run("cmd steve /party puxar");
        // Only alex is left besides steve, so one member is moved while bob stays in world.
        assertTrue(received("alex", "Membros movidos: 1"));
        assertEquals(player("steve").getWorld(), player("alex").getWorld());
        assertEquals("world", player("bob").getWorld().getName());

        run("cmd steve /party sair");
        assertTrue(received("alex", "[Party] O lider saiu. Novo lider: alex"));
    }
}
