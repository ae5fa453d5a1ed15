// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit;

public enum ChatColor {
    BLACK('0', false), DARK_BLUE('1', false), DARK_GREEN('2', false), DARK_AQUA('3', false),
    DARK_RED('4', false), DARK_PURPLE('5', false), GOLD('6', false), GRAY('7', false),
    DARK_GRAY('8', false), BLUE('9', false), GREEN('a', false), AQUA('b', false), RED('c', false),
    LIGHT_PURPLE('d', false), YELLOW('e', false), WHITE('f', false), MAGIC('k', true), BOLD('l', true),
    STRIKETHROUGH('m', true), UNDERLINE('n', true), ITALIC('o', true), RESET('r', false);

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;
    private final boolean format;

    ChatColor(char code, boolean format) {
        this.code = code;
        this.format = format;
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    // The constant whose code letter is c (either case), or null.
    private static ChatColor ofCode(char c) {
        char lower = Character.toLowerCase(c);
        for (ChatColor color : values()) {
            if (color.code == lower) {
                return color;
            }
        }
        return null;
    }

    // Removes every section-sign code, leaving the plain text.
    public static String stripColor(final String input) {
        if (input == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            if (c == COLOR_CHAR && i + 1 < input.length() && ofCode(input.charAt(i + 1)) != null) {
                i += 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    // Turns "<alt><code>" pairs (e.g. "&a") into section-sign codes; other text is kept as it is.
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        StringBuilder out = new StringBuilder(textToTranslate);
        for (int i = 0; i + 1 < out.length(); i++) {
            ChatColor color = out.charAt(i) == altColorChar ? ofCode(out.charAt(i + 1)) : null;
            if (color != null) {
                out.setCharAt(i, COLOR_CHAR);
                out.setCharAt(i + 1, color.code);
            }
        }
        return out.toString();
    }

    // The codes still in effect at the end of the text: the last colour (or reset) and the
    // formats that follow it.
    public static String getLastColors(String input) {
        StringBuilder active = new StringBuilder();
        for (int i = 0; i + 1 < input.length(); i++) {
            ChatColor color = input.charAt(i) == COLOR_CHAR ? ofCode(input.charAt(i + 1)) : null;
            if (color == null) {
                continue;
            }
            if (!color.format) {
                active.setLength(0);
            }
            active.append(color);
        }
        return active.toString();
    }
}
