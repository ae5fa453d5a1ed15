/*
 * Game modes, each pairing a team size with a default maximum number of teams. getCapacidadePadrao
 * multiplies the two, giving SOLO 8, DUPLA 16, TRIO 12 and SQUAD 16.
 */
package br.quatalix.model;

public enum ModoArena {
    SOLO(1, 8),
    DUPLA(2, 8),
    TRIO(3, 4),
    SQUAD(4, 4);

    private final int tamanhoTime;
    private final int maximoTimes;

    ModoArena(int tamanhoTime, int maximoTimes) {
        this.tamanhoTime = tamanhoTime;
        this.maximoTimes = maximoTimes;
    }

    public int getTamanhoTime() {
        return tamanhoTime;
    }

    public int getMaximoTimes() {
        return maximoTimes;
    }

    public int getCapacidadePadrao() {
        return tamanhoTime * maximoTimes;
    }

    /**
     * SQUAD is shown as QUARTETO; every other mode is shown under its own constant name.
     */
    public String nomeExibicao() {
        switch (this) {
            case SOLO:
                return "SOLO";
            case DUPLA:
                return "DUPLA";
            case TRIO:
                return "TRIO";
            case SQUAD:
                return "QUARTETO";
            default:
                return name();
        }
    }

    /**
     * Trims and upper-cases the input, checks aliases first (DUO, DUPLAS, TRIOS, QUARTETO,
     * QUARTETOS, QUAD, SQUADS), then falls back to the constant names. So " quad " gives SQUAD and
     * "solo" gives SOLO; null or unknown input gives null.
     */
    public static ModoArena fromNome(String nome) {
        if (nome == null) {
            return null;
        }
        String normal = nome.trim().toUpperCase();
        if ("DUO".equals(normal) || "DUPLAS".equals(normal) || "DUPLA".equals(normal)) {
            return DUPLA;
        }
        if ("TRIOS".equals(normal) || "TRIO".equals(normal)) {
            return TRIO;
        }
        if ("QUARTETO".equals(normal) || "QUARTETOS".equals(normal) || "QUAD".equals(normal) || "SQUAD".equals(normal) || "SQUADS".equals(normal)) {
            return SQUAD;
        }
        for (ModoArena modo : values()) {
            if (modo.name().equalsIgnoreCase(normal)) {
                return modo;
            }
        }
        return null;
    }

    /**
     * Same lookup, so a display name such as QUARTETO maps back to SQUAD.
     */
    public static ModoArena fromNomeExibicao(String nome) {
        return fromNome(nome);
    }
}
