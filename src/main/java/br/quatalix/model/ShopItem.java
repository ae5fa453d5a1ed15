/*
 * Immutable record of one shop entry: the constructor copies the lore list and normalizes
 * especial, and the getters return each field, with lore behind a read-only view.
 */
package br.quatalix.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;

public class ShopItem {

    private final String id;
    private final String categoria;
    private final int slot;
    private final Material material;
    private final int quantidade;
    private final short data;
    private final String nome;
    private final List<String> lore;
    private final Material moeda;
    private final int custo;
    private final String especial;

    public ShopItem(String id, String categoria, int slot, Material material, int quantidade,
        short data, String nome, List<String> lore, Material moeda, int custo, String especial) {
        this.id = id;
        this.categoria = categoria;
        this.slot = slot;
        this.material = material;
        this.quantidade = quantidade;
        this.data = data;
        this.nome = nome;
        // Copying the list means later changes to the caller's list do not reach this item; null
        // becomes an empty list, so getLore never returns null.
        this.lore = lore == null ? new ArrayList<String>() : new ArrayList<String>(lore);
        this.moeda = moeda;
        this.custo = custo;
        // Null defaults to NORMAL and any other value is upper-cased, so callers can compare
        // against upper-case constants whatever case was supplied.
        this.especial = especial == null ? "NORMAL" : especial.toUpperCase();
    }

    public String getId() { return id; }
    public String getCategoria() { return categoria; }
    public int getSlot() { return slot; }
    public Material getMaterial() { return material; }
    public int getQuantidade() { return quantidade; }
    public short getData() { return data; }
    public String getNome() { return nome; }
    /**
     * A read-only view over the internal copy; modifying it throws UnsupportedOperationException.
     */
    public List<String> getLore() { return Collections.unmodifiableList(lore); }
    public Material getMoeda() { return moeda; }
    public int getCusto() { return custo; }
    public String getEspecial() { return especial; }
}
