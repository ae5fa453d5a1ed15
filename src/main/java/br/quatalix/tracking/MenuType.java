package br.quatalix.tracking;

/**
 * Names the menus an NPC can open, each with a display label, and maps loose text to a constant
 * through parse.
 */
public enum MenuType {
    LOBBY_PRINCIPAL("Portal BedWars"),
    ARENAS("Menu Arenas"),
    SOLO("SOLO"),
    DUPLA("DUPLA"),
    TRIO("TRIO"),
    QUARTETO("QUARTETO"),
    LOJA("Loja do BEDWARS"),
    UPGRADES("Upgrades do Time"),
    SAIR("Sair da Partida");

    private final String label;

    MenuType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    /**
     * Trims the text, upper-cases it and turns spaces and hyphens into underscores. It then maps
     * known aliases onto constant names and matches a name ignoring case; null or unknown input
     * gives null. Example: " loja do time " becomes LOJA_DO_TIME, is mapped to LOJA and returns
     * LOJA, while "squad" returns QUARTETO.
     */
    public static MenuType parse(String value) {
        if (value == null) {
            return null;
        } else {
            String normalized = value.trim().toUpperCase().replace(" ", "_").replace("-", "_");
            // Each test compares the whole normalised string, so "lobby principal" skips the
            // LOBBYPRINCIPAL alias here and still matches LOBBY_PRINCIPAL by name below.
            if (!"LOBBY".equals(normalized) && !"PRINCIPAL".equals(normalized) && !"LOBBYPRINCIPAL".equals(normalized)) {
                if (!"MENU_ARENAS".equals(normalized) && !"ARENA".equals(normalized)) {
                    if ("SOLOS".equals(normalized)) {
                        normalized = "SOLO";
                    } else if (!"DUPLAS".equals(normalized) && !"DUPLA2V2".equals(normalized)) {
                        if (!"TRIOS".equals(normalized) && !"TRIO3V3".equals(normalized)) {
                            if (!"QUARTETOS".equals(normalized) && !"SQUAD".equals(normalized) && !"SQUADS".equals(normalized) && !"QUARTETO4V4".equals(normalized)) {
                                if (!"SHOP".equals(normalized) && !"LOJA_DO_BEDWARS".equals(normalized) && !"LOJA_DO_TIME".equals(normalized)) {
                                    if (!"UPGRADE".equals(normalized) && !"UPGRADES_DO_TIME".equals(normalized)) {
                                        if ("SAIR_DA_PARTIDA".equals(normalized)) {
                                            normalized = "SAIR";
                                        }
                                    } else {
                                        normalized = "UPGRADES";
                                    }
                                } else {
                                    normalized = "LOJA";
                                }
                            } else {
                                normalized = "QUARTETO";
                            }
                        } else {
                            normalized = "TRIO";
                        }
                    } else {
                        normalized = "DUPLA";
                    }
                } else {
                    normalized = "ARENAS";
                }
            } else {
                normalized = "LOBBY_PRINCIPAL";
            }

            // Matching uses name(), not getLabel(), so a label such as "Portal BedWars" becomes
            // PORTAL_BEDWARS and returns null. Input that already equals a constant name, such as
            // "upgrades", passes the alias chain unchanged and matches here.
            for (MenuType type : values()) {
                if (type.name().equalsIgnoreCase(normalized)) {
                    return type;
                }
            }

            return null;
        }
    }
}
