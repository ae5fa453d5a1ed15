/*
 * Holds one player's report about another player: both players' ids and names, the reason text,
 * the arena name and a creation timestamp, all fixed at construction. Only the resolved flag can
 * change afterwards, through setResolved.
 */
package br.quatalix.model;

import java.util.UUID;

/**
 * A player's report on another player, kept in memory only. It starts unresolved.
 */
public class PlayerReport {
    private final UUID reporterId;
    private final String reporterName;
    private final UUID targetId;
    private final String targetName;
    private final String reason;
    private final String arenaName;
    /**
     * Whatever clock value the caller passes in; the class neither sets nor checks it.
     */
    private final long createdAt;
    private boolean resolved;

    public PlayerReport(UUID reporterId, String reporterName, UUID targetId, String targetName,
                        String reason, String arenaName, long createdAt) {
        this.reporterId = reporterId;
        this.reporterName = reporterName;
        this.targetId = targetId;
        this.targetName = targetName;
        this.reason = reason;
        this.arenaName = arenaName;
        this.createdAt = createdAt;
    }

    public String getReporterName() {
        return reporterName;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getReason() {
        return reason;
    }

    public String getArenaName() {
        return arenaName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isResolved() {
        return resolved;
    }

    /**
     * Either direction is allowed, so a resolved report can be marked unresolved again.
     */
    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }
}
