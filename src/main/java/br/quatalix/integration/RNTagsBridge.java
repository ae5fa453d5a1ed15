package br.quatalix.integration;

import br.quatalix.core.PluginConfigManager;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reaches the RNTags plug-in, when the server has it, by reflection on its main class: each call
 * asks RNTags for the public method of the same name and parameters. With RNTags absent or
 * disabled, or on any failure, texts are null, numbers 0 and checks false, so every caller takes
 * its own fallback. No RNTags class is referenced.
 */
public class RNTagsBridge {

    private static final String PLUGIN_NAME = "RNTags";

    /**
     * Nothing is read from the configuration: RNTags is used whenever it is installed and enabled.
     */
    public RNTagsBridge(PluginConfigManager config) {
    }

    public boolean ativo() {
        return plugin() != null;
    }

    public String tituloExibido(Player player) {
        return texto("tituloExibido", player);
    }

    public String cargo(Player player) {
        return texto("cargo", player);
    }

    public String nomeVisivel(Player player) {
        return texto("nomeVisivel", player);
    }

    /**
     * The player's RNTags power level, 0 when RNTags gives none.
     */
    public int poder(Player player) {
        Object result = invocar("poder", new Class<?>[]{Player.class}, player);
        return result instanceof Number ? ((Number) result).intValue() : 0;
    }

    public boolean temPermissao(Player player, String permission) {
        Object result = invocar("temPermissao", new Class<?>[]{Player.class, String.class}, player, permission);
        return result instanceof Boolean && ((Boolean) result).booleanValue();
    }

    String texto(String metodo, Player player) {
        Object result = invocar(metodo, new Class<?>[]{Player.class}, player);
        return result instanceof String ? (String) result : null;
    }

    private Plugin plugin() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        return plugin != null && plugin.isEnabled() ? plugin : null;
    }

    private Object invocar(String metodo, Class<?>[] tipos, Object... args) {
        Plugin plugin = plugin();
        if (plugin == null || args[0] == null) {
            return null;
        }
        try {
            Method method = plugin.getClass().getMethod(metodo, tipos);
            return method.invoke(plugin, args);
        } catch (Exception ignored) {
            return null;
        }
    }
}
