/*
 * Immutable shop category holding an id, a display name, a slot number and an icon material, all
 * set once in the constructor without checks.
 */
package br.quatalix.model;

import org.bukkit.Material;

public class ShopCategoria {

    private final String id;
    private final String nome;
    private final int slot;
    private final Material icone;

    public ShopCategoria(String id, String nome, int slot, Material icone) {
        this.id = id;
        this.nome = nome;
        this.slot = slot;
        this.icone = icone;
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public int getSlot() {
        return slot;
    }

    public Material getIcone() {
        return icone;
    }
}
