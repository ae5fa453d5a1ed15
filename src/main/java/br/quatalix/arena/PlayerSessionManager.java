/*
 * Keeps one PlayerSession per player UUID, holding state, name and arena name, and answers state
 * queries for players. Read methods never create a session: a player without one is reported as
 * LOBBY. setState is the only writer of state; it creates the session on demand and, when an
 * ArenaGuard is set, lets it refuse transitions and logs each attempt. Sessions remain until
 * removeSession or purgeOffline drops them.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.PlayerSession;
import br.quatalix.model.PlayerState;
import br.quatalix.notify.ArenaGuard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerSessionManager {
   private final Map<UUID, PlayerSession> sessions = new HashMap<>();
   /**
    * Optional and may be null. It is set by the second constructor or later through setArenaGuard.
    */
   private ArenaGuard arenaGuard;

   public PlayerSessionManager() {
   }

   public PlayerSessionManager(ArenaGuard arenaGuard) {
      this.arenaGuard = arenaGuard;
   }

   public void setArenaGuard(ArenaGuard arenaGuard) {
      this.arenaGuard = arenaGuard;
   }

   /**
    * Creates and stores a session on first access, after which hasSession reports true for that
    * player.
    */
   public PlayerSession getSession(UUID playerId) {
      PlayerSession session = this.sessions.get(playerId);
      if (session == null) {
         session = new PlayerSession(playerId);
         this.sessions.put(playerId, session);
      }
      return session;
   }

   public PlayerState getState(Player player) {
      if (player == null) {
         return PlayerState.LOBBY;
      }
      return this.getStateOf(player.getUniqueId());
   }

   /**
    * A missing session reads as LOBBY without creating one.
    */
   public PlayerState getStateOf(UUID playerId) {
      PlayerSession session = this.sessions.get(playerId);
      return session == null ? PlayerState.LOBBY : session.getState();
   }

   public boolean hasSession(UUID playerId) {
      return playerId != null && this.sessions.containsKey(playerId);
   }

   /**
    * Without a guard, every transition is allowed. A rejected transition is still logged but
    * changes nothing and returns false.
    */
   public boolean setState(Player player, PlayerState newState, Arena arena) {
      if (player == null) {
         return false;
      }
      // The session is fetched before the guard check, so even a refused transition leaves a
      // stored session for the player.
      PlayerSession session = this.getSession(player.getUniqueId());
      PlayerState oldState = session.getState();

      if (this.arenaGuard != null && !this.arenaGuard.canTransition(oldState, newState)) {
         this.arenaGuard.logStateChange(player, oldState, newState, arena);
         return false;
      }

      session.setPlayerName(player.getName());
      session.setState(newState);
      // A null arena clears the stored arena name.
      session.setArenaNome(arena == null ? null : arena.getNome());

      if (this.arenaGuard != null) {
         this.arenaGuard.logStateChange(player, oldState, newState, arena);
      }
      return true;
   }

   /**
    * The result is ignored, so the guard can refuse this reset and leave the old state in place.
    */
   public void resetToLobby(Player player) {
      this.setState(player, PlayerState.LOBBY, null);
   }

   public void removeSession(UUID playerId) {
      if (playerId != null) {
         this.sessions.remove(playerId);
      }
   }

   /**
    * Confere se o jogador possui sessao e esta em um dos estados conhecidos
    * (lobby, lobby da arena, em jogo, renascendo ou espectador).
    */
   public boolean isActive(Player player) {
      if (player == null) {
         return false;
      }
      // Without a session this returns false, even though getState would report LOBBY.
      if (!this.hasSession(player.getUniqueId())) {
         return false;
      }
      PlayerState state = this.getState(player);
      return state == PlayerState.LOBBY
            || state == PlayerState.ARENA_LOBBY
            || state == PlayerState.IN_GAME
            || state == PlayerState.RESPAWNING
            || state == PlayerState.SPECTATOR;
   }

   public boolean isInArena(Player player) {
      if (player == null) {
         return false;
      }
      // No session is needed: a missing one reads as LOBBY, which is not among these states.
      return this.isInAnyState(player.getUniqueId(),
            PlayerState.ARENA_LOBBY,
            PlayerState.IN_GAME,
            PlayerState.RESPAWNING,
            PlayerState.SPECTATOR);
   }

   public boolean isInGame(Player player) {
      return player != null && this.getState(player) == PlayerState.IN_GAME;
   }

   public boolean isRespawning(Player player) {
      return player != null && this.getState(player) == PlayerState.RESPAWNING;
   }

   public boolean isSpectating(Player player) {
      return player != null && this.getState(player) == PlayerState.SPECTATOR;
   }

   public boolean isInState(UUID playerId, PlayerState state) {
      return playerId != null && state != null && this.getStateOf(playerId) == state;
   }

   /**
    * A null or empty states array gives false. States are compared with ==, since they are enum
    * constants.
    */
   public boolean isInAnyState(UUID playerId, PlayerState... states) {
      if (playerId == null || states == null || states.length == 0) {
         return false;
      }
      PlayerState current = this.getStateOf(playerId);
      for (PlayerState state : states) {
         if (current == state) {
            return true;
         }
      }
      return false;
   }

   public void purgeOffline() {
      // Loops over a copy of the keys, because removing from the map while iterating its own key
      // set would throw ConcurrentModificationException. Sessions whose player Bukkit cannot find,
      // or who is not online, are removed.
      for (UUID playerId : new ArrayList<>(this.sessions.keySet())) {
         Player onlinePlayer = Bukkit.getPlayer(playerId);
         if (onlinePlayer == null || !onlinePlayer.isOnline()) {
            this.sessions.remove(playerId);
         }
      }
   }
}
