package br.quatalix.arena;

import org.bukkit.entity.Player;

/**
 * Forwards each call to the ScoreboardManager. With a null controller, every call does nothing.
 */
public class ArenaDelegate {

    private final ScoreboardManager controller;

    public ArenaDelegate(ScoreboardManager controller) {
        this.controller = controller;
    }

    public void tick() {
        if (controller != null) {
            controller.updateAll();
        }
    }

    public void handlePlayer(Player player) {
        if (controller != null) {
            controller.resetPlayer(player);
        }
    }

    public void stop() {
        if (controller != null) {
            controller.clearAll();
        }
    }
}
