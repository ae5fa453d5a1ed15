/*
 * Sends titles and action-bar text through server internals reached by reflection, with class
 * names built from the server's version package. Each call looks up its classes and methods again
 * and sends packets through the player's handle and connection. On any exception it falls back to
 * plain chat, so the text still reaches the player. Text is colorized and wrapped as a JSON text
 * component before the serializer turns it into a chat component.
 */
package br.quatalix.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class NmsPackets {

    // NMS version segment of the CraftBukkit package, e.g. "v1_8_R3".
    private static final String nmsVersion = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];

    private NmsPackets() {
    }

    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        if (player == null) {
            return;
        }

        try {
            Class<?> packetTitleClass = nmsClass("PacketPlayOutTitle");
            Class<?> chatClass = nmsClass("IChatBaseComponent");
            Class<?> chatSerializerClass = Class.forName("net.minecraft.server." + nmsVersion + ".IChatBaseComponent$ChatSerializer");
            Class<?> enumTitleActionClass = Class.forName("net.minecraft.server." + nmsVersion + ".PacketPlayOutTitle$EnumTitleAction");

            // The timing packet goes out first so fade-in, stay and fade-out apply to the text
            // that follows. It is sent even when both texts are blank.
            Constructor<?> timesConstructor = packetTitleClass.getConstructor(int.class, int.class, int.class);
            Object timesPacket = timesConstructor.newInstance(fadeIn, stay, fadeOut);
            sendPacket(player, timesPacket);

            Constructor<?> titleConstructor = packetTitleClass.getConstructor(enumTitleActionClass, chatClass);
            // The serializer's method "a" takes a JSON string and returns the chat component the
            // packet constructors need.
            Method serializeMethod = chatSerializerClass.getMethod("a", String.class);

            // A blank title or subtitle is skipped, so either one can be sent on its own.
            if (title != null && !title.trim().isEmpty()) {
                final Object action = Enum.valueOf(enumTitleActionClass.asSubclass(Enum.class), "TITLE");
                final Object component = serializeMethod.invoke(null, toJsonText(ChatUtil.colorize(title)));
                sendPacket(player, titleConstructor.newInstance(action, component));
            }
            if (subtitle != null && !subtitle.trim().isEmpty()) {
                final Object action = Enum.valueOf(enumTitleActionClass.asSubclass(Enum.class), "SUBTITLE");
                final Object component = serializeMethod.invoke(null, toJsonText(ChatUtil.colorize(subtitle)));
                sendPacket(player, titleConstructor.newInstance(action, component));
            }
        } catch (Exception ignored) {
            // If the failure happens after some packets have already gone out, the non-blank texts
            // are still repeated as chat lines.
            if (title != null && !title.trim().isEmpty()) {
                player.sendMessage(ChatUtil.colorize(title));
            }
            if (subtitle != null && !subtitle.trim().isEmpty()) {
                player.sendMessage(ChatUtil.colorize(subtitle));
            }
        }
    }

    public static void sendActionBar(Player player, String message) {
        // A null or blank message sends nothing, not even the chat fallback.
        if (player == null || message == null || message.trim().isEmpty()) {
            return;
        }

        try {
            Class<?> chatSerializerClass = Class.forName("net.minecraft.server." + nmsVersion + ".IChatBaseComponent$ChatSerializer");
            Method serializeMethod = chatSerializerClass.getMethod("a", String.class);
            Object component = serializeMethod.invoke(null, toJsonText(ChatUtil.colorize(message)));
            Constructor<?> packetConstructor = nmsClass("PacketPlayOutChat").getConstructor(nmsClass("IChatBaseComponent"), byte.class);
            // Chat position 2 is the action bar.
            Object packet = packetConstructor.newInstance(component, (byte) 2);
            sendPacket(player, packet);
        } catch (Exception ignored) {
            // The fallback sends the same colorized text as an ordinary chat line.
            player.sendMessage(ChatUtil.colorize(message));
        }
    }

    /**
     * Sends the text as a coloured chat line.
     */
    public static void sendMessage(Player player, String message) {
        if (player == null || message == null) {
            return;
        }
        player.sendMessage(ChatUtil.colorize(message));
    }

    private static void sendPacket(Player player, Object packet) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // getHandle gives the server-side player. Its public playerConnection field holds the
        // connection whose sendPacket takes the base Packet class. Every step is looked up by
        // reflection on each call.
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        Object connection = handle.getClass().getField("playerConnection").get(handle);
        connection.getClass().getMethod("sendPacket", nmsClass("Packet")).invoke(connection, packet);
    }

    private static Class<?> nmsClass(String name) throws ClassNotFoundException {
        return Class.forName("net.minecraft.server." + nmsVersion + "." + name);
    }

    private static String toJsonText(String text) {
        // "Hi" becomes {"text":"Hi"}, and colour codes stay in the text as section-sign
        // characters.
        return "{\"text\":\"" + escapeJson(text) + "\"}";
    }

    private static String escapeJson(String text) {
        // Only backslash, quote and line feed are escaped. Backslash comes first so the escapes
        // added afterwards are not doubled.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
