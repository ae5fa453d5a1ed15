/*
 * English-named match states; Arena keeps its own state as ArenaEstado.
 */
package br.quatalix.model;

public enum GameState {
    EDITING, WAITING, STARTING, IN_GAME, ENDING, RESETTING
}
