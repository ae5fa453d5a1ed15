package br.quatalix.util;

import org.bukkit.ChatColor;

public final class ChatUtil {

    private ChatUtil() {
    }

    public static String colorize(String input) {
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * Colorizes first, so both '&' codes and already translated codes are removed. A null input
     * gives "".
     */
    public static String strip(String input) {
        return ChatColor.stripColor(colorize(input));
    }
}
