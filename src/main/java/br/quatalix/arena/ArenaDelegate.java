/*
 * Lets arena code update, reset or clear scoreboards without holding or null-checking the
 * scoreboard manager itself.
 */
package br.quatalix.arena;

import org.bukkit.entity.Player;

/**
 * Forwards each call to the ScoreboardManager. With a null manager, every call does nothing.
 */
public class ArenaDelegate {

    /**
     * May be null, since the constructor does not check it; each method tests it before
     * forwarding.
     */
    private final ScoreboardManager scoreboardManager;

    public ArenaDelegate(ScoreboardManager scoreboardManager) {
        this.scoreboardManager = scoreboardManager;
    }

    public void updateAll() {
        if (scoreboardManager != null) {
            scoreboardManager.updateAll();
        }
    }

    public void resetPlayer(Player player) {
        if (scoreboardManager != null) {
            scoreboardManager.resetPlayer(player);
        }
    }

    public void clearAll() {
        if (scoreboardManager != null) {
            scoreboardManager.clearAll();
        }
    }
}
