/*
 * Fixed set of team colours, each with a display name, a chat colour, an armour colour and a short
 * value from getDataLa. Declaration order matters: Arena.coresAtivas takes the first N colours,
 * and SessaoEdicao.avancarTime cycles through them in this order.
 */
package br.quatalix.model;

import java.util.Locale;

import org.bukkit.ChatColor;
import org.bukkit.Color;

public enum CorTime {
    AZUL("Azul", ChatColor.BLUE, Color.fromRGB(85, 85, 255), (short) 11),
    VERMELHO("Vermelho", ChatColor.RED, Color.fromRGB(255, 85, 85), (short) 14),
    VERDE("Verde", ChatColor.GREEN, Color.fromRGB(85, 255, 85), (short) 13),
    AMARELO("Amarelo", ChatColor.YELLOW, Color.fromRGB(255, 255, 85), (short) 4),
    AQUA("Aqua", ChatColor.AQUA, Color.fromRGB(85, 255, 255), (short) 9),
    BRANCO("Branco", ChatColor.WHITE, Color.fromRGB(255, 255, 255), (short) 0),
    ROSA("Rosa", ChatColor.LIGHT_PURPLE, Color.fromRGB(255, 85, 255), (short) 6),
    CINZA("Cinza", ChatColor.GRAY, Color.fromRGB(128, 128, 128), (short) 7);

    private final String nome;
    private final ChatColor chatColor;
    private final Color corArmadura;
    private final short dataLa;

    CorTime(String nome, ChatColor chatColor, Color corArmadura, short dataLa) {
        this.nome = nome;
        this.chatColor = chatColor;
        this.corArmadura = corArmadura;
        this.dataLa = dataLa;
    }

    public String getNome() {
        return nome;
    }

    public ChatColor getChatColor() {
        return chatColor;
    }

    public Color getCorArmadura() {
        return corArmadura;
    }

    public short getDataLa() {
        return dataLa;
    }

    /**
     * Uses Locale.ROOT so the upper-cased name does not depend on the server's default locale.
     */
    public String colorido() {
        return chatColor + nome.toUpperCase(Locale.ROOT);
    }

    /**
     * Matches the constant name or the display name, ignoring case, so "vermelho" and "VERMELHO"
     * both return VERMELHO; null or no match returns null.
     */
    public static CorTime fromNome(String nomeBusca) {
        if (nomeBusca == null) {
            return null;
        }
        for (CorTime cor : values()) {
            if (cor.name().equalsIgnoreCase(nomeBusca) || cor.nome.equalsIgnoreCase(nomeBusca)) {
                return cor;
            }
        }
        return null;
    }
}
