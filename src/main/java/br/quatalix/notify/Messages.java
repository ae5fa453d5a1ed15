/*
 * Holds the chat prefix, the title and the colour-code strings in '&' notation, and builds
 * prefixed messages with those codes turned into colours; a null message becomes just the prefix.
 */
package br.quatalix.notify;

import br.quatalix.util.ChatUtil;

public final class Messages {

    public static final String PREFIX = "&8[&6BEDWARS&8] ";
    public static final String TITLE = "&6&lBEDWARS";
    public static final String YELLOW = "&e";
    public static final String GREEN = "&a";
    public static final String RED = "&c";
    public static final String GRAY = "&7";

    private Messages() {
    }

    public static String prefixed(String message) {
        return ChatUtil.colorize(PREFIX + (message == null ? "" : message));
    }
}
