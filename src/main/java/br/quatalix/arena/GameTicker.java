/*
 * Fans one periodic call out to visibility, arena delegate and tab list updates, skipping any
 * collaborator that is null. tick limits visibility and generator holograms to every fourth call
 * using two separate counters. tickLight runs everything except holograms on each call, and
 * shutdown clears tabs, arena displays and visibility.
 */
package br.quatalix.arena;

public class GameTicker {

    private final ArenaDelegate arenaDelegate;
    private final TabListManager tabListManager;
    private final VisibilityManager visibilityManager;
    private final DualHandler dualHandler;

    /**
     * Counts calls to tick for the every-fourth visibility update and is wrapped back to zero at
     * 2,000,000.
     */
    private int tickCounter;
    private int slowTickCounter;

    public GameTicker(
            ArenaDelegate arenaDelegate,
            TabListManager tabListManager,
            VisibilityManager visibilityManager,
            DualHandler dualHandler) {
        this.arenaDelegate = arenaDelegate;
        this.tabListManager = tabListManager;
        this.visibilityManager = visibilityManager;
        this.dualHandler = dualHandler;
    }

    public void tick() {
        tickCounter++;

        // Visibility is recomputed when tickCounter is 4, 8, 12 and so on; calls 1 to 3 skip it.
        if (visibilityManager != null && tickCounter % 4 == 0) {
            visibilityManager.updateVisibility();
        }

        if (arenaDelegate != null) {
            arenaDelegate.updateAll();
        }

        if (tabListManager != null) {
            tabListManager.updateTabs();
        }

        slowTickCounter++;

        // The generator holograms use their own counter and also refresh every 4th call,
        // independently of tickCounter.
        if (dualHandler != null && slowTickCounter >= 4) {
            slowTickCounter = 0;
            dualHandler.refreshGeneratorHolograms();
        }

        // 2,000,000 is a multiple of 4, so resetting here keeps the every-fourth visibility rhythm
        // and keeps the counter far from int overflow.
        if (tickCounter >= 2000000) {
            tickCounter = 0;
        }
    }

    /**
     * Runs visibility on every call and never refreshes the generator holograms.
     */
    public void tickLight() {
        if (visibilityManager != null) {
            visibilityManager.updateVisibility();
        }

        if (arenaDelegate != null) {
            arenaDelegate.updateAll();
        }

        if (tabListManager != null) {
            tabListManager.updateTabs();
        }
    }

    /**
     * Tabs are cleared first, then scoreboards, and visibility is reset last.
     */
    public void shutdown() {
        if (tabListManager != null) {
            tabListManager.clearAll();
        }

        if (arenaDelegate != null) {
            arenaDelegate.clearAll();
        }

        if (visibilityManager != null) {
            visibilityManager.reset();
        }
    }
}
