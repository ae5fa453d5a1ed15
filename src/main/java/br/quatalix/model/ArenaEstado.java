/*
 * Lifecycle states of an Arena, from editing through play to reset.
 */
package br.quatalix.model;

public enum ArenaEstado {
    EDITANDO,
    AGUARDANDO,
    INICIANDO,
    EM_JOGO,
    FINALIZANDO,
    RESETANDO
}
