/*
 * Trap kinds; fromId matches a constant name ignoring case and returns null for a null or unknown
 * id.
 */
package br.quatalix.model;

public enum TipoTrap {
    ALARME,
    LENTIDAO,
    FRAQUEZA,
    DIE;

    public static TipoTrap fromId(String id) {
        if (id == null) {
            return null;
        }
        for (TipoTrap t : values()) {
            if (t.name().equalsIgnoreCase(id)) {
                return t;
            }
        }
        return null;
    }
}
