// Stand-in for the Bukkit API (not the real one): only the members the plug-in uses.
package org.bukkit.event.player;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private boolean cancelled;
    private final String message;
    private final String format = "<%s> %s"; // name, then message
    private final Set<Player> recipients;

    /**
     * The async flag is ignored here; Bukkit passes it to Event, so isAsynchronous() reports it.
     */
    public AsyncPlayerChatEvent(boolean async, Player player, String message, Set<Player> players) {
        super(player);
        this.message = message;
        recipients = players;
    }

    public String getMessage() {
        return message;
    }

    public String getFormat() {
        return format;
    }

    public Set<Player> getRecipients() {
        return recipients;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
