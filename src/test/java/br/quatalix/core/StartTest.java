package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class StartTest extends StandInHarness {

    @Test
    void bwOpensTheMainMenuAndHelpListsTheCommands() {
        run("join steve", "cmd steve /bw");
        assertEquals("Menu BEDWARS", openTitle("steve"));
        run("close steve", "cmd steve /bw help");
        assertTrue(received("steve", "/bw entrar <arena>"));
    }
}
