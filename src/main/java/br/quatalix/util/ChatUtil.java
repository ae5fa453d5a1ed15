/*
 * Wraps Bukkit's ChatColor for '&' colour codes. Every method treats null as an empty string, and
 * color, stripColor and stripColors only forward to colorize or strip.
 */
package br.quatalix.util;

import org.bukkit.ChatColor;

public final class ChatUtil {

    private ChatUtil() {
    }

    public static String colorize(String input) {
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    public static String strip(String input) {
        // Colorizing before stripping removes '&' codes as well as section-sign codes, so "&aHi"
        // becomes "Hi".
        return ChatColor.stripColor(colorize(input));
    }

    public static String color(String input) {
        return colorize(input);
    }

    public static String stripColor(String input) {
        return strip(input);
    }

    public static String stripColors(String input) {
        return strip(input);
    }

    /**
     * For comparing menu titles: colours, surrounding spaces and case are ignored.
     */
    public static String normalize(String input) {
        return strip(input).trim().toLowerCase(java.util.Locale.ROOT);
    }
}
