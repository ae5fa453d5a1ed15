/*
 * Upgrade kinds; fromId finds a constant by name ignoring case, returning null for a null or
 * unmatched id.
 */
package br.quatalix.model;

public enum UpgradeTipo {
    PROTECAO,
    AFIADA,
    FORJA,
    MANIACO,
    REGENERACAO;

    public static UpgradeTipo fromId(String id) {
        if (id == null) {
            return null;
        }
        for (UpgradeTipo t : values()) {
            if (t.name().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }
}
