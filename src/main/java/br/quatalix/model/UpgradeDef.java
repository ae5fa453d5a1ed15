/*
 * Immutable definition of one UpgradeTipo with its name, slot, maximum level and per-level cost
 * list, which the constructor copies; null becomes empty.
 */
package br.quatalix.model;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDef {

    private final UpgradeTipo tipo;
    private final String nome;
    private final int slot;
    private final int maxNivel;
    private final List<Integer> custos;

    public UpgradeDef(UpgradeTipo tipo, String nome, int slot, int maxNivel, List<Integer> custos) {
        this.tipo = tipo;
        this.nome = nome;
        this.slot = slot;
        this.maxNivel = maxNivel;
        this.custos = custos == null ? new ArrayList<Integer>() : new ArrayList<Integer>(custos);
    }

    public UpgradeTipo getTipo() { return tipo; }
    public String getNome() { return nome; }
    public int getSlot() { return slot; }
    public int getMaxNivel() { return maxNivel; }

    /**
     * Level 0 or below costs 0, and level n reads custos[n-1], capped at the last entry: with
     * costs [2,4,8], level 5 costs 8. An empty list always yields 0.
     */
    public int custoNivel(int nivelAtual) {
        if (nivelAtual <= 0) {
            return 0;
        }
        int idx = Math.min(custos.size() - 1, nivelAtual - 1);
        return custos.isEmpty() ? 0 : custos.get(idx).intValue();
    }
}
