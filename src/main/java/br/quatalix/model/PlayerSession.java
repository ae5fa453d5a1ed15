package br.quatalix.model;

import java.util.UUID;

/**
 * One player's phase between lobby and match. A new session starts in LOBBY, since ArenaGuard
 * accepts no first state other than LOBBY.
 */
public class PlayerSession {
    private final UUID playerId;
    private PlayerState state = PlayerState.LOBBY;
    private String playerName;
    private String arenaNome;

    public PlayerSession(UUID playerId) {
        this.playerId = playerId;
    }

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    /**
     * Null clears it, when the player is in no arena.
     */
    public void setArenaNome(String arenaNome) {
        this.arenaNome = arenaNome;
    }
}
