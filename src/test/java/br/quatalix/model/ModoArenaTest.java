/*
 * Checks ModoArena.fromNome: surrounding spaces are trimmed and duo maps to DUPLA, SQUAD's display
 * name maps back to SQUAD, and an unknown name or null gives null.
 */
package br.quatalix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ModoArenaTest {

    @Test
    void fromNomeAcceptsAliasesAndTheDisplayNameBack() {
        assertEquals(ModoArena.DUPLA, ModoArena.fromNome(" duo "));
        assertEquals(ModoArena.SQUAD, ModoArena.fromNome(ModoArena.SQUAD.nomeExibicao()));
        assertNull(ModoArena.fromNome("quinteto"));
        assertNull(ModoArena.fromNome(null));
    }
}
