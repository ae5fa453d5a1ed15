/*
 * Immutable pairing of a TipoTrap with a slot number and a cost, all fixed by the constructor.
 */
package br.quatalix.model;

public class TrapDef {

    private final TipoTrap tipo;
    private final int slot;
    private final int custo;

    public TrapDef(TipoTrap tipo, int slot, int custo) {
        this.tipo = tipo;
        this.slot = slot;
        this.custo = custo;
    }

    public TipoTrap getTipo() { return tipo; }
    public int getSlot() { return slot; }
    public int getCusto() { return custo; }
}
