package br.quatalix.arena;

/**
 * Either handler may be null. Every method checks each one on its own, so a missing handler never
 * stops the other from being called.
 */
public class DualHandler {

    private final GeneratorHologramManager first;
    private final RankingHologram second;

    public DualHandler(GeneratorHologramManager first, RankingHologram second) {
        this.first = first;
        this.second = second;
    }

    public void tickFirst() {
        if (first != null) {
            first.refresh();
        }
    }

    public void tickSecond() {
        if (second != null) {
            second.tick();
        }
    }

    public void tickBoth() {
        if (first != null) {
            first.reload();
        }
        if (second != null) {
            second.reload();
        }
    }

    public void refreshAll() {
        if (first != null) {
            first.removeAll();
        }
        if (second != null) {
            second.clearAll();
        }
    }
}
