/*
 * Forwards hologram lifecycle calls to a generator hologram manager and a ranking hologram. Either
 * one may be null, and calls to a null one are skipped. reloadAll and removeAll act on both,
 * generator holograms first, while refresh and tick each reach only one.
 */
package br.quatalix.arena;

public class DualHandler {

    private final GeneratorHologramManager generatorHologramManager;
    private final RankingHologram rankingHologram;

    public DualHandler(GeneratorHologramManager generatorHologramManager, RankingHologram rankingHologram) {
        this.generatorHologramManager = generatorHologramManager;
        this.rankingHologram = rankingHologram;
    }

    public void refreshGeneratorHolograms() {
        if (generatorHologramManager != null) {
            generatorHologramManager.refresh();
        }
    }

    public void tickRankingHolograms() {
        if (rankingHologram != null) {
            rankingHologram.tick();
        }
    }

    public void reloadAll() {
        if (generatorHologramManager != null) {
            generatorHologramManager.reload();
        }
        if (rankingHologram != null) {
            rankingHologram.reload();
        }
    }

    /**
     * On the ranking side, removal is done by clearAll.
     */
    public void removeAll() {
        if (generatorHologramManager != null) {
            generatorHologramManager.removeAll();
        }
        if (rankingHologram != null) {
            rankingHologram.clearAll();
        }
    }
}
