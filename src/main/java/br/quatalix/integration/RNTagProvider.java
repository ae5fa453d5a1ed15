package br.quatalix.integration;

import org.bukkit.entity.Player;

/**
 * The TagProvider backed by RNTags. Every value comes through the bridge, so all of them are null
 * or false while RNTags is absent.
 */
public class RNTagProvider implements TagProvider {

    private final RNTagsBridge bridge;

    public RNTagProvider(RNTagsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public String nomeVisivel(Player player) {
        return bridge.nomeVisivel(player);
    }

    @Override
    public String prefixoCargo(Player player) {
        return bridge.texto("prefixoCargo", player);
    }

    @Override
    public String prefixoTab(Player player) {
        return bridge.texto("prefixoTab", player);
    }

    @Override
    public String prefixoEscolhido(Player player) {
        return bridge.texto("prefixoEscolhido", player);
    }

    @Override
    public String prefixoNametag(Player player) {
        return bridge.texto("prefixoNametag", player);
    }

    @Override
    public boolean temPermissao(Player player, String permission) {
        return bridge.temPermissao(player, permission);
    }
}
