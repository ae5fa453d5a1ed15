package br.quatalix.arena;

/**
 * Drives the periodic updates; tick and tickLight are alternative entry points.
 */
public class GameTicker {

    private final ArenaDelegate arenaTicker;
    private final TabListManager scoreboardUpdater;
    private final VisibilityManager visibilityManager;
    private final DualHandler actionBarUpdater;

    private int tickCounter;
    private int slowTickCounter;

    public GameTicker(
            ArenaDelegate arenaTicker,
            TabListManager scoreboardUpdater,
            VisibilityManager visibilityManager,
            DualHandler actionBarUpdater) {
        this.arenaTicker = arenaTicker;
        this.scoreboardUpdater = scoreboardUpdater;
        this.visibilityManager = visibilityManager;
        this.actionBarUpdater = actionBarUpdater;
    }

    public void tick() {
        tickCounter++;

        // Visibility runs on every 4th call.
        if (visibilityManager != null && tickCounter % 4 == 0) {
            visibilityManager.updateVisibility();
        }

        if (arenaTicker != null) {
            arenaTicker.updateAll();
        }

        if (scoreboardUpdater != null) {
            scoreboardUpdater.updateTabs();
        }

        slowTickCounter++;

        // The action bar uses its own counter and also fires every 4th call, independently of
        // tickCounter.
        if (actionBarUpdater != null && slowTickCounter >= 4) {
            slowTickCounter = 0;
            actionBarUpdater.refreshGeneratorHolograms();
        }

        // The counter wraps at 2,000,000, which is divisible by 4, so the every-4th cadence
        // continues across the wrap.
        if (tickCounter >= 2000000) {
            tickCounter = 0;
        }
    }

    /**
     * Runs visibility on every call and never updates the action bar.
     */
    public void tickLight() {
        if (visibilityManager != null) {
            visibilityManager.updateVisibility();
        }

        if (arenaTicker != null) {
            arenaTicker.updateAll();
        }

        if (scoreboardUpdater != null) {
            scoreboardUpdater.updateTabs();
        }
    }

    /**
     * Tabs are cleared first, then arenas stop, and visibility is reset last.
     */
    public void shutdown() {
        if (scoreboardUpdater != null) {
            scoreboardUpdater.clearAll();
        }

        if (arenaTicker != null) {
            arenaTicker.clearAll();
        }

        if (visibilityManager != null) {
            visibilityManager.reset();
        }
    }
}
