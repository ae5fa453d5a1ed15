/*
 * Generator kinds; TimeArena counts OURO separately and folds the other three into FERRO.
 */
package br.quatalix.model;

public enum TipoGerador {
    FERRO,
    OURO,
    DIAMANTE,
    ESMERALDA
}
