package br.quatalix.integration;

import br.quatalix.core.RNBWPlugin;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Gives a player a grace period in the RNAntiCheat plug-in after RNBW moves them by script
 * (launches, knockback, teleports). Each call asks RNAntiCheat, by reflection on its main class,
 * for the public method of the same name and parameters. With the anti-cheat absent or disabled,
 * or on any failure, the call does nothing.
 */
public class RNAntiCheatBridge {

    private static final String PLUGIN_NAME = "RNAntiCheat";

    /**
     * The anti-cheat is looked up on each call, so one enabled later is found too.
     */
    public RNAntiCheatBridge(RNBWPlugin plugin) {
    }

    public void aplicarGracaEstilingue(Player player) {
        invocar("aplicarGracaEstilingue", new Class<?>[]{Player.class}, player);
    }

    public void aplicarGracaGanchoRetorno(Player player) {
        invocar("aplicarGracaGanchoRetorno", new Class<?>[]{Player.class}, player);
    }

    public void aplicarGracaFireballJump(Player player) {
        invocar("aplicarGracaFireballJump", new Class<?>[]{Player.class}, player);
    }

    public void aplicarGracaCargaVento(Player player, boolean self) {
        invocar("aplicarGracaCargaVento", new Class<?>[]{Player.class, boolean.class}, player, self);
    }

    public void aplicarGracaPerolaInstavel(Player player) {
        invocar("aplicarGracaPerolaInstavel", new Class<?>[]{Player.class}, player);
    }

    public void aplicarGracaMovimento(Player player, long millis) {
        invocar("aplicarGracaMovimento", new Class<?>[]{Player.class, long.class}, player, millis);
    }

    public void aplicarGracaMinaImpacto(Player player) {
        invocar("aplicarGracaMinaImpacto", new Class<?>[]{Player.class}, player);
    }

    private void invocar(String metodo, Class<?>[] tipos, Object... args) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (plugin == null || !plugin.isEnabled() || args[0] == null) {
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(metodo, tipos);
            method.invoke(plugin, args);
        } catch (Exception ignored) {
        }
    }
}
