/*
 * Keeps player parties in memory and runs them from chat commands: invites with a one-minute
 * expiry, accepting or declining, leaving, kicking, promoting, a party-only chat mode, and moving
 * a leader's party into an arena through ArenaManager. Each member's UUID, the leader's included,
 * maps to one shared Party object in parties, so a membership change must update both that map and
 * the party's memberIds. A party comes into being when a player with none calls invite, through
 * getOrCreateParty. Invites are keyed by the invited player, so a player holds at most one pending
 * invite and a newer one replaces it.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.util.ChatUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PartyManager {
   /**
    * Invite lifetime in milliseconds, added to the current time when an invite is stored.
    * Invite.isExpired compares the clock against that deadline.
    */
   private static final long INVITE_TIMEOUT_MS = 60_000L;
   /**
    * Upper bound on memberIds size. It is checked both when inviting and when accepting, because
    * the party can fill up between the two.
    */
   private static final int MAX_MEMBERS = 16;
   private final RNBWPlugin plugin;
   private final ArenaManager arenaManager;
   /**
    * Maps each member, leader included, to the party they belong to. Several keys point at the
    * same Party instance.
    */
   private final Map<UUID, Party> parties = new HashMap<>();
   /**
    * Pending invites keyed by the invited player's UUID. put overwrites any earlier invite to the
    * same player.
    */
   private final Map<UUID, Invite> invites = new HashMap<>();
   /**
    * Players whose chat goes to party chat. It is read inside the asynchronous chat event, and it
    * is a concurrent set.
    */
   private final Set<UUID> partyChatPlayers = ConcurrentHashMap.newKeySet();

   public PartyManager(RNBWPlugin plugin, ArenaManager arenaManager) {
      this.plugin = plugin;
      this.arenaManager = arenaManager;
   }

   /**
    * Returns false only when a player argument is null. Every other outcome, refusals included,
    * returns true after messaging the inviter.
    */
   public boolean invite(Player inviter, Player target) {
      if (inviter == null || target == null) {
         return false;
      }
      if (inviter.getUniqueId().equals(target.getUniqueId())) {
         inviter.sendMessage(ChatUtil.color("&cVoce nao pode convidar a si mesmo."));
         return true;
      }
      // If the inviter has no party yet, one is created here with the inviter as sole member and
      // leader, so the leader and size checks below pass for a new party.
      Party party = this.getOrCreateParty(inviter);
      if (!party.leaderId.equals(inviter.getUniqueId())) {
         inviter.sendMessage(ChatUtil.color("&cApenas o lider pode convidar jogadores."));
         return true;
      }
      if (party.memberIds.contains(target.getUniqueId())) {
         inviter.sendMessage(ChatUtil.color("&eEsse jogador ja esta na sua party."));
         return true;
      }
      if (party.memberIds.size() >= MAX_MEMBERS) {
         inviter.sendMessage(ChatUtil.color("&cSua party atingiu o limite de membros."));
         return true;
      }
      // The deadline is fixed when the invite is sent. For example, an invite sent at time T
      // expires at T + 60,000, so accepting at T + 60,001 finds it expired.
      this.invites.put(target.getUniqueId(), new Invite(inviter.getUniqueId(), System.currentTimeMillis() + INVITE_TIMEOUT_MS));
      inviter.sendMessage(ChatUtil.color("&aConvite enviado para &f" + target.getName() + "&a."));
      target.sendMessage(ChatUtil.color("&6[Party] &f" + inviter.getName() + " &ete convidou para uma party."));
      // The clickable buttons run the accept and decline subcommands. The accept button carries
      // the inviter's name so that accept can check the invite came from that leader.
      TextComponent accept = new TextComponent(ChatUtil.color("&a[Clique aqui para entrar]"));
      accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party aceitar " + inviter.getName()));
      accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatUtil.color("&eEntrar na party de &f" + inviter.getName())).create()));
      TextComponent separator = new TextComponent(ChatUtil.color(" &7ou "));
      TextComponent decline = new TextComponent(ChatUtil.color("&c[Recusar]"));
      decline.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/party recusar"));
      decline.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ChatUtil.color("&cRecusar convite")).create()));
      target.spigot().sendMessage(accept, separator, decline);
      return true;
   }

   /**
    * inviterName may be null or blank, and then any pending invite is accepted without checking
    * who sent it.
    */
   public boolean accept(Player target, String inviterName) {
      if (target == null) {
         return false;
      }
      Invite invite = this.invites.get(target.getUniqueId());
      // Expired invites stay in the map until a later accept, decline, new invite, quit or clear
      // removes them.
      if (invite == null || invite.isExpired()) {
         this.invites.remove(target.getUniqueId());
         target.sendMessage(ChatUtil.color("&cVoce nao possui convite de party pendente."));
         return true;
      }
      Player inviter = Bukkit.getPlayer(invite.inviterId);
      if (inviter == null || !inviter.isOnline()) {
         this.invites.remove(target.getUniqueId());
         target.sendMessage(ChatUtil.color("&cO lider da party nao esta online."));
         return true;
      }
      // The name match trims the argument and ignores case. On a mismatch the invite is kept, so
      // the player can retry with the right name.
      if (inviterName != null && !inviterName.trim().isEmpty() && !inviter.getName().equalsIgnoreCase(inviterName.trim())) {
         target.sendMessage(ChatUtil.color("&cEsse convite nao pertence a esse lider."));
         return true;
      }
      // The inviter may have left their party or handed off leadership since inviting. If they
      // left, this creates a fresh party with them as leader. If they are now a plain member, the
      // leader check below refuses.
      Party party = this.getOrCreateParty(inviter);
      if (!party.leaderId.equals(inviter.getUniqueId())) {
         target.sendMessage(ChatUtil.color("&cA party nao esta mais disponivel."));
         return true;
      }
      if (party.memberIds.size() >= MAX_MEMBERS) {
         target.sendMessage(ChatUtil.color("&cEssa party atingiu o limite de membros."));
         return true;
      }
      // A player can be in only one party, so the target first leaves any current party.
      // replyIfNotInParty is false, but the old party still gets its leave broadcast.
      if (this.getParty(target.getUniqueId()) != null) {
         this.removeFromParty(target, false);
      }
      // Both the set and the map are updated, so later lookups by the new member's UUID reach this
      // party.
      party.memberIds.add(target.getUniqueId());
      this.parties.put(target.getUniqueId(), party);
      // The invite is used up only on success. A refusal above for a full party or a wrong leader
      // leaves it pending.
      this.invites.remove(target.getUniqueId());
      this.broadcast(party, "&a" + target.getName() + " entrou na party.");
      return true;
   }

   public boolean decline(Player target) {
      if (target == null) {
         return false;
      }
      // The invite is removed before the expiry check, so an expired invite is also thrown away
      // here.
      Invite invite = this.invites.remove(target.getUniqueId());
      if (invite == null || invite.isExpired()) {
         target.sendMessage(ChatUtil.color("&cVoce nao possui convite pendente."));
         return true;
      }
      Player inviter = Bukkit.getPlayer(invite.inviterId);
      if (inviter != null) {
         inviter.sendMessage(ChatUtil.color("&e" + target.getName() + " recusou o convite da party."));
      }
      target.sendMessage(ChatUtil.color("&eConvite recusado."));
      return true;
   }

   public boolean leave(Player player) {
      return this.removeFromParty(player, true);
   }

   /**
    * replyIfNotInParty only controls the "not in a party" reply. The remaining members are told
    * about the leave in either case.
    */
   private boolean removeFromParty(Player player, boolean replyIfNotInParty) {
      if (player == null) {
         return false;
      }
      Party party = this.getParty(player.getUniqueId());
      if (party == null) {
         if (replyIfNotInParty) {
            player.sendMessage(ChatUtil.color("&cVoce nao esta em nenhuma party."));
         }
         return true;
      }
      // Leadership must be read before removal, because afterwards the departing player is no
      // longer in memberIds.
      boolean wasLeader = party.leaderId.equals(player.getUniqueId());
      party.memberIds.remove(player.getUniqueId());
      this.parties.remove(player.getUniqueId());
      this.partyChatPlayers.remove(player.getUniqueId());
      // When the last member leaves, no map entry points at the Party any more, so it is simply
      // dropped without a broadcast.
      if (party.memberIds.isEmpty()) {
         return true;
      }
      if (wasLeader) {
         // The new leader is the earliest remaining member in join order, since memberIds is a
         // LinkedHashSet. For example, with members [A, B, C] and A leading, if A leaves then B
         // becomes leader.
         UUID newLeader = party.memberIds.iterator().next();
         party.leaderId = newLeader;
         this.broadcast(party, "&eO lider saiu. Novo lider: &f" + this.getPlayerName(newLeader));
      } else {
         this.broadcast(party, "&e" + player.getName() + " saiu da party.");
      }
      return true;
   }

   /**
    * Only the current leader may kick, and the leader cannot kick themself. The kick does not
    * change leadership.
    */
   public boolean kick(Player leader, Player target) {
      if (leader == null || target == null) {
         return false;
      }
      Party party = this.getParty(leader.getUniqueId());
      if (party == null || !party.leaderId.equals(leader.getUniqueId())) {
         leader.sendMessage(ChatUtil.color("&cApenas o lider pode expulsar jogadores."));
         return true;
      }
      if (target.getUniqueId().equals(leader.getUniqueId())) {
         leader.sendMessage(ChatUtil.color("&cUse /party sair para sair da propria party."));
         return true;
      }
      // remove also serves as the membership test: a false result means the target was not in this
      // party.
      if (!party.memberIds.remove(target.getUniqueId())) {
         leader.sendMessage(ChatUtil.color("&cEsse jogador nao esta na sua party."));
         return true;
      }
      this.parties.remove(target.getUniqueId());
      this.partyChatPlayers.remove(target.getUniqueId());
      // The kicked player is messaged directly, because they are already out of memberIds when the
      // broadcast goes out.
      target.sendMessage(ChatUtil.color("&cVoce foi removido da party de &f" + leader.getName() + "&c."));
      this.broadcast(party, "&e" + target.getName() + " foi removido da party.");
      return true;
   }

   public boolean promote(Player leader, Player target) {
      if (leader == null || target == null) {
         return false;
      }
      Party party = this.getParty(leader.getUniqueId());
      if (party == null || !party.leaderId.equals(leader.getUniqueId())) {
         leader.sendMessage(ChatUtil.color("&cApenas o lider pode promover outro jogador."));
         return true;
      }
      if (!party.memberIds.contains(target.getUniqueId())) {
         leader.sendMessage(ChatUtil.color("&cEsse jogador nao esta na sua party."));
         return true;
      }
      // Only leaderId changes; the old leader stays a member. A leader naming themself simply gets
      // the broadcast again.
      party.leaderId = target.getUniqueId();
      this.broadcast(party, "&a" + target.getName() + " agora e o novo lider da party.");
      return true;
   }

   /**
    * Only party members can turn party chat on. Leaving or being kicked also clears a player's
    * flag.
    */
   public boolean toggleChat(Player player) {
      if (player == null) {
         return false;
      }
      if (this.getParty(player.getUniqueId()) == null) {
         player.sendMessage(ChatUtil.color("&cVoce nao esta em nenhuma party."));
         return true;
      }
      if (this.partyChatPlayers.contains(player.getUniqueId())) {
         this.partyChatPlayers.remove(player.getUniqueId());
         player.sendMessage(ChatUtil.color("&eChat da party desativado."));
      } else {
         this.partyChatPlayers.add(player.getUniqueId());
         player.sendMessage(ChatUtil.color("&aChat da party ativado."));
      }
      return true;
   }

   /**
    * Returns true when the message is taken over as party chat, and false so that normal chat goes
    * on. It runs on the chat thread, so it only cancels the event and copies out the values the
    * task needs.
    */
   public boolean onChat(final AsyncPlayerChatEvent event) {
      final Player player = event.getPlayer();
      if (player == null || !this.partyChatPlayers.contains(player.getUniqueId())) {
         return false;
      }
      event.setCancelled(true);
      final UUID playerId = player.getUniqueId();
      final String message = event.getMessage();
      final String fallbackName = player.getName();
      // The party lookup and the sending are deferred to the server's main thread with runTask. By
      // then the sender may have left the party; in that case their party-chat flag is dropped and
      // the message is discarded.
      Bukkit.getScheduler().runTask(this.plugin, new Runnable() {
         @Override
         public void run() {
            Party party = PartyManager.this.getParty(playerId);
            if (party == null) {
               PartyManager.this.partyChatPlayers.remove(playerId);
               return;
            }
            Player sender = Bukkit.getPlayer(playerId);
            // L marks the leader and M any other member.
            String rolePrefix = party.leaderId.equals(playerId) ? "&6L" : "&eM";
            String senderName = sender == null || !sender.isOnline() ? fallbackName : PartyManager.this.displayName(sender);
            String formatted = ChatUtil.color("&8[&dParty&8] " + rolePrefix + " &f" + senderName + "&7: &f" + message);
            for (UUID memberId : new LinkedHashSet<>(party.memberIds)) {
               Player member = Bukkit.getPlayer(memberId);
               if (member != null && member.isOnline()) {
                  member.sendMessage(formatted);
               }
            }
         }
      });
      return true;
   }

   /**
    * Uses the level manager's visible name when it is non-null and not blank, and otherwise the
    * account name. A null player gives an empty string.
    */
   private String displayName(Player player) {
      if (player == null) {
         return "";
      }
      LevelManager levelManager = this.plugin.getProgressaoManager();
      if (levelManager != null) {
         String visible = levelManager.getVisibleName(player);
         if (visible != null && !visible.trim().isEmpty()) {
            return visible;
         }
      }
      return player.getName();
   }

   /**
    * With no party, the result is a one-element list holding the given player, which is null for a
    * null argument. With a party, it holds only the members Bukkit reports online, in join order.
    */
   public List<Player> getOnlineMembers(Player player) {
      Party party = this.getParty(player == null ? null : player.getUniqueId());
      if (party == null) {
         return Collections.singletonList(player);
      }
      List<Player> members = new ArrayList<>();
      for (UUID memberId : party.memberIds) {
         Player member = Bukkit.getPlayer(memberId);
         if (member != null && member.isOnline()) {
            members.add(member);
         }
      }
      return members;
   }

   public boolean isLeader(Player player) {
      Party party = this.getParty(player == null ? null : player.getUniqueId());
      return party != null && party.leaderId.equals(player.getUniqueId());
   }

   public boolean isInParty(Player player) {
      return this.getParty(player == null ? null : player.getUniqueId()) != null;
   }

   public String describeParty(Player player) {
      Party party = this.getParty(player == null ? null : player.getUniqueId());
      if (party == null) {
         return ChatUtil.color("&7Sem party");
      }
      // The member count includes offline members.
      return ChatUtil.color("&fLider: &e" + this.getPlayerName(party.leaderId) + " &7| &fMembros: &a" + party.memberIds.size());
   }

   public List<String> getPartyDetails(Player player) {
      Party party = this.getParty(player == null ? null : player.getUniqueId());
      if (party == null) {
         return Collections.singletonList(ChatUtil.color("&7Voce nao esta em uma party."));
      }
      List<String> lines = new ArrayList<>();
      lines.add(ChatUtil.color("&6Party atual:"));
      lines.add(ChatUtil.color("&7Lider: &f" + this.getPlayerName(party.leaderId)));
      lines.add(ChatUtil.color("&7Membros:"));
      for (UUID memberId : party.memberIds) {
         lines.add(ChatUtil.color((party.leaderId.equals(memberId) ? "&6[L] " : "&e- ") + this.getPlayerName(memberId)));
      }
      return lines;
   }

   /**
    * Drops the quitting player's own pending invite and party membership, without the not-in-party
    * reply. Invites this player sent to others stay stored, and accept turns them down because the
    * inviter is offline.
    */
   public void handleQuit(Player player) {
      if (player == null) {
         return;
      }
      this.invites.remove(player.getUniqueId());
      this.removeFromParty(player, false);
   }

   /**
    * Empties all three collections at once, after which no Party object is reachable.
    */
   public void clear() {
      this.parties.clear();
      this.invites.clear();
      this.partyChatPlayers.clear();
   }

   /**
    * Without a party, or when the caller is not its leader, only the caller joins. A leader sends
    * every online member, themself included, in join order. The loop stops at the first member who
    * finds the arena full, and the method returns true if at least one join succeeded.
    */
   public boolean sendToArena(Player leader, Arena arena) {
      if (leader == null || arena == null) {
         return false;
      }
      Party party = this.getParty(leader.getUniqueId());
      if (party == null || !party.leaderId.equals(leader.getUniqueId())) {
         return this.arenaManager.joinArena(leader, arena, false);
      }
      boolean moved = false;
      // Loops over a copy of memberIds, so changes to the set during the loop do not affect it.
      for (UUID memberId : new ArrayList<>(party.memberIds)) {
         Player member = Bukkit.getPlayer(memberId);
         if (member == null || !member.isOnline()) {
            continue;
         }
         // The capacity check is repeated for each member because every successful join can add to
         // arena.getJogadores().
         if (arena.getJogadores().size() >= arena.capacidadeMaxima()) {
            leader.sendMessage(ChatUtil.color("&eA arena lotou antes de toda a party entrar."));
            break;
         }
         if (this.arenaManager.joinArena(member, arena, false)) {
            moved = true;
         }
      }
      return moved;
   }

   /**
    * The target is the leader's current arena, or else the custom room the leader owns. Offline
    * members and members already in that arena are skipped, and only successful joins are counted.
    */
   public boolean pullParty(Player leader) {
      if (leader == null) {
         return false;
      }
      Party party = this.getParty(leader.getUniqueId());
      if (party == null || !party.leaderId.equals(leader.getUniqueId())) {
         leader.sendMessage(ChatUtil.color("&cApenas o lider pode puxar a party."));
         return true;
      }
      Arena targetArena = this.arenaManager.findPlayerArena(leader);
      if (targetArena == null) {
         targetArena = this.arenaManager.getCustomRoomByOwner(leader.getUniqueId());
      }
      if (targetArena == null) {
         leader.sendMessage(ChatUtil.color("&cVoce precisa estar em uma arena ou possuir uma sala custom para puxar a party."));
         return true;
      }
      int moved = 0;
      for (UUID memberId : new ArrayList<>(party.memberIds)) {
         if (memberId.equals(leader.getUniqueId())) {
            continue;
         }
         Player member = Bukkit.getPlayer(memberId);
         if (member == null || !member.isOnline()) {
            continue;
         }
         Arena currentArena = this.arenaManager.findPlayerArena(member);
         if (this.arenaManager.isSameArena(currentArena, targetArena)) {
            continue;
         }
         if (this.arenaManager.joinArena(member, targetArena, false)) {
            moved++;
         }
      }
      // For example, if all three non-leaders are already in the arena, moved stays 0 and only the
      // leader is told.
      if (moved <= 0) {
         leader.sendMessage(ChatUtil.color("&eNenhum membro da party precisou ser puxado."));
         return true;
      }
      this.broadcast(party, "&aO lider puxou a party para &f" + targetArena.getNome() + "&a. Membros movidos: &f" + moved);
      return true;
   }

   /**
    * A null UUID gives null without a map lookup.
    */
   private Party getParty(UUID playerUuid) {
      return playerUuid == null ? null : this.parties.get(playerUuid);
   }

   private Party getOrCreateParty(Player leader) {
      Party current = this.getParty(leader.getUniqueId());
      if (current != null) {
         return current;
      }
      Party created = new Party(leader.getUniqueId());
      created.memberIds.add(leader.getUniqueId());
      this.parties.put(leader.getUniqueId(), created);
      return created;
   }

   /**
    * Sends to every member Bukkit can find, with no separate isOnline check.
    */
   private void broadcast(Party party, String message) {
      String formatted = ChatUtil.color("&8[&dParty&8] " + message);
      for (UUID memberId : party.memberIds) {
         Player player = Bukkit.getPlayer(memberId);
         if (player != null) {
            player.sendMessage(formatted);
         }
      }
   }

   /**
    * Falls back to the stored offline name, and then to the first 8 characters of the UUID's
    * string form.
    */
   private String getPlayerName(UUID playerUuid) {
      Player online = Bukkit.getPlayer(playerUuid);
      if (online != null) {
         return online.getName();
      }
      return Bukkit.getOfflinePlayer(playerUuid).getName() == null ? playerUuid.toString().substring(0, 8) : Bukkit.getOfflinePlayer(playerUuid).getName();
   }

   /**
    * leaderId is mutable for promotion and leader hand-off. memberIds keeps insertion order, which
    * decides who succeeds a departing leader and the order of listings.
    */
   private static final class Party {
      private UUID leaderId;
      private final LinkedHashSet<UUID> memberIds;

      private Party(UUID leaderId) {
         this.memberIds = new LinkedHashSet<>();
         this.leaderId = leaderId;
      }
   }

   private static final class Invite {
      private final UUID inviterId;
      private final long expiresAt;

      private Invite(UUID inviterId, long expiresAt) {
         this.inviterId = inviterId;
         this.expiresAt = expiresAt;
      }

      /**
       * An invite counts as expired only strictly after expiresAt, so at exactly the deadline it
       * is still valid.
       */
      private boolean isExpired() {
         return System.currentTimeMillis() > this.expiresAt;
      }
   }
}
