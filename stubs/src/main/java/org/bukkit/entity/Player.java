// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    String getName();

    UUID getUniqueId();

    String getPlayerListName();

    void setPlayerListName(String name);

    boolean performCommand(String command);

    boolean isSneaking();

    boolean isSprinting();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void updateInventory();

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    int getFoodLevel();

    void setFoodLevel(int value);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void hidePlayer(Player player);

    void showPlayer(Player player);

    boolean canSee(Player player);

    boolean isFlying();

    void setFlying(boolean value);

    float getWalkSpeed();

    void setWalkSpeed(float value) throws IllegalArgumentException;

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard) throws IllegalArgumentException, IllegalStateException;

    Spigot spigot();

    // The server's player overrides both; this base class does nothing by itself.
    class Spigot {
        public void respawn() {
            throw new UnsupportedOperationException("stand-in: respawn is done by the server's player");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("stand-in: chat components go through the server's player");
        }
    }
}
