/*
 * Where a player is in the flow, from lobby to spectating.
 */
package br.quatalix.model;

public enum PlayerState {
    LOBBY, ARENA_LOBBY, IN_GAME, RESPAWNING, SPECTATOR
}
