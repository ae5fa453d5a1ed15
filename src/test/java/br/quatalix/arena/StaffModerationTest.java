/*
 * Tests player reports and the staff /go mode. A report is refused against oneself or with too
 * short a reason, and a later one waits out a cooldown, while ops get a notice of each accepted
 * report. /go gives mod an adventure-mode panel on bob, where a reason click and a kick click
 * punish him and close his open report. /go sair restores the gamemode, flight, inventory and
 * location mod had before.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import br.quatalix.StandInHarness;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.standin.v1_8_R3.StandInServer;
import org.junit.jupiter.api.Test;

class StaffModerationTest extends StandInHarness {

    @Test
    void reportRefusesSelfAndShortReasonThenCoolsDown() {
        run("join alex", "join bob", "join mod", "op mod");
        // Clears alex's earlier lines so the list below holds only the four replies.
        messages("alex");
        // xy is too short a reason and gets the usage line. After the one accepted report, the
        // next is held back by the 45 s cooldown.
        run("cmd alex /reportar alex hack", "cmd alex /reportar bob xy", "cmd alex /reportar bob fly hack",
                "cmd alex /reportar bob again");
        assertEquals(Arrays.asList("Voce nao pode se denunciar.", "Use /reportar <jogador> <motivo>",
                "Denuncia enviada contra bob. Nossa equipe foi avisada.", "Aguarde 45s para denunciar novamente."),
                messages("alex"));
        // The notice names reporter, target, reason and the target's place, and goes to the op but
        // not to the reported player.
        assertTrue(received("mod", "[Denuncia] alex reportou bob por fly hack (Lobby)"));
        assertFalse(received("bob", "[Denuncia]"));
    }

    @Test
    void goPunishesFromThePanelAndGoSairRestoresTheStaff() {
        run("join alex", "join bob", "join mod", "op mod", "give mod DIAMOND 3", "cmd alex /reportar bob fly hack");
        // Kept so the test can check that /go sair returns mod to exactly this spot.
        Location before = player("mod").getLocation();
        run("cmd mod /go mod", "cmd alex /go bob", "cmd mod /go sair");
        assertTrue(received("mod", "Voce nao pode se monitorar."));
        assertTrue(received("alex", "Sem permissao."));
        assertTrue(received("mod", "Voce nao esta monitorando nenhum jogador."));

        run("cmd mod /go bob");
        assertEquals("Moderacao: bob", openTitle("mod"));
        assertEquals(GameMode.ADVENTURE, player("mod").getGameMode());
        assertEquals(Material.COMPASS, player("mod").getInventory().getItem(4).getType());
        assertTrue(lore("mod", 4).toString().contains("Denuncias abertas: 1"));
        // reason "cheats", then the kick action: its default console line is "kick %target% %reason%"
        run("click mod 10", "click mod 12");
        // The kick ran as a console command, so bob is no longer online.
        assertNull(player("bob"));
        assertTrue(((StandInServer.StandInConsole) server.getConsoleSender()).getMessages().toString()
                .contains("Kicked bob from the game: 'Uso de trapa"));
        assertTrue(received("mod", "mod aplicou Kickar em bob por Uso de trapa"));

        run("join bob", "cmd mod /go bob");
        // The punishment closed bob's report, so after he rejoins the panel shows 0 open reports.
        assertTrue(lore("mod", 4).toString().contains("Denuncias abertas: 0"));
        run("cmd mod /go sair");
        assertTrue(received("mod", "Modo staff encerrado."));
        assertEquals(GameMode.SURVIVAL, player("mod").getGameMode());
        assertFalse(player("mod").getAllowFlight());
        // The 3 diamonds given before staff mode are back in slot 0, and the compass in slot 4 is
        // gone.
        assertEquals(3, player("mod").getInventory().getItem(0).getAmount());
        assertNull(player("mod").getInventory().getItem(4));
        assertEquals(before, player("mod").getLocation());
    }
}
