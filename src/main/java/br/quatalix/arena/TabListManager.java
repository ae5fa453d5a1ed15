/*
 * Keeps each online player's tab-list name and tab header/footer in step with where they are: the
 * minigame lobby, or an arena in one of its states. Each updateTabs call first drops cached
 * entries for players no longer online. A first pass over online players then sets list names,
 * coloured by team or spectator status and cut to the version's length limit. A second pass builds
 * a header and footer for each minigame player, lets the visual config override them with
 * {placeholder} text, throttles resends, and sends them as a reflected server packet. Three
 * UUID-keyed maps hold what was last applied. reloadConfig re-reads the toggles, while the header
 * interval and name limit are fixed at construction.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.integration.RNTagsDisplayControlBridge;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.CorTime;
import br.quatalix.model.ModoArena;
import br.quatalix.model.TimeArena;
import br.quatalix.util.ChatUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class TabListManager {
   /**
    * Third segment of the CraftBukkit server class package, for example "v1_8_R3" from
    * "org.bukkit.craftbukkit.v1_8_R3". It builds every server class name used through reflection
    * and picks the list-name limit.
    */
   private static final String serverVersion = Bukkit.getServer().getClass().getPackage().getName().split("\\.")[3];
   /**
    * Match-time thresholds in seconds, compared against getTempoPartida by secondsUntilNext, which
    * needs them in ascending order.
    */
   private static final int[] diamondTimes = new int[]{1320, 2040};
   private static final int[] emeraldTimes = new int[]{960, 1680};
   private final RNBWPlugin plugin;
   private final ArenaManager arenaManager;
   private final LevelManager levelManager;
   /**
    * Last combined header and footer sent to each player. An entry means a header is on screen and
    * must be blanked on reset.
    */
   private final Map<UUID, String> lastHeaders = new HashMap<>();
   /**
    * List name this manager last applied to each player. resetPlayer restores the plain name only
    * while the client still shows this exact value.
    */
   private final Map<UUID, String> lastListNames = new HashMap<>();
   /**
    * System time in milliseconds of each player's last header send, used to throttle resends to
    * headerIntervalMs.
    */
   private final Map<UUID, Long> lastUpdates = new HashMap<>();
   private final RNTagsDisplayControlBridge tagsBridge;
   /**
    * Character limit for tab-list names: 16 on 1.8 servers, 48 otherwise.
    */
   private final int maxNameLength;
   private final long headerIntervalMs;
   private boolean delegateRntags;
   private boolean prefixedNames18;
   private boolean tabEnabled;

   public TabListManager(RNBWPlugin plugin, ArenaManager arenaManager, LevelManager levelManager) {
      this.plugin = plugin;
      this.arenaManager = arenaManager;
      this.levelManager = levelManager;
      this.tagsBridge = new RNTagsDisplayControlBridge(plugin, levelManager == null ? null : levelManager.getTagsBridge());
      this.maxNameLength = serverVersion.startsWith("v1_8") ? 16 : 48;
      FileConfiguration visual = plugin.getConfigLoader() == null ? null : plugin.getConfigLoader().getVisual();
      // The main config's visual.tab.header-intervalo-ms is only the default; the visual file's
      // tab.header-intervalo-ms wins when present. The result is floored at 250 ms, so a
      // configured 100 becomes 250.
      long defaultInterval = plugin.getConfigLoader() != null && plugin.getConfigLoader().getConfig() != null ? plugin.getConfigLoader().getConfig().getLong("visual.tab.header-intervalo-ms", 1200L) : 1200L;
      this.headerIntervalMs = Math.max(250L, visual == null ? defaultInterval : visual.getLong("tab.header-intervalo-ms", defaultInterval));
      // Must run here, because tabEnabled, delegateRntags and prefixedNames18 are only ever set by
      // reloadConfig.
      this.reloadConfig();
   }

   /**
    * The visual file overrides the main config's visual.tab.* keys. With no visual file at all,
    * the tab stays enabled and both flags take the main config value. The header interval is not
    * re-read here.
    */
   public void reloadConfig() {
      FileConfiguration visual = this.plugin.getConfigLoader() == null ? null : this.plugin.getConfigLoader().getVisual();
      boolean defaultDelegate = this.plugin.getConfigLoader() != null && this.plugin.getConfigLoader().getConfig() != null && this.plugin.getConfigLoader().getConfig().getBoolean("visual.tab.delegar-rntags-lobby", false);
      boolean defaultPrefixed = this.plugin.getConfigLoader() != null && this.plugin.getConfigLoader().getConfig() != null && this.plugin.getConfigLoader().getConfig().getBoolean("visual.tab.nome-com-prefixo-1_8", false);
      this.tabEnabled = visual == null || visual.getBoolean("tab.habilitado", true);
      this.delegateRntags = visual == null ? defaultDelegate : visual.getBoolean("tab.delegar-rntags-lobby", defaultDelegate);
      this.prefixedNames18 = visual == null ? defaultPrefixed : visual.getBoolean("tab.nome-com-prefixo-1_8", defaultPrefixed);
   }

   public void updateTabs() {
      if (!this.tabEnabled) {
         this.clearAll();
      } else {
         // Iterates over a copy of the keys because entries are removed inside the loop. Pruning
         // is keyed off lastHeaders only.
         for (UUID uuid : new ArrayList<>(this.lastHeaders.keySet())) {
            if (Bukkit.getPlayer(uuid) == null) {
               this.lastHeaders.remove(uuid);
               this.lastListNames.remove(uuid);
               this.lastUpdates.remove(uuid);
            }
         }

         for (Player player : Bukkit.getOnlinePlayers()) {
            // Players outside any minigame get tab control released on the tags bridge. Their name
            // and header are reset only if this manager had touched them.
            if (!this.arenaManager.isInMinigame(player)) {
               this.tagsBridge.controlarTab(player, false);
               if (this.lastHeaders.containsKey(player.getUniqueId()) || this.lastListNames.containsKey(player.getUniqueId())) {
                  this.resetPlayer(player);
               }
            } else {
               Arena arena = this.arenaManager.getArenaOf(player);
               // Delegation and outside control are only honoured in the minigame lobby (no
               // arena). Inside an arena, this manager always manages the name.
               boolean delegated = arena == null && this.isDelegated();
               boolean controlledElsewhere = arena == null && this.tagsBridge.tabControladoPorOutroPlugin(player);
               boolean managed = !delegated && !controlledElsewhere;
               this.tagsBridge.controlarTab(player, managed);
               // Forgetting the cached name makes the next managed pass reapply it. The header is
               // cleared only when another plugin controls the tab.
               if (!managed) {
                  this.lastListNames.remove(player.getUniqueId());
                  if (controlledElsewhere) {
                     this.clearPlayerHeader(player);
                  }
               } else {
                  this.updatePlayerName(player, arena);
               }
            }
         }

         // Headers are refreshed in a separate pass after all list names are set. It covers every
         // minigame player, whether or not their name is managed.
         for (Player player : Bukkit.getOnlinePlayers()) {
            if (!this.arenaManager.isInMinigame(player)) {
               this.clearPlayerHeader(player);
            } else {
               Arena arena = this.arenaManager.getArenaOf(player);
               this.updateHeaderFooter(player, arena);
            }
         }
      }
   }

   public void resetPlayer(Player player) {
      if (player != null) {
         // Read before the cache entry is removed below; otherwise the comparison with the current
         // list name would be lost.
         String appliedName = this.lastListNames.get(player.getUniqueId());
         this.clearPlayerHeader(player);
         this.lastListNames.remove(player.getUniqueId());
         this.tagsBridge.controlarTab(player, false);
         String currentName = player.getPlayerListName();
         // only restore the name if it is still the one this manager applied
         if (appliedName != null && appliedName.equals(currentName) && !this.isDelegated()) {
            this.applyPlayerListName(player, this.getBaseName(player), player.getName());
         }

      }
   }

   /**
    * Sends an empty header and footer only when one was recorded, so untouched players get no
    * packet. It always drops the throttle timestamp so the next header is sent immediately.
    */
   private void clearPlayerHeader(Player player) {
      if (player != null) {
         if (this.lastHeaders.remove(player.getUniqueId()) != null) {
            this.sendHeaderFooter(player, "", "");
         }

         this.lastUpdates.remove(player.getUniqueId());
      }
   }

   /**
    * Colour rules: spectators are gray, team members take their team's chat colour, and lobby
    * players or those without a team stay white.
    */
   private void updatePlayerName(Player player, Arena arena) {
      if (arena == null && this.isDelegated()) {
         this.lastListNames.remove(player.getUniqueId());
      } else {
         String color = ChatColor.WHITE.toString();
         if (arena != null) {
            if (arena.getEspectadores().contains(player.getUniqueId())) {
               color = ChatColor.GRAY.toString();
            } else {
               CorTime teamColor = this.arenaManager.getTeamColor(arena, player.getUniqueId());
               if (teamColor != null) {
                  color = teamColor.getChatColor().toString();
               }
            }
         }

         String listName = this.fitToWidth(this.buildListName(player, color), this.getBaseName(player));
         String currentName = player.getPlayerListName();
         // Reapplies when the name differs from the cache or from what the player list shows now,
         // so a name changed elsewhere is put back. A null list name is compared as the plain
         // player name.
         if (!listName.equals(this.lastListNames.get(player.getUniqueId())) || !listName.equals(currentName == null ? player.getName() : currentName)) {
            this.lastListNames.put(player.getUniqueId(), listName);
            this.applyPlayerListName(player, listName, this.getBaseName(player));
         }
      }
   }

   /**
    * Takes the level manager's display name, strips colours, and keeps only the last
    * space-separated word. For example, "[VIP] Steve" gives "Steve". Blank results fall back to
    * the account name.
    */
   private String getBaseName(Player player) {
      if (player == null) {
         return "";
      } else {
         String name = this.levelManager == null ? player.getName() : this.levelManager.getDisplayName(player);
         if (name == null || name.trim().isEmpty()) {
            name = player.getName();
         }

         name = ChatUtil.stripColors(name).trim();
         if (name.contains(" ")) {
            name = name.substring(name.lastIndexOf(' ') + 1).trim();
         }

         return name.isEmpty() ? player.getName() : name;
      }
   }

   private String buildListName(Player player, String color) {
      // On the 16-character limit without the prefix option, only color plus base name is used,
      // leaving the level manager's prefix out.
      if (this.maxNameLength <= 16 && !this.prefixedNames18) {
         return (color == null ? "" : color) + this.getBaseName(player);
      } else {
         // With a 48-character limit or the prefix option on, the level manager formats the full
         // name. Without a level manager, it is still just colour plus base name.
         return this.levelManager == null ? (color == null ? "" : color) + this.getBaseName(player) : this.levelManager.formatListName(player, color);
      }
   }

   // shortens the name to the version limit, keeping the base name intact when possible
   private String fitToWidth(String name, String baseName) {
      if (name != null && !name.isEmpty()) {
         int limit = this.maxNameLength;
         name = this.stripTrailingSection(name);
         if (name.length() <= limit) {
            return name;
         } else {
            // Only names over the limit get here. An empty base cuts the whole name, and a base at
            // or over the limit is cut on its own.
            String base = baseName == null ? "" : baseName;
            if (base.isEmpty()) {
               return this.truncateTo(name, limit);
            } else if (base.length() >= limit) {
               return this.truncateTo(base, limit);
            } else {
               // Keeps the base name whole and cuts only what precedes it. Example with limit 16
               // and base "Alexander": "§6[MVP+]§fAlexander" (19 chars) gives prefix "§6[MVP+]§f".
               // That prefix is cut to 16-9=7 chars, "§6[MVP+", yielding "§6[MVP+Alexander" (16).
               String prefix = "";
               if (name.endsWith(base)) {
                  prefix = name.substring(0, Math.max(0, name.length() - base.length()));
               } else {
                  // If the base sits in the middle, only the text before it is kept and any suffix
                  // is dropped. If it is at index 0 or absent, the prefix stays empty and the
                  // result is the base alone.
                  int index = name.indexOf(base);
                  if (index > 0) {
                     prefix = name.substring(0, index);
                  }
               }

               int prefixLimit = Math.max(0, limit - base.length());
               String result = this.stripTrailingSection(this.truncateTo(prefix, prefixLimit) + base);
               // Final guard: if stripping still leaves the result too long, fall back to the cut
               // base name.
               return result.length() <= limit ? result : this.truncateTo(base, limit);
            }
         }
      } else {
         return "";
      }
   }

   /**
    * A non-positive length yields "". A cut that ends on a lone colour character loses it, so the
    * result can be one shorter than requested.
    */
   private String truncateTo(String text, int length) {
      if (text != null && length > 0) {
         return text.length() <= length ? this.stripTrailingSection(text) : this.stripTrailingSection(text.substring(0, length));
      } else {
         return "";
      }
   }

   // removes a dangling color code character left at the end
   private String stripTrailingSection(String text) {
      if (text != null && !text.isEmpty()) {
         return text.charAt(text.length() - 1) == ChatColor.COLOR_CHAR ? text.substring(0, text.length() - 1) : text;
      } else {
         return "";
      }
   }

   /**
    * Fits the name again, since resetPlayer passes an unfitted base name. The success path does
    * not touch lastListNames; callers record the name themselves.
    */
   private void applyPlayerListName(Player player, String listName, String baseName) {
      if (player != null) {
         String fitted = this.fitToWidth(listName, baseName);

         try {
            player.setPlayerListName(fitted);
         } catch (IllegalArgumentException firstError) {
            // When the server rejects the name with IllegalArgumentException, it retries with the
            // fitted base name. Only that fallback is cached; a second rejection leaves the list
            // name as it was.
            String fallback = this.fitToWidth(baseName == null ? player.getName() : baseName, player.getName());

            try {
               player.setPlayerListName(fallback);
               this.lastListNames.put(player.getUniqueId(), fallback);
            } catch (IllegalArgumentException secondError) {
            }

         }
      }
   }

   /**
    * Delegation needs the config flag, a level manager, a tags bridge from it, and that bridge
    * reporting itself active.
    */
   private boolean isDelegated() {
      return this.delegateRntags && this.levelManager != null && this.levelManager.getTagsBridge() != null && this.levelManager.getTagsBridge().ativo();
   }

   private void updateHeaderFooter(Player player, Arena arena) {
      String footer;
      String header;
      // Built-in texts per state are computed first. They serve only as fallbacks when the visual
      // config has no entry for the state.
      if (arena == null) {
         header = ChatUtil.colorize("&6&lBEDWARS\n&7Lobby do Minigame");
         footer = ChatUtil.colorize("&fCargo: " + this.rankName(player) + "\n&fOnline: &a" + Bukkit.getOnlinePlayers().size() + " &8| &fPartidas: &c" + this.countPlayingArenas() + "\n&fS: &c" + this.countPlayersInMode(ModoArena.SOLO) + " &8| &fD: &9" + this.countPlayersInMode(ModoArena.DUPLA) + " &8| &fT: &a" + this.countPlayersInMode(ModoArena.TRIO) + " &8| &fQ: &e" + this.countPlayersInMode(ModoArena.SQUAD) + "\n&b" + this.serverName());
      } else {
         switch(arena.getEstado()) {
         case AGUARDANDO:
            header = ChatUtil.colorize("&6&lBEDWARS\n&fSala de Espera");
            // "Faltam" is clamped at zero once the arena has reached its minimum player count.
            footer = ChatUtil.colorize("&fMapa: &e" + arena.getMapaNome() + " &8| &fModo: &b" + arena.getModo().nomeExibicao() + "\n&fJogadores: &a" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima() + " &8| &fFaltam: &e" + Math.max(0, arena.minimoParaIniciar() - arena.getJogadores().size()) + "\n&fTime: " + this.teamLabel(arena, player) + " &8| &fForja: &6" + this.formatNumber(arena.getMultiplicadorForja()) + "x");
            break;
         case INICIANDO:
            header = ChatUtil.colorize("&6&lBEDWARS\n&fPartida Iniciando");
            footer = ChatUtil.colorize("&fMapa: &e" + arena.getMapaNome() + " &8| &fInicio: &a" + this.formatSeconds(arena.getContagem()) + "\n&fTime: " + this.teamLabel(arena, player) + " &8| &fModo: &b" + arena.getModo().nomeExibicao() + "\n&fForja: &6" + this.formatNumber(arena.getMultiplicadorForja()) + "x &8| &fJogadores: &a" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima());
            break;
         case EM_JOGO:
            header = ChatUtil.colorize("&6&lBEDWARS\n" + this.nextResourceEvent(arena));
            footer = ChatUtil.colorize("&fMapa: &e" + arena.getMapaNome() + " &8| &fModo: &b" + arena.getModo().nomeExibicao() + "\n&fTime: " + this.teamLabel(arena, player) + " &8| &fCama: " + this.bedStatus(arena, player) + "\n&fForja: &6" + this.formatNumber(arena.getMultiplicadorForja()) + "x &8| &fTimes vivos: &a" + this.countAliveTeams(arena));
            break;
         case FINALIZANDO:
            header = ChatUtil.colorize("&6&lBEDWARS\n&ePartida encerrando &7| &f" + this.formatSeconds(arena.getTempoEncerramento()));
            footer = ChatUtil.colorize("&fMapa: &e" + arena.getMapaNome() + " &8| &fCargo: " + this.rankName(player) + "\n&7Obrigado por jogar BEDWARS");
            break;
         default:
            header = ChatUtil.colorize("&6&lBEDWARS");
            footer = ChatUtil.colorize("&7Use os NPCs ou &f/bw &7para jogar");
         }
      }

      Map<String, String> placeholders = this.buildPlaceholders(player, arena);
      String stateKey = this.arenaStateKey(arena);
      String resolvedHeader = this.resolveLine("tab." + stateKey + ".header", header, placeholders);
      String resolvedFooter = this.resolveLine("tab." + stateKey + ".footer", footer, placeholders);
      // Header and footer are joined with a "\n---\n" separator into one string that serves as the
      // change-detection key.
      String combined = resolvedHeader + "\n---\n" + resolvedFooter;
      UUID uuid = player.getUniqueId();
      long now = System.currentTimeMillis();
      // only resend when the content changed and the minimum interval has passed
      if (!combined.equals(this.lastHeaders.get(uuid))) {
         Long lastUpdate = this.lastUpdates.get(uuid);
         // A change that arrives inside the interval is neither sent nor cached, so a later call
         // sends it. Example with a 1200 ms interval and the last send at 10000: a change at 10500
         // is skipped, and the call at 11200 sends it.
         if (lastUpdate == null || now - lastUpdate >= this.headerIntervalMs) {
            this.lastHeaders.put(uuid, combined);
            this.lastUpdates.put(uuid, now);
            this.sendHeaderFooter(player, resolvedHeader, resolvedFooter);
         }
      }
   }

   private FileConfiguration getVisualConfig() {
      return this.plugin.getConfigLoader() == null ? null : this.plugin.getConfigLoader().getVisual();
   }

   /**
    * Maps the arena state to the visual config section, for example EM_JOGO to tab.partida.header.
    * Any other state, such as RESETANDO or EDITANDO, uses "padrao".
    */
   private String arenaStateKey(Arena arena) {
      if (arena == null) {
         return "lobby";
      } else {
         switch(arena.getEstado()) {
         case AGUARDANDO:
            return "aguardando";
         case INICIANDO:
            return "iniciando";
         case EM_JOGO:
            return "partida";
         case FINALIZANDO:
            return "finalizando";
         default:
            return "padrao";
         }
      }
   }

   /**
    * A configured list is joined with newlines. A plain string (for which getStringList gives an
    * empty list) is read with getString. Placeholders are replaced before colouring. Without a
    * config entry, the built-in text is returned as is, with no placeholder pass.
    */
   private String resolveLine(String path, String fallback, Map<String, String> placeholders) {
      FileConfiguration visual = this.getVisualConfig();
      if (visual != null && visual.contains(path)) {
         List<String> lines = visual.getStringList(path);
         String text;
         if (lines != null && !lines.isEmpty()) {
            text = this.joinLines(lines);
         } else {
            text = visual.getString(path, fallback);
         }

         return ChatUtil.colorize(this.replacePlaceholders(text, placeholders));
      } else {
         return fallback;
      }
   }

   private String joinLines(List<String> lines) {
      // The copy lets a null list behave like an empty one.
      List<String> copy = new ArrayList<>();
      if (lines != null) {
         copy.addAll(lines);
      }

      StringBuilder builder = new StringBuilder();

      for(int index = 0; index < copy.size(); ++index) {
         if (index > 0) {
            builder.append('\n');
         }

         builder.append(copy.get(index));
      }

      return builder.toString();
   }

   private Map<String, String> buildPlaceholders(Player player, Arena arena) {
      Map<String, String> placeholders = new HashMap<>();
      placeholders.put("servidor", this.serverName());
      placeholders.put("cargo", this.rankName(player));
      placeholders.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
      placeholders.put("partidas", String.valueOf(this.countPlayingArenas()));
      placeholders.put("solo", String.valueOf(this.countPlayersInMode(ModoArena.SOLO)));
      placeholders.put("dupla", String.valueOf(this.countPlayersInMode(ModoArena.DUPLA)));
      placeholders.put("trio", String.valueOf(this.countPlayersInMode(ModoArena.TRIO)));
      placeholders.put("quarteto", String.valueOf(this.countPlayersInMode(ModoArena.SQUAD)));
      // Arena keys exist only inside an arena, so lobby text containing {mapa} or similar keeps
      // the literal token.
      if (arena != null) {
         placeholders.put("mapa", arena.getMapaNome());
         placeholders.put("arena", arena.getNome());
         placeholders.put("modo", arena.getModo().nomeExibicao());
         placeholders.put("jogadores", String.valueOf(arena.getJogadores().size()));
         placeholders.put("max", String.valueOf(arena.capacidadeMaxima()));
         placeholders.put("faltam", String.valueOf(Math.max(0, arena.minimoParaIniciar() - arena.getJogadores().size())));
         placeholders.put("time", this.teamLabel(arena, player));
         placeholders.put("forja", this.formatNumber(arena.getMultiplicadorForja()));
         placeholders.put("contagem", this.formatSeconds(arena.getContagem()));
         placeholders.put("status", this.arenaStatus(arena));
         placeholders.put("inicio", this.startStatus(arena));
         placeholders.put("retorno", this.formatSeconds(arena.getTempoEncerramento()));
         placeholders.put("evento", this.nextResourceEvent(arena));
         placeholders.put("cama", this.bedStatus(arena, player));
         placeholders.put("times_vivos", String.valueOf(this.countAliveTeams(arena)));
      }

      return placeholders;
   }

   private String replacePlaceholders(String text, Map<String, String> placeholders) {
      if (text == null) {
         return "";
      } else {
         String result = text;
         if (placeholders != null) {
            for (Entry<String, String> entry : placeholders.entrySet()) {
               // Each {key} is replaced literally, and null values become empty. Keys are visited
               // in HashMap order, so a value that itself contains a token may or may not be
               // expanded.
               result = result.replace("{" + entry.getKey() + "}", entry.getValue() == null ? "" : entry.getValue());
            }
         }

         return result;
      }
   }

   /**
    * Resets every online player first, then wipes all three caches, including entries for players
    * who left.
    */
   public void clearAll() {
      for (Player player : Bukkit.getOnlinePlayers()) {
         this.resetPlayer(player);
      }

      this.lastHeaders.clear();
      this.lastListNames.clear();
      this.lastUpdates.clear();
   }

   private int countActiveArenas() {
      int count = 0;
      for (Arena arena : this.arenaManager.getArenas()) {
         if (arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO || arena.getEstado() == ArenaEstado.EM_JOGO) {
            ++count;
         }
      }

      return count;
   }

   private int countPlayingArenas() {
      int count = 0;
      for (Arena arena : this.arenaManager.getArenas()) {
         // "Partidas" counts arenas that are playing or ending, not those still waiting.
         if (arena.getEstado() == ArenaEstado.EM_JOGO || arena.getEstado() == ArenaEstado.FINALIZANDO) {
            ++count;
         }
      }

      return count;
   }

   private int countPlayersInMode(ModoArena mode) {
      int count = 0;
      if (mode == null) {
         return count;
      } else {
         for (Arena arena : this.arenaManager.getArenas()) {
            // Sums players across every arena of the mode except those in EDITANDO. A null mode
            // gives 0.
            if (arena.getModo() == mode && arena.getEstado() != ArenaEstado.EDITANDO) {
               count += arena.getJogadores().size();
            }
         }

         return count;
      }
   }

   private int countAliveTeams(Arena arena) {
      int count = 0;
      if (arena == null) {
         return count;
      } else {
         for (TimeArena team : arena.timesConfigurados()) {
            // A team counts only if it is active in the match and the arena manager reports it
            // alive.
            if (team.isAtivoNaPartida() && this.arenaManager.isTeamAlive(arena, team)) {
               ++count;
            }
         }

         return count;
      }
   }

   private String teamLabel(Arena arena, Player player) {
      if (arena != null && player != null) {
         CorTime color = this.arenaManager.getTeamColor(arena, player.getUniqueId());
         // Returns raw & colour codes; the caller's colorize call converts them. No team colour
         // means the player is shown as a spectator.
         return color == null ? "&7Espectador" : color.colorido();
      } else {
         return "&7Nenhum";
      }
   }

   private String bedStatus(Arena arena, Player player) {
      if (arena != null && player != null) {
         CorTime color = this.arenaManager.getTeamColor(arena, player.getUniqueId());
         if (color == null) {
            return "&7Espectador";
         } else {
            TimeArena team = arena.getTime(color);
            // Teams not active in the match show "OFF" instead of a bed state.
            return team != null && team.isAtivoNaPartida() ? (team.isCamaViva() ? "&aIntacta" : "&cDestruida") : "&8OFF";
         }
      } else {
         return "&7-";
      }
   }

   /**
    * Negative input is clamped to zero and minutes are not capped. For example, 125 gives "02:05"
    * and 3600 gives "60:00".
    */
   private String formatSeconds(int seconds) {
      int minutes = Math.max(0, seconds) / 60;
      int remainder = Math.max(0, seconds) % 60;
      return (minutes < 10 ? "0" : "") + minutes + ":" + (remainder < 10 ? "0" : "") + remainder;
   }

   private String arenaStatus(Arena arena) {
      if (arena != null && arena.getEstado() != null) {
         switch(arena.getEstado()) {
         case AGUARDANDO:
            return "&eAguardando";
         case INICIANDO:
            return "&aIniciando";
         case EM_JOGO:
            return "&aEm jogo";
         case FINALIZANDO:
            return "&6Encerrando";
         case RESETANDO:
            return "&cResetando";
         case EDITANDO:
         default:
            return "&7Editando";
         }
      } else {
         return "&7Indefinido";
      }
   }

   private String startStatus(Arena arena) {
      if (arena == null) {
         return "&cAguardando...";
      } else if (arena.getEstado() == ArenaEstado.INICIANDO) {
         // While the arena is starting, this shows the countdown. Otherwise it reports ready once
         // the minimum player count is met.
         return "&e" + Math.max(0, arena.getContagem()) + "s";
      } else {
         return arena.getJogadores().size() >= arena.minimoParaIniciar() ? "&aPronto" : "&cAguardando...";
      }
   }

   private String formatNumber(double value) {
      // Locale.US forces a dot separator. Trailing zeros are trimmed: 1.0 gives "1.00" and then
      // "1", 2.10 gives "2.1", and 1.25 stays.
      String text = String.format(Locale.US, "%.2f", value);
      if (text.endsWith("00")) {
         return text.substring(0, text.length() - 3);
      } else {
         return text.endsWith("0") ? text.substring(0, text.length() - 1) : text;
      }
   }

   private String nextResourceEvent(Arena arena) {
      if (arena == null) {
         return ChatUtil.colorize("&fAguardando");
      } else {
         int elapsed = Math.max(0, arena.getTempoPartida());
         int untilDiamond = this.secondsUntilNext(diamondTimes, elapsed);
         int untilEmerald = this.secondsUntilNext(emeraldTimes, elapsed);
         // Shows whichever upgrade comes sooner, with emerald winning ties, and caps the displayed
         // level at 3. Example at elapsed 1000: diamond is 320 s away and emerald 680 s, so it
         // shows "Diamante … em 05:20". After 2040 both return -1.
         if (untilDiamond < 0 && untilEmerald < 0) {
            return ChatUtil.colorize("&aGeradores maximizados");
         } else if (untilEmerald >= 0 && (untilDiamond < 0 || untilEmerald <= untilDiamond)) {
            return ChatUtil.colorize("&aEsmeralda " + Math.min(3, arena.getNivelEsmeralda() + 1) + " &7em &f" + this.formatSeconds(untilEmerald));
         } else {
            return ChatUtil.colorize("&bDiamante " + Math.min(3, arena.getNivelDiamante() + 1) + " &7em &f" + this.formatSeconds(untilDiamond));
         }
      }
   }

   private String rankName(Player player) {
      if (this.levelManager != null && player != null) {
         String rank = this.levelManager.getRankName(player);
         return rank != null && !rank.trim().isEmpty() ? rank : "&7Sem cargo";
      } else {
         return "&7Sem cargo";
      }
   }

   private String serverName() {
      // A missing or blank server name falls back to the default; otherwise it is trimmed.
      String name = this.plugin.getConfigLoader().getConfig().getString("branding.servidor", "MeuServidor");
      return name != null && !name.trim().isEmpty() ? name.trim() : "MeuServidor";
   }

   /**
    * Returns the time to the first threshold strictly above elapsed. Reaching a threshold exactly
    * moves on to the next one, and -1 means all have passed.
    */
   private int secondsUntilNext(int[] times, int elapsed) {
      for (int time : times) {
         if (elapsed < time) {
            return time - elapsed;
         }
      }

      return -1;
   }

   // builds and sends the header/footer packet through NMS reflection
   private void sendHeaderFooter(Player player, String header, String footer) {
      if (player != null) {
         try {
            // ChatSerializer "a" parses JSON text into a chat component. The packet constructor
            // takes the header, and the footer is written into the declared field "b". Any
            // exception is swallowed, and because lastHeaders was already updated, the same
            // content is not resent.
            Class<?> serializerClass = Class.forName("net.minecraft.server." + serverVersion + ".IChatBaseComponent$ChatSerializer");
            Method serializer = serializerClass.getMethod("a", String.class);
            Object headerComponent = serializer.invoke(null, this.toJsonText(ChatUtil.colorize(header == null ? "" : header)));
            Object footerComponent = serializer.invoke(null, this.toJsonText(ChatUtil.colorize(footer == null ? "" : footer)));
            Class<?> componentClass = this.nmsClass("IChatBaseComponent");
            Class<?> packetClass = this.nmsClass("PacketPlayOutPlayerListHeaderFooter");
            Object packet = packetClass.getConstructor(componentClass).newInstance(headerComponent);
            Field footerField = packetClass.getDeclaredField("b");
            footerField.setAccessible(true);
            footerField.set(packet, footerComponent);
            this.sendPacket(player, packet);
         } catch (Exception e) {
         }

      }
   }

   private void sendPacket(Player player, Object packet) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
      // getHandle on the CraftBukkit player gives the server player, whose public playerConnection
      // field sends the packet.
      Object handle = player.getClass().getMethod("getHandle").invoke(player);
      Object connection = handle.getClass().getField("playerConnection").get(handle);
      connection.getClass().getMethod("sendPacket", this.nmsClass("Packet")).invoke(connection, packet);
   }

   private Class<?> nmsClass(String name) throws ClassNotFoundException {
      return Class.forName("net.minecraft.server." + serverVersion + "." + name);
   }

   private String toJsonText(String text) {
      // Wraps the text as a single JSON text component, so colour codes travel inside the string.
      return "{\"text\":\"" + this.escapeJson(text) + "\"}";
   }

   private String escapeJson(String text) {
      // Backslashes are escaped first so the backslashes added for quotes and newlines are not
      // doubled. Newlines become \n, which keeps multi-line headers multi-line.
      return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
   }
}
