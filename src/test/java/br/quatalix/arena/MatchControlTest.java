/*
 * Drives the bedwars admin commands through scripted player steps and checks their chat replies
 * and side effects. It covers a lobby set by an op, a forced start of arena a1, the teleports on
 * leaving and on /bw ir, and the forge speed stored in arenas.yml. All steps share one server, so
 * later checks depend on earlier ones. The clearest case is the lobby set while adm stood at 10.5,
 * 70, 12.5, which must still apply after restart.
 */
package br.quatalix.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** J13 /bw setlobby, J14 /bw iniciar and /bw ir, J15 /bw forja with a value. */
class MatchControlTest extends StandInHarness {

    /**
     * Reads the multiplier a1 has in arenas.yml, so each check below sees what the forge command
     * saved.
     */
    private double forge() {
        return dataFile("arenas.yml").getDouble("arenas.a1.multiplicador-forja");
    }

    @Test
    void setLobbyForceStartTeleportAndForgeSpeed() throws Exception {
        installArena("a1", "SOLO");
        // Bob lacks op, so his setlobby is refused, and zz names no arena. The last start fails
        // because adm alone is one player short of the two-player minimum.
        run("join adm", "op adm", "join bob", "move adm 10.5 70 12.5", "cmd adm /bw setlobby", "cmd bob /bw setlobby",
                "cmd adm /bw iniciar zz", "cmd adm /bw entrar a1", "cmd adm /bw iniciar a1");
        assertTrue(received("adm", "Lobby do BEDWARS definido com sucesso."));
        assertTrue(received("bob", "Sem permissao."));
        assertTrue(received("adm", "Arena nao encontrada."));
        assertTrue(received("adm", "Sao necessarios pelo menos 2 jogadores para iniciar."));
        // Forced: no countdown ticks are needed; a running match refuses a second start.
        run("cmd bob /bw entrar a1", "cmd adm /bw iniciar a1", "cmd adm /bw iniciar a1");
        assertTrue(received("bob", "A partida comecou!"));
        assertTrue(received("adm", "Essa arena nao pode ser iniciada agora."));

        // Leaving goes to the lobby set above; /bw ir goes to the arena lobby of the running match.
        run("cmd adm /bw sair");
        Location at = player("adm").getLocation();
        assertEquals("world", at.getWorld().getName());
        assertEquals(10.5, at.getX());
        assertEquals(12.5, at.getZ());
        run("cmd adm /bw ir a1");
        assertTrue(received("adm", "Teleportado para a arena a1."));
        assertEquals(player("bob").getWorld(), player("adm").getWorld());
        assertEquals(-39.5, player("adm").getLocation().getZ());

        // The comma in 2,5 is accepted as a decimal separator and saved as 2.5.
        run("cmd adm /bw forja a1 2,5");
        assertEquals(2.5, forge());
        messages("adm");
        // adm's earlier lines were cleared just above, so the usage check matches only the reply
        // to abc, which leaves 2.5 unchanged.
        run("cmd adm /bw forja a1 abc");
        assertTrue(received("adm", "Uso: /bw forja <arena> [velocidade|normal]"));
        assertEquals(2.5, forge());
        // A value below the floor is raised, so 0.01 is saved as 0.05; normal then resets the
        // speed to 1.0.
        run("cmd adm /bw forja a1 0.01");
        assertEquals(0.05, forge());
        run("cmd adm /bw forja a1 normal");
        assertEquals(1.0, forge());

        // The lobby set before the restart still applies, so leaving a1 returns adm to x 10.5.
        restart();
        run("join adm", "cmd adm /bw entrar a1", "cmd adm /bw sair");
        assertEquals(10.5, player("adm").getLocation().getX());
    }
}
