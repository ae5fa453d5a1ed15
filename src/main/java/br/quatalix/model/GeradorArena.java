/*
 * One resource generator of an arena: a fixed type, location and owning colour plus a mutable
 * counter. Arena.configurada counts generators by type, and resetarPartidaCompleta zeroes each
 * counter through resetar.
 */
package br.quatalix.model;

import org.bukkit.Location;

public class GeradorArena {

    private final TipoGerador tipo;
    private final Location local;
    private final CorTime dono;
    /**
     * Starts at 0; its meaning is set by whoever calls setContador.
     */
    private int contador;

    public GeradorArena(TipoGerador tipo, Location local, CorTime dono) {
        this.tipo = tipo;
        this.local = local;
        this.dono = dono;
    }

    public TipoGerador getTipo() {
        return tipo;
    }

    public Location getLocal() {
        return local;
    }

    public CorTime getDono() {
        return dono;
    }

    public int getContador() {
        return contador;
    }

    public void setContador(int contador) {
        this.contador = contador;
    }

    public void resetar() {
        this.contador = 0;
    }
}
