package br.quatalix.integration;

import org.bukkit.entity.Player;

/**
 * Names, prefixes and permissions from a tag plug-in. A null or blank text means "no value", so
 * the caller takes its own fallback.
 */
public interface TagProvider {

    String nomeVisivel(Player player);

    String prefixoCargo(Player player);

    String prefixoTab(Player player);

    String prefixoEscolhido(Player player);

    String prefixoNametag(Player player);

    boolean temPermissao(Player player, String permission);
}
