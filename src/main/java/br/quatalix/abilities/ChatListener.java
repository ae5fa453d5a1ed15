package br.quatalix.abilities;

import br.quatalix.arena.PartyManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Encaminha eventos asíncronos de chat para o PartyManager. */
public class ChatListener implements Listener {

    private final PartyManager partyManager;

    public ChatListener(PartyManager partyManager) {
        this.partyManager = partyManager;
    }

    /** Delegação direta para o PartyManager tratar o chat. */
    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent e) {
        // This event may fire off the main server thread, so onChat runs in that context.
        partyManager.onChat(e);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        partyManager.handleQuit(e.getPlayer());
    }
}
