/*
 * Dispatches the BEDWARS player commands and builds the two chest menus those commands open.
 * onCommand first branches on the registered command name (menu, party, stats, sala, gm, l). For
 * /bw it treats args[0] as a subcommand, checks a permission node, and then hands the work to the
 * arena manager or to one of the optional collaborators injected through setters, each of which is
 * null-checked where it is used. The click handlers map a clicked item's stripped display name
 * back to an action, and onTabComplete applies the same permission nodes to its suggestions. A
 * group of reflection helpers calls methods on other plugins that are looked up by name.
 */
package br.quatalix.core;

import br.quatalix.arena.AdminMenuListener;
import br.quatalix.arena.ArenaGeneratorManager;
import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.ArenaMenu;
import br.quatalix.arena.CustomRoomMenu;
import br.quatalix.arena.LevelManager;
import br.quatalix.arena.PartyManager;
import br.quatalix.arena.RankingHologram;
import br.quatalix.arena.StaffModerationManager;
import br.quatalix.arena.WorldManager;
import br.quatalix.tracking.MenuType;
import br.quatalix.tracking.Npc;
import br.quatalix.tracking.ScoreboardManager;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.CorTime;
import br.quatalix.model.ModoArena;
import br.quatalix.model.SessaoEdicao;
import br.quatalix.model.TimeArena;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class BedwarsCommand implements CommandExecutor, TabCompleter {

    /**
     * Both titles are colored once when the class loads, and openMainMenu and openArenasMenu
     * create their inventories with exactly these strings.
     */
    public static final String menuTitle = ChatUtil.color("&8Menu BEDWARS");
    public static final String arenasMenuTitle = ChatUtil.color("&8Menu de Arenas");

    /**
     * Used only for the lobby visual refresh after setlobby and for the reload subcommand.
     */
    private final RNBWPlugin plugin;
    /**
     * The central source of arenas, edit sessions, joins and saves. Nearly every subcommand below
     * goes through it.
     */
    private final ArenaManager arenaManager;
    /**
     * This field and every one below it start as null and are filled in through their setters.
     * Each branch that uses one checks it first, so a collaborator that is never set produces an
     * "indisponivel" message or a skipped step rather than an exception.
     */
    private ArenaGeneratorManager generatorManager;
    private ArenaMenu arenaMenu;
    /**
     * Despite its type name, this serves the npc subcommands: creating, moving, skinning and
     * listing NPCs. It also declares the NpcSkinCallback type used for nick lookups.
     */
    private ScoreboardManager npcManager;
    private WorldManager worldManager;
    private AdminMenuListener adminMenuListener;
    private LevelManager levelManager;
    private RankingHologram rankingHologram;
    private PartyManager partyManager;
    private CustomRoomMenu customRoomMenu;
    private StaffModerationManager staffModerationManager;

    /**
     * Only the two required dependencies are taken here. The optional managers are wired
     * afterwards with the setters below, and the null checks in the command branches cover any
     * setter that is never called.
     */
    public BedwarsCommand(RNBWPlugin plugin, ArenaManager arenaManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
    }

    public void setNpcManager(ScoreboardManager npcManager) {
        this.npcManager = npcManager;
    }

    public void setArenaMenu(ArenaMenu arenaMenu) {
        this.arenaMenu = arenaMenu;
    }

    public void setGeneratorManager(ArenaGeneratorManager generatorManager) {
        this.generatorManager = generatorManager;
    }

    public void setWorldManager(WorldManager worldManager) {
        this.worldManager = worldManager;
    }

    public void setAdminMenuListener(AdminMenuListener adminMenuListener) {
        this.adminMenuListener = adminMenuListener;
    }

    public void setLevelManager(LevelManager levelManager) {
        this.levelManager = levelManager;
    }

    public void setRankingHologram(RankingHologram rankingHologram) {
        this.rankingHologram = rankingHologram;
    }

    public void setPartyManager(PartyManager partyManager) {
        this.partyManager = partyManager;
    }

    public void setCustomRoomMenu(CustomRoomMenu customRoomMenu) {
        this.customRoomMenu = customRoomMenu;
    }

    /**
     * When set, /l and /bw sair first end the player's staff monitoring mode, each in its own way.
     */
    public void setStaffModerationManager(StaffModerationManager staffModerationManager) {
        this.staffModerationManager = staffModerationManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch below casts the sender to Player for messages, menus and teleports, so the
        // console and other non-player senders are turned away here.
        if (!(sender instanceof Player)) {
            sender.sendMessage("Apenas jogadores.");
            return true;
        }
        
        Player p = (Player) sender;
        // Dispatch uses the registered command name rather than the typed label, so any alias
        // configured for these commands lands in the same branch.
        String commandName = command.getName();
        
        // Menu rápido
        if ("menu".equalsIgnoreCase(commandName)) {
            if (!hasCommandPermission(p, "rnbw.menu.open")) {
                denyPermission(p);
                return true;
            }
            // A player who is inside a custom-room arena gets that room's menu instead of the main
            // menu. When no custom room menu is set, the main menu always opens.
            if (customRoomMenu != null) {
                Arena customArena = arenaManager.findPlayerArena(p);
                if (customArena != null && customArena.isSalaCustom()) {
                    customRoomMenu.openRoom(p);
                    return true;
                }
            }
            openMainMenu(p);
            return true;
        }

        // Party
        if ("party".equalsIgnoreCase(commandName)) {
            if (!hasCommandPermission(p, "rnbw.party.use")) {
                denyPermission(p);
                return true;
            }
            return handlePartyCommand(p, args);
        }

        // Stats
        if ("stats".equalsIgnoreCase(commandName)) {
            if (!hasCommandPermission(p, "rnbw.stats.view")) {
                denyPermission(p);
                return true;
            }
            // /stats takes the target name from args[0], while /bw stats takes it from args[1].
            // Both feed the same handler, which falls back to the sender when the name is missing.
            return handleStatsCommand(p, args.length >= 1 ? args[0] : null);
        }

        // Sala custom do Lobby
        if ("sala".equalsIgnoreCase(commandName)) {
            if (!hasCommandPermission(p, "rnbw.custom.join")) {
                denyPermission(p);
                return true;
            }
            return handleSalaCommand(p, args);
        }

        // Gamemode
        if ("gm".equalsIgnoreCase(commandName)) {
            // The gamemode handler does its own permission checks, because the node it needs
            // depends on whether a target player is given.
            return handleGamemodeCommand(p, args);
        }

        // Saída rápida do BEDWARS
        if ("l".equalsIgnoreCase(commandName)) {
            if (!hasCommandPermission(p, "rnbw.queue.leave")) {
                denyPermission(p);
                return true;
            }
            // The staff monitoring result is ignored here, unlike in /bw sair, so /l always goes
            // on to the leave steps below.
            if (staffModerationManager != null) {
                staffModerationManager.stopMonitoring(p, false, "&eModo staff encerrado.");
            }
            // The edit session is ended before the arena check, so the check sees the player's
            // state after edit mode is gone. A player still counted as in an arena gets the
            // match-exit message with the true flag; anyone else gets the plain lobby message with
            // false.
            arenaManager.endEditSession(p);
            if (arenaManager.isEditingOrInArena(p)) {
                arenaManager.leaveArenaAndNotify(p, true, "&eVoce saiu da partida e voltou ao lobby do BEDWARS.");
                return true;
            }
            arenaManager.leaveArenaAndNotify(p, false, "&eVoce voltou ao lobby do BEDWARS.");
            return true;
        }

        // Comando /bw
        if (args.length == 0) {
            if (!hasCommandPermission(p, "rnbw.menu.open")) {
                denyPermission(p);
                return true;
            }
            openMainMenu(p);
            return true;
        }

        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale,
        // so "MENU" and "Menu" both select the menu branch.
        String sub = args[0].toLowerCase(Locale.ROOT);

        // Menu
        if ("menu".equals(sub)) {
            if (!hasCommandPermission(p, "rnbw.menu.open")) {
                denyPermission(p);
                return true;
            }
            openMainMenu(p);
            return true;
        }

        // Lista de arenas
        if ("arenas".equals(sub)) {
            if (!hasCommandPermission(p, "rnbw.menu.open")) {
                denyPermission(p);
                return true;
            }
            openArenasMenu(p);
            return true;
        }

        // Perfil
        if ("perfil".equals(sub) || "stats".equals(sub)) {
            if (!hasCommandPermission(p, "rnbw.stats.view")) {
                denyPermission(p);
                return true;
            }
            // "stats" prints chat stats for an optional name in args[1]. "perfil" instead opens
            // the profile inventory and needs the level manager.
            if ("stats".equals(sub)) {
                return handleStatsCommand(p, args.length >= 2 ? args[1] : null);
            }
            if (levelManager == null) {
                p.sendMessage(ChatUtil.color("&cSistema de perfil indisponivel no momento."));
                return true;
            }
            levelManager.openProfileMenu(p);
            return true;
        }

        // Entrar
        if (("join".equals(sub) || "entrar".equals(sub)) && args.length >= 2) {
            if (!hasCommandPermission(p, "rnbw.queue.join")) {
                denyPermission(p);
                return true;
            }
            arenaManager.join(p, arenaManager.getArenaByName(args[1]));
            return true;
        }

        // Sair
        if ("leave".equals(sub) || "sair".equals(sub)) {
            if (!hasCommandPermission(p, "rnbw.queue.leave")) {
                denyPermission(p);
                return true;
            }
            // Unlike /l, a successful staff-monitoring stop ends the command here, so that call
            // does not also take the player out of an arena.
            if (staffModerationManager != null && staffModerationManager.stopMonitoring(p, false, "&eModo staff encerrado.")) {
                return true;
            }
            arenaManager.leaveArenaAndNotify(p, true, "&eVoce saiu da partida e voltou ao lobby do BEDWARS.");
            return true;
        }

        // Verificar permissões de comandos administrativos
        String requiredPermission = permissionForCommand(sub);
        if (requiredPermission != null && !hasCommandPermission(p, requiredPermission)) {
            denyPermission(p);
            return true;
        }

        // Admin
        if ("admin".equals(sub) || "painel".equals(sub) || "adm".equals(sub)) {
            if (adminMenuListener == null) {
                p.sendMessage(ChatUtil.color("&cPainel admin indisponivel no momento."));
                return true;
            }
            adminMenuListener.openAdminPanel(p);
            return true;
        }

        // Criar arena
        if (("create".equals(sub) || "criar".equals(sub)) && args.length >= 2) {
            ModoArena modo = null;
            String mapa = null;

            // Arguments after the name may come in any order. The first one that parses as a mode
            // becomes the mode, and every other one is taken as a map name, of which only one is
            // allowed. For example, "criar a1 mapa1 solo" sets SOLO and map "mapa1", "criar a1
            // solo dupla" uses SOLO and then checks "dupla" as a map, and "criar a1 m1 m2" stops
            // with the usage line.
            for (int i = 2; i < args.length; i++) {
                String arg = args[i];
                ModoArena parsedModo = ModoArena.fromNome(arg);
                if (parsedModo != null && modo == null) {
                    modo = parsedModo;
                    continue;
                }
                if (mapa != null) {
                    p.sendMessage(ChatUtil.color("&cUso: /bw criar <nome> [modo] [mapa]"));
                    return true;
                }
                mapa = arg.toLowerCase(Locale.ROOT);
                // The map check is skipped when no world manager is set, so the lowercased name is
                // stored unchecked.
                if (worldManager != null && !worldManager.mapExists(mapa)) {
                    p.sendMessage(ChatUtil.color("&cMapa nao encontrado na pasta interna: &f" + mapa));
                    return true;
                }
            }

            // Mode and map are still null here when they were not given. A null result from the
            // manager is reported to the player as a duplicate name.
            Arena arena = arenaManager.createArenaWithMode(args[1], modo, mapa);
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cJa existe uma arena com esse nome."));
            } else {
                p.sendMessage(ChatUtil.color("&aArena criada: &f" + arena.getNome()));
                // The mode line reads the arena's own mode, so it shows whatever mode the manager
                // settled on when none was passed.
                p.sendMessage(ChatUtil.color("&7Modo definido: &f" + arena.getModo().nomeExibicao()));
                if (arena.getMapaNome() != null) {
                    p.sendMessage(ChatUtil.color("&7Mapa vinculado: &f" + arena.getMapaNome()));
                }
            }
            return true;
        }

        // Editar arena
        if (("edit".equals(sub) || "editar".equals(sub)) && args.length >= 2) {
            Arena arena = arenaManager.getArenaByName(args[1]);
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
            } else {
                arenaManager.startEditSession(p, arena);
            }
            return true;
        }

        // Salvar arena
        if ("save".equals(sub) || "salvar".equals(sub)) {
            // Saving requires an open edit session. saveArena returns a list of validation errors,
            // and an empty list means the arena was stored.
            if (arenaManager.getSession(p) == null) {
                p.sendMessage(ChatUtil.color("&cVoce nao esta em modo edicao."));
                return true;
            }

            List<String> erros = arenaManager.saveArena(p);
            if (erros.isEmpty()) {
                p.sendMessage(ChatUtil.color("&aArena salva com sucesso e validada."));
            } else {
                p.sendMessage(ChatUtil.color("&cNao foi possivel salvar a arena. Corrija:"));
                for (String erro : erros) {
                    p.sendMessage(ChatUtil.color("&7- " + erro));
                }
            }
            return true;
        }

        // Deletar arena
        if (("delete".equals(sub) || "deletar".equals(sub) || "remover".equals(sub)) && args.length >= 2) {
            // deleteArena's boolean drives the reply, and false is reported as an unknown arena.
            if (arenaManager.deleteArena(args[1])) {
                p.sendMessage(ChatUtil.color("&aArena removida."));
            } else {
                p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
            }
            return true;
        }

        // Lobby global
        if ("setlobby".equals(sub) || "setbedwarslobby".equals(sub) || "definirlobby".equals(sub)) {
            // The player's current position becomes the global lobby, and the clone hands the
            // manager its own Location object. The player is then moved there, and the visuals are
            // refreshed at once.
            arenaManager.setGlobalLobby(p.getLocation().clone());
            arenaManager.moveToLobby(p, false);
            plugin.atualizarVisuaisAgora();
            p.sendMessage(ChatUtil.color("&aLobby do BEDWARS definido com sucesso."));
            p.sendMessage(ChatUtil.color("&7Entrada automatica e itens globais ficam desligados para nao afetar o lobby normal."));
            return true;
        }

        // Lobby da arena
        if ("setlobbyarena".equals(sub) || "lobbyarena".equals(sub) || "definirlobbyarena".equals(sub)) {
            Arena arena = null;

            // The arena comes from args[1] when one is given, otherwise from the player's current
            // edit session. With neither, the usage hint is shown.
            if (args.length >= 2) {
                arena = arenaManager.getArenaByName(args[1]);
            } else if (arenaManager.getSession(p) != null) {
                arena = arenaManager.getSession(p).getArena();
            }
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cUse: /bw setlobbyarena <arena> &7ou execute durante a edicao da arena."));
                return true;
            }

            SessaoEdicao edicao = arenaManager.getSession(p);
            // Editor items are kept only when the player is editing this same arena, compared by
            // reference. In that case the items are handed out again after a successful update, so
            // the edit toolbar stays in place.
            boolean manterItensEdicao = edicao != null && edicao.getArena() == arena;
            if (arenaManager.setArenaLobby(arena, p.getLocation().clone(), manterItensEdicao)) {
                if (manterItensEdicao) {
                    arenaManager.giveEditorItems(p, arenaManager.getSession(p));
                }
                // The reported block coordinates are read again from the player's location at the
                // moment the message is built.
                p.sendMessage(ChatUtil.color("&aLobby da arena &f" + arena.getNome()
                        + " &adefinido em &f" + p.getLocation().getBlockX()
                        + "," + p.getLocation().getBlockY()
                        + "," + p.getLocation().getBlockZ()));
            } else {
                p.sendMessage(ChatUtil.color("&cNao foi possivel definir o lobby da arena agora."));
            }
            return true;
        }

        // Reload
        if ("reload".equals(sub) || "recarregar".equals(sub)) {
            plugin.recarregarTudo();
            p.sendMessage(ChatUtil.color("&aPlugin recarregado."));
            return true;
        }

        // Listar arenas
        if ("list".equals(sub) || "listar".equals(sub)) {
            p.sendMessage(ChatUtil.color("&6Arenas cadastradas:"));
            // Each line shows the mode's enum name, the state name, the player count against
            // capacity, and the bound map, with "-" when no map is set.
            for (Arena arena : arenaManager.getArenas()) {
                p.sendMessage(ChatUtil.color("&7- &f" + arena.getNome()
                        + " &8[" + arena.getModo().name() + "] &7" + arena.getEstado().name()
                        + " &8(" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima() + ")"
                        + " &7Mapa: &f" + (arena.getMapaNome() == null ? "-" : arena.getMapaNome())));
            }
            return true;
        }

        // Teleportar para arena
        if (("ir".equals(sub) || "tparena".equals(sub)) && args.length >= 2) {
            Arena arena = arenaManager.getArenaByName(args[1]);
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
                return true;
            }

            // The teleport target falls back in order: the arena lobby, then the map center, then
            // the spawn of the world the player is already in.
            if (arena.getLobbyArena() != null) {
                p.teleport(arena.getLobbyArena());
            } else if (arena.getCentroMapa() != null) {
                p.teleport(arena.getCentroMapa());
            } else {
                p.teleport(p.getWorld().getSpawnLocation());
            }

            p.sendMessage(ChatUtil.color("&aTeleportado para a arena &f" + arena.getNome() + "&a."));
            return true;
        }

        // Forçar início/parada
        if (("start".equals(sub) || "iniciar".equals(sub) || "forcarinicio".equals(sub)) && args.length >= 2) {
            Arena arena = arenaManager.getArenaByName(args[1]);
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
                return true;
            }
            // The player is passed along with the arena. No reply is sent here, so any feedback
            // comes from startMatch itself.
            arenaManager.startMatch(arena, p);
            return true;
        }

        if (("stop".equals(sub) || "parar".equals(sub)) && args.length >= 2) {
            Arena arena = arenaManager.getArenaByName(args[1]);
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
                return true;
            }
            // stopArena's boolean decides the reply. The text passed in goes to the arena, while
            // the sender gets a separate success or failure line.
            if (arenaManager.stopArena(arena, "&cPartida encerrada pela administracao.")) {
                p.sendMessage(ChatUtil.color("&aArena parada e resetada com sucesso."));
            } else {
                p.sendMessage(ChatUtil.color("&cNao foi possivel parar essa arena agora."));
            }
            return true;
        }

        // Subcomando forja
        if ("forja".equals(sub) && args.length >= 2) {
            if (generatorManager == null) {
                p.sendMessage(ChatUtil.color("&cSistema de geradores indisponivel."));
                return true;
            }
            Arena arena = arenaManager.getArenaByName(args[1]);
            if (arena == null) {
                p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
                return true;
            }
            // With only the arena name given, the forge panel opens instead of the speed being
            // changed.
            if (args.length == 2) {
                if (adminMenuListener == null) {
                    p.sendMessage(ChatUtil.color("&cPainel da forja indisponivel."));
                    return true;
                }
                adminMenuListener.openForgePanel(p, arena);
                return true;
            }
            String valor = args[2].toLowerCase(Locale.ROOT);
            if ("reset".equals(valor) || "normal".equals(valor)) {
                generatorManager.resetForgeMultiplier(arena);
                // The arenas are saved after each forge change so the new multiplier is
                // persisted with the rest of the arena data.
                arenaManager.saveArenas();
                p.sendMessage(ChatUtil.color("&aVelocidade da forja da arena &f" + arena.getNome() + " &aredefinida para o normal (1.0x)."));
                return true;
            }
            try {
                // Commas are accepted as decimal separators: "1,5" becomes "1.5" and parses to
                // 1.5. Anything unparseable lands in the catch below and shows the usage line.
                double mult = Double.parseDouble(valor.replace(',', '.'));
                generatorManager.setForgeMultiplier(arena, mult);
                arenaManager.saveArenas();
                // The multiplier is read back from the generator manager rather than echoing the
                // input, so the message shows the value the manager actually kept.
                p.sendMessage(ChatUtil.color("&aVelocidade da forja da arena &f" + arena.getNome()
                        + " &aajustada para &f" + generatorManager.getForgeMultiplier(arena) + "x&a. &7(2.0 = duas vezes mais rapida)"));
            } catch (NumberFormatException e) {
                p.sendMessage(ChatUtil.color("&cUso: /bw forja <arena> [velocidade|normal]"));
            }
            return true;
        }

        // Subcomandos de mapa
        if (("map".equals(sub) || "mapa".equals(sub))) {
            if (worldManager == null) {
                p.sendMessage(ChatUtil.color("&cSistema de mapas indisponivel."));
                return true;
            }
            if (args.length < 2) {
                p.sendMessage(ChatUtil.color("&eUse: /bw map <import|load|unload|delete|list|arena> ..."));
                return true;
            }

            String mapAction = args[1].toLowerCase(Locale.ROOT);
            // One catch covers every map action, so any exception from the world manager is shown to
            // the player as its message instead of propagating.
            try {
                // Actions that take a map name need it in args[2]. When it is missing, the branch
                // is skipped and the usage line after the try block is shown.
                if (("import".equals(mapAction) || "importar".equals(mapAction)) && args.length >= 3) {
                    String importedMap = worldManager.importMap(args[2]);
                    p.sendMessage(ChatUtil.color("&aMapa importado com sucesso: &f" + importedMap));
                    return true;
                }
                if (("load".equals(mapAction) || "carregar".equals(mapAction)) && args.length >= 3) {
                    // After a preview map loads, the player is teleported to the spawn of the
                    // world the manager returns, and the message names that world.
                    org.bukkit.World world = worldManager.loadPreview(args[2]);
                    p.teleport(world.getSpawnLocation());
                    p.sendMessage(ChatUtil.color("&aMapa de preview carregado: &f" + world.getName()));
                    return true;
                }
                if (("unload".equals(mapAction) || "descarregar".equals(mapAction)) && args.length >= 3) {
                    // Unload and delete both refuse a map that an arena is bound to. This is
                    // checked through the arena manager before the world manager is touched.
                    if (arenaManager.hasArenaOnMap(args[2])) {
                        p.sendMessage(ChatUtil.color("&cEsse mapa esta vinculado a uma arena. Remova o vinculo antes de descarregar."));
                        return true;
                    }
                    worldManager.unloadPreview(args[2]);
                    p.sendMessage(ChatUtil.color("&aPreview do mapa descarregado."));
                    return true;
                }
                if (("delete".equals(mapAction) || "deletar".equals(mapAction) || "remover".equals(mapAction)) && args.length >= 3) {
                    if (arenaManager.hasArenaOnMap(args[2])) {
                        p.sendMessage(ChatUtil.color("&cEsse mapa esta vinculado a uma arena e nao pode ser removido."));
                        return true;
                    }
                    worldManager.deleteMap(args[2]);
                    p.sendMessage(ChatUtil.color("&aMapa removido da pasta interna."));
                    return true;
                }
                if ("list".equals(mapAction) || "listar".equals(mapAction)) {
                    List<String> maps = worldManager.listMaps();
                    p.sendMessage(ChatUtil.color("&6Mapas internos:"));
                    if (maps.isEmpty()) {
                        p.sendMessage(ChatUtil.color("&7- nenhum mapa importado"));
                    } else {
                        for (String map : maps) {
                            p.sendMessage(ChatUtil.color("&7- &f" + map));
                        }
                    }
                    return true;
                }
                if (("arena".equals(mapAction) || "setarena".equals(mapAction)) && args.length >= 4) {
                    Arena arena = arenaManager.getArenaByName(args[2]);
                    if (arena == null) {
                        p.sendMessage(ChatUtil.color("&cArena nao encontrada."));
                        return true;
                    }
                    // The map name is lowercased before both the existence check and the store,
                    // the same as during arena creation, so "Mapa1" and "mapa1" refer to the same
                    // map.
                    String map = args[3].toLowerCase(Locale.ROOT);
                    if (!worldManager.mapExists(map)) {
                        p.sendMessage(ChatUtil.color("&cMapa nao encontrado na pasta interna: &f" + map));
                        return true;
                    }
                    arenaManager.setArenaMap(arena, map);
                    p.sendMessage(ChatUtil.color("&aMapa da arena atualizado para &f" + map));
                    return true;
                }
            } catch (Exception e) {
                p.sendMessage(ChatUtil.color("&cFalha no comando de mapa: " + e.getMessage()));
                return true;
            }
            p.sendMessage(ChatUtil.color("&eUse: /bw map <import|load|unload|delete|list|arena> ..."));
            return true;
        }

        // Subcomandos de NPC
        if ("npc".equals(sub)) {
            if (npcManager == null) {
                p.sendMessage(ChatUtil.color("&cSistema de NPC indisponivel no momento."));
                return true;
            }
            if (args.length < 2) {
                p.sendMessage(ChatUtil.color("&eUse: /bw npc <criar|remover|mover|acao|skin|textura|perfil|olhar|respawn|listar|debug> ..."));
                return true;
            }

            // Every npc action except respawn, debug and listar requires a type in args[2].
            // MenuType.parse returning null means the type is unknown.
            String npcAction = args[1].toLowerCase(Locale.ROOT);
            if ("create".equals(npcAction) || "criar".equals(npcAction)) {
                if (args.length < 3) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc criar <tipo> [id]"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido. Use LOBBY_PRINCIPAL, ARENAS, SOLO, DUPLA, TRIO, QUARTETO, LOJA, UPGRADES ou SAIR."));
                    return true;
                }
                // The optional id is passed as null when omitted. A null Npc result gets no reply
                // here.
                String id = args.length >= 4 ? args[3] : null;
                Npc npc = npcManager.createNpc(p, tipo, id);
                if (npc != null) {
                    p.sendMessage(ChatUtil.color("&aNPC criado/atualizado para o tipo &f" + tipo.name() + "&a com id &f" + npc.getName()));
                }
                return true;
            }

            if ("remove".equals(npcAction) || "remover".equals(npcAction)) {
                if (args.length < 3) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc remover <tipo>"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }
                if (npcManager.removeNpc(tipo)) {
                    p.sendMessage(ChatUtil.color("&aNPC removido com sucesso."));
                } else {
                    p.sendMessage(ChatUtil.color("&cNPC nao encontrado."));
                }
                return true;
            }

            if ("move".equals(npcAction) || "mover".equals(npcAction)) {
                if (args.length < 3) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc mover <tipo>"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }
                if (npcManager.moveNpc(tipo, p.getLocation())) {
                    p.sendMessage(ChatUtil.color("&aNPC movido para sua localizacao."));
                } else {
                    p.sendMessage(ChatUtil.color("&cNPC nao encontrado."));
                }
                return true;
            }

            if ("action".equals(npcAction) || "acao".equals(npcAction)) {
                if (args.length < 4) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc acao <tipo> <acao>"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }
                // Every word from args[3] onward is joined with single spaces. For example, "/bw
                // npc acao LOJA comando:bw menu" stores the action "comando:bw menu".
                StringBuilder actionBuilder = new StringBuilder();
                for (int i = 3; i < args.length; i++) {
                    if (i > 3) {
                        actionBuilder.append(" ");
                    }
                    actionBuilder.append(args[i]);
                }
                if (npcManager.setAction(tipo, actionBuilder.toString())) {
                    p.sendMessage(ChatUtil.color("&aAcao do NPC atualizada."));
                } else {
                    p.sendMessage(ChatUtil.color("&cNPC nao encontrado."));
                }
                return true;
            }

            if ("skin".equals(npcAction)) {
                if (args.length < 4) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc skin <tipo> <nick|minha|padrao>"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }

                String skinInput = args[3];
                // "minha" and "self" copy the sender's own skin, and "padrao", "reset" and
                // "limpar" restore the default. Any other word is taken as a player nick to look
                // up.
                if ("minha".equalsIgnoreCase(skinInput) || "self".equalsIgnoreCase(skinInput)) {
                    if (npcManager.applyOwnSkin(tipo, p)) {
                        p.sendMessage(ChatUtil.color("&aSkin aplicada com sucesso usando a sua skin."));
                    } else {
                        p.sendMessage(ChatUtil.color("&cFalha ao aplicar a sua skin."));
                    }
                    return true;
                }

                if ("padrao".equalsIgnoreCase(skinInput) || "reset".equalsIgnoreCase(skinInput) || "limpar".equalsIgnoreCase(skinInput)) {
                    if (npcManager.resetSkin(tipo)) {
                        p.sendMessage(ChatUtil.color("&aSkin do NPC restaurada para o padrao."));
                    } else {
                        p.sendMessage(ChatUtil.color("&cFalha ao limpar a skin custom."));
                    }
                    return true;
                }

                // The nick lookup reports its result through the callback rather than a return
                // value. The "searching" line therefore goes out first, and the success or failure
                // line follows whenever onResult is called. A null or blank failure message is
                // shown as "-".
                p.sendMessage(ChatUtil.color("&eBuscando skin de &f" + skinInput + "&e..."));
                npcManager.applySkinByNick(tipo, skinInput, new ScoreboardManager.NpcSkinCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        if (success) {
                            p.sendMessage(ChatUtil.color("&aSkin aplicada com sucesso."));
                        } else {
                            p.sendMessage(ChatUtil.color("&cFalha ao aplicar skin pelo nick informado: &f"
                                    + (message == null || message.trim().isEmpty() ? "-" : message)));
                        }
                    }
                });
                return true;
            }

            if ("texture".equals(npcAction) || "textura".equals(npcAction)) {
                if (args.length < 4) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc textura <tipo> <value> [signature]"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }
                // The signature is optional and is passed as an empty string when it is missing.
                String signature = args.length >= 5 ? args[4] : "";
                if (npcManager.applyTexture(tipo, args[3], signature)) {
                    p.sendMessage(ChatUtil.color("&aTextura aplicada com sucesso."));
                } else {
                    p.sendMessage(ChatUtil.color("&cFalha ao aplicar textura."));
                }
                return true;
            }

            if ("profile".equals(npcAction) || "perfil".equals(npcAction)) {
                if (args.length < 4) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc perfil <tipo> <nome|padrao>"));
                    return true;
                }
                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }
                StringBuilder profileBuilder = new StringBuilder();
                for (int i = 3; i < args.length; i++) {
                    if (i > 3) {
                        profileBuilder.append(" ");
                    }
                    profileBuilder.append(args[i]);
                }
                // The profile name is joined the same way as the action text and then trimmed. The
                // words padrao, reset and limpar are replaced by an empty name before the call.
                String profileName = profileBuilder.toString().trim();
                if ("padrao".equalsIgnoreCase(profileName) || "reset".equalsIgnoreCase(profileName) || "limpar".equalsIgnoreCase(profileName)) {
                    profileName = "";
                }
                if (npcManager.setInternalProfile(tipo, profileName)) {
                    p.sendMessage(ChatUtil.color("&aPerfil interno do NPC atualizado."));
                } else {
                    p.sendMessage(ChatUtil.color("&cNPC nao encontrado."));
                }
                return true;
            }

            if ("look".equals(npcAction) || "olhar".equals(npcAction)) {
                if (args.length < 4) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw npc olhar <tipo> <on|off> [raio]"));
                    return true;
                }

                MenuType tipo = MenuType.parse(args[2]);
                if (tipo == null) {
                    p.sendMessage(ChatUtil.color("&cTipo invalido."));
                    return true;
                }

                String modo = args[3].toLowerCase(Locale.ROOT);
                boolean enabled;
                if ("on".equals(modo) || "ligado".equals(modo) || "true".equals(modo)) {
                    enabled = true;
                } else if ("off".equals(modo) || "desligado".equals(modo) || "false".equals(modo)) {
                    enabled = false;
                } else {
                    p.sendMessage(ChatUtil.color("&cUse &fon &cou &foff&c."));
                    return true;
                }

                // The radius is parsed before anything changes, so an invalid value such as "abc"
                // aborts with nothing applied, while "4,5" becomes 4.5. The radius is set only
                // after setLookEnabled has found the NPC.
                Double radius = null;
                if (args.length >= 5) {
                    try {
                        radius = Double.parseDouble(args[4].replace(',', '.'));
                    } catch (NumberFormatException e) {
                        p.sendMessage(ChatUtil.color("&cRaio invalido. Use algo como &f4.5&c."));
                        return true;
                    }
                }

                if (!npcManager.setLookEnabled(tipo, enabled)) {
                    p.sendMessage(ChatUtil.color("&cNPC nao encontrado."));
                    return true;
                }
                if (radius != null) {
                    npcManager.setLookRange(tipo, radius);
                }

                p.sendMessage(ChatUtil.color("&aRotacao dinamica do NPC atualizada."));
                return true;
            }

            if ("respawn".equals(npcAction) || "reaparecer".equals(npcAction)) {
                npcManager.resendAll();
                p.sendMessage(ChatUtil.color("&aNPCs reenviados para todos os jogadores."));
                return true;
            }

            if ("debug".equals(npcAction)) {
                // A missing or unparseable type gives null, and the debug call runs with that
                // null.
                MenuType tipo = args.length >= 3 ? MenuType.parse(args[2]) : null;
                p.sendMessage(ChatUtil.color("&6Debug dos NPCs:"));
                for (String line : npcManager.debugLines(tipo)) {
                    // Debug lines are sent exactly as returned, without going through
                    // ChatUtil.color.
                    p.sendMessage(line);
                }
                return true;
            }

            if ("list".equals(npcAction) || "listar".equals(npcAction)) {
                p.sendMessage(ChatUtil.color("&6NPCs cadastrados:"));
                for (Npc npc : npcManager.listNpcs()) {
                    p.sendMessage(ChatUtil.color("&7- &f" + npc.getName() + " &8(" + npc.getMenu().name() + "&8)"));
                }
                return true;
            }

            p.sendMessage(ChatUtil.color("&eUse: /bw npc <criar|remover|mover|acao|skin|textura|perfil|olhar|respawn|listar|debug> ..."));
            return true;
        }

        // Subcomandos de holograma
        if ("holograma".equals(sub) || "hologramas".equals(sub)) {
            if (rankingHologram == null) {
                p.sendMessage(ChatUtil.color("&cSistema de hologramas indisponivel no momento."));
                return true;
            }
            if (args.length < 2) {
                p.sendMessage(ChatUtil.color("&eUse: /bw holograma <criar|remover|listar|atualizar> ..."));
                return true;
            }

            String hologramAction = args[1].toLowerCase(Locale.ROOT);
            if ("criar".equals(hologramAction) || "create".equals(hologramAction) || "add".equals(hologramAction)) {
                if (args.length < 3) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw holograma criar <top_nivel|top_rank|top_camas|top_kills|top_vitorias> [id] [limite]"));
                    return true;
                }

                String tipo = args[2];
                // Without an id, one is built from the type and the current time in milliseconds,
                // such as "top_kills_" followed by that number. The limit defaults to 10, and a
                // parsed value is passed on as given.
                String id = args.length >= 4 ? args[3] : (tipo + "_" + System.currentTimeMillis());
                int limite = 10;

                if (args.length >= 5) {
                    try {
                        limite = Integer.parseInt(args[4]);
                    } catch (NumberFormatException e) {
                        p.sendMessage(ChatUtil.color("&cLimite invalido. Use um numero entre 1 e 100."));
                        return true;
                    }
                }

                // Any rejection by createRanking is reported with a message that points at the
                // type.
                if (rankingHologram.createRanking(id, tipo, p.getLocation().clone(), limite)) {
                    p.sendMessage(ChatUtil.color("&aHolograma criado: &f" + id + " &7(" + tipo + "&7)"));
                } else {
                    p.sendMessage(ChatUtil.color("&cNao foi possivel criar o holograma. Verifique o tipo informado."));
                }
                return true;
            }

            if ("remover".equals(hologramAction) || "remove".equals(hologramAction) || "delete".equals(hologramAction)) {
                if (args.length < 3) {
                    p.sendMessage(ChatUtil.color("&cUse: /bw holograma remover <id>"));
                    return true;
                }
                if (rankingHologram.removeRanking(args[2])) {
                    p.sendMessage(ChatUtil.color("&aHolograma removido com sucesso."));
                } else {
                    p.sendMessage(ChatUtil.color("&cHolograma nao encontrado."));
                }
                return true;
            }

            if ("listar".equals(hologramAction) || "list".equals(hologramAction)) {
                p.sendMessage(ChatUtil.color("&6Hologramas de ranking cadastrados:"));
                List<String> linhas = rankingHologram.listRankings();
                if (linhas.isEmpty()) {
                    p.sendMessage(ChatUtil.color("&7- nenhum holograma cadastrado"));
                } else {
                    for (String linha : linhas) {
                        p.sendMessage(ChatUtil.color(linha));
                    }
                }
                return true;
            }

            if ("atualizar".equals(hologramAction) || "update".equals(hologramAction) || "respawn".equals(hologramAction)) {
                rankingHologram.refreshAll();
                p.sendMessage(ChatUtil.color("&aHologramas de ranking atualizados."));
                return true;
            }

            p.sendMessage(ChatUtil.color("&eUse: /bw holograma <criar|remover|listar|atualizar> ..."));
            return true;
        }

        // Subcomando de alteração de time
        if (("time".equals(sub) || "equipe".equals(sub)) && args.length >= 2) {
            // Team selection works only inside an edit session. selectEditTeam returning false is
            // reported as the session not being at its team stage.
            if (arenaManager.getSession(p) == null) {
                p.sendMessage(ChatUtil.color("&cVoce precisa estar editando uma arena para selecionar um time."));
                return true;
            }

            CorTime cor = CorTime.fromNome(args[1]);
            if (cor == null) {
                p.sendMessage(ChatUtil.color("&cTime invalido. Use: azul, vermelho, verde, amarelo, aqua, branco, rosa ou cinza."));
                return true;
            }

            if (arenaManager.selectEditTeam(p, cor)) {
                p.sendMessage(ChatUtil.color("&aTime selecionado para edicao: " + cor.colorido()));
            } else {
                p.sendMessage(ChatUtil.color("&cVoce so pode trocar o time durante a etapa de times."));
            }
            return true;
        }

        // Status dos times
        if ("times".equals(sub) || "status".equals(sub)) {
            if (arenaManager.getSession(p) == null) {
                p.sendMessage(ChatUtil.color("&cVoce precisa estar editando uma arena para ver os times."));
                return true;
            }

            SessaoEdicao sessao = arenaManager.getSession(p);
            Arena arena = sessao.getArena();

            p.sendMessage(ChatUtil.color("&6Status dos times da arena &f" + arena.getNome() + "&6:"));

            String etapaAtual;
            // Any stage other than TIMES or GERADORES is labelled "Limites".
            if (sessao.getEtapa() == SessaoEdicao.EtapaEdicao.TIMES) {
                etapaAtual = "Times";
            } else if (sessao.getEtapa() == SessaoEdicao.EtapaEdicao.GERADORES) {
                etapaAtual = "Geradores";
            } else {
                etapaAtual = "Limites";
            }

            p.sendMessage(ChatUtil.color("&7Etapa atual: &f" + etapaAtual +
                    " &7| Time selecionado: " + sessao.getTimeSelecionado().colorido()));

            // Only the arena's active colors are listed. A team shows COMPLETO when configurado()
            // holds, PARCIAL with its configured field count when only iniciado() holds, and VAZIO
            // otherwise.
            for (CorTime cor : arena.coresAtivas()) {
                TimeArena time = arena.getTime(cor);
                String estado;

                if (time.configurado()) {
                    estado = "&aCOMPLETO";
                } else if (time.iniciado()) {
                    estado = "&ePARCIAL &8(" + time.camposConfigurados() + "/7)";
                } else {
                    estado = "&7VAZIO";
                }

                p.sendMessage(ChatUtil.color("&7- " + cor.colorido() + " &7: " + estado));
            }

            // The summary totals come from the arena manager's own counters, not from the loop
            // above. "Times do modo" shows the arena's effective team limit.
            p.sendMessage(ChatUtil.color(
                    "&7Completos: &f" + arenaManager.countConfiguredTeams(arena) +
                            " &7| Iniciados: &f" + arenaManager.countStartedTeams(arena) +
                            " &7| Parciais: &f" + arenaManager.countPartialTeams(arena) +
                            " &7| Campos: &f" + arenaManager.countConfiguredFields(arena) + "/" + arenaManager.totalFieldsFor(arena) +
                            " &7| Times do modo: &f" + arena.limiteTimesEfetivo()
            ));
            return true;
        }

        // Subcomando de mudança de modo da arena
        if (("mode".equals(sub) || "modo".equals(sub)) && args.length >= 3) {
            Arena arena = arenaManager.getArenaByName(args[1]);
            ModoArena modo = ModoArena.fromNome(args[2]);

            // Both lookups must succeed. An unknown arena and an unknown mode produce the same
            // usage line.
            if (arena == null || modo == null) {
                p.sendMessage(ChatUtil.color("&cUso: /bw modo <arena> <solo|dupla|trio|quarteto>"));
                return true;
            }

            // The mode is set on the arena, the manager refreshes the arena, and all arenas are
            // saved, in that order. The reply reads team limit and capacity afterwards, so it
            // reflects the new mode.
            arena.setModo(modo);
            arenaManager.refreshArena(arena);
            arenaManager.saveArenas();

            p.sendMessage(ChatUtil.color("&aModo da arena alterado para &f" + modo.nomeExibicao() +
                    "&a. &7Times: &f" + arena.limiteTimesEfetivo() +
                    " &7| Capacidade: &f" + arena.capacidadeMaxima()));
            return true;
        }

        // Any subcommand not matched above ends here, including a known word given without its
        // arguments, such as "editar" with no name.
        sendHelp(p);
        return true;
    }

    // =====================
    // AJUDA E MENUS
    // =====================
    private void sendHelp(Player p) {
        p.sendMessage(ChatUtil.color("&8&m------------------------"));
        p.sendMessage(ChatUtil.color("&bComandos BEDWARS"));
        // Each help line is shown only when the player holds the same node that onCommand checks
        // for that command.
        if (hasCommandPermission(p, "rnbw.menu.open")) {
            p.sendMessage(ChatUtil.color("&f/bw"));
            p.sendMessage(ChatUtil.color("&f/bw menu"));
            p.sendMessage(ChatUtil.color("&f/bw arenas"));
        }
        if (hasCommandPermission(p, "rnbw.queue.join")) {
            p.sendMessage(ChatUtil.color("&f/bw entrar <arena>"));
        }
        if (hasCommandPermission(p, "rnbw.queue.leave")) {
            p.sendMessage(ChatUtil.color("&f/l"));
            p.sendMessage(ChatUtil.color("&f/bw sair"));
        }
        if (hasCommandPermission(p, "rnbw.stats.view")) {
            p.sendMessage(ChatUtil.color("&f/bw perfil"));
        }
        if (hasCommandPermission(p, "rnbw.party.use")) {
            p.sendMessage(ChatUtil.color("&f/party <jogador>"));
        }
        if (hasCommandPermission(p, "rnbw.party.use")) {
            p.sendMessage(ChatUtil.color("&f/party puxa"));
        }
        if (hasCommandPermission(p, "rnbw.custom.join")) {
            p.sendMessage(ChatUtil.color("&f/sala custom"));
        }
        if (hasCommandPermission(p, "rnbw.gamemode.self")) {
            p.sendMessage(ChatUtil.color("&f/gm <modo> [jogador]"));
        }

        // The admin header appears only when at least one of the three admin nodes is held.
        if (hasAnyAdminPermission(p)) {
            p.sendMessage(ChatUtil.color("&8--- Admin ---"));
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw criar <nome> [modo] [mapa]"));
                p.sendMessage(ChatUtil.color("&f/bw editar <nome>"));
                p.sendMessage(ChatUtil.color("&f/bw salvar"));
                p.sendMessage(ChatUtil.color("&f/bw deletar <nome>"));
                p.sendMessage(ChatUtil.color("&f/bw listar"));
            }
            if (hasCommandPermission(p, "rnbw.admin.panel")) {
                p.sendMessage(ChatUtil.color("&f/bw admin"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw time <cor>"));
                p.sendMessage(ChatUtil.color("&f/bw times"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw definirlobby"));
                p.sendMessage(ChatUtil.color("&f/bw setlobbyarena <arena>"));
            }
            if (hasCommandPermission(p, "rnbw.reload")) {
                p.sendMessage(ChatUtil.color("&f/bw recarregar"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw modo <arena> <solo|dupla|trio|quarteto>"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw ir <arena>"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw iniciar <arena>"));
                p.sendMessage(ChatUtil.color("&f/bw parar <arena>"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw forja <arena> [velocidade|normal]"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw npc criar <tipo> [id]"));
                p.sendMessage(ChatUtil.color("&f/bw npc remover <tipo>"));
                p.sendMessage(ChatUtil.color("&f/bw npc mover <tipo>"));
                p.sendMessage(ChatUtil.color("&f/bw npc acao <tipo> <acao>"));
                p.sendMessage(ChatUtil.color("&f/bw npc skin <tipo> <nick|minha|padrao>"));
                p.sendMessage(ChatUtil.color("&f/bw npc textura <tipo> <value> [signature]"));
                p.sendMessage(ChatUtil.color("&f/bw npc perfil <tipo> <nome|padrao>"));
                p.sendMessage(ChatUtil.color("&f/bw npc olhar <tipo> <on|off> [raio]"));
                p.sendMessage(ChatUtil.color("&f/bw npc respawn"));
                p.sendMessage(ChatUtil.color("&f/bw npc listar"));
                p.sendMessage(ChatUtil.color("&f/bw npc debug [tipo]"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw holograma criar <tipo> [id] [limite]"));
                p.sendMessage(ChatUtil.color("&f/bw holograma remover <id>"));
                p.sendMessage(ChatUtil.color("&f/bw holograma listar"));
                p.sendMessage(ChatUtil.color("&f/bw holograma atualizar"));
            }
            if (hasCommandPermission(p, "rnbw.arena.setup")) {
                p.sendMessage(ChatUtil.color("&f/bw map import <pastaServidor>"));
                p.sendMessage(ChatUtil.color("&f/bw map load <mapa>"));
                p.sendMessage(ChatUtil.color("&f/bw map unload <mapa>"));
                p.sendMessage(ChatUtil.color("&f/bw map delete <mapa>"));
                p.sendMessage(ChatUtil.color("&f/bw map list"));
                p.sendMessage(ChatUtil.color("&f/bw map arena <arena> <mapa>"));
            }
        }
        p.sendMessage(ChatUtil.color("&8&m------------------------"));
    }


    public void openMainMenu(Player p) {
        // This builds a 27-slot menu. fillBorder covers rows 0 and 2 plus slots 9 and 17 with
        // panes. The items set afterwards replace panes at 4, 20, 22 and 24 and use interior slots
        // 10, 12, 14 and 16.
        Inventory inv = Bukkit.createInventory(null, 27, menuTitle);
        fillBorder(inv, (short) 15);

        List<String> resumo = new ArrayList<>();
        // The summary counts online players, arena players plus spectators, and configured arenas
        // that are waiting or starting.
        resumo.add("&7Online: &f" + Bukkit.getOnlinePlayers().size());
        resumo.add("&7Jogando agora: &f" + countPlayersInGames());
        resumo.add("&7Arenas disponiveis: &f" + countJoinableArenas());
        // The title and level lines, and the profile item in slot 20, are added only when a level
        // manager is set. Without one, slot 20 keeps its border pane.
        if (levelManager != null) {
            resumo.add("&7Titulo: " + levelManager.getTitle(p));
            resumo.add("&7Nivel: " + levelManager.getLevelLabel(p));
        }
        resumo.add("&7Use os modos abaixo para entrar rapido");
        // handleMainMenuClick matches the clickable items by their color-stripped, upper-cased
        // display names. Renaming an item such as "&bPerfil" therefore also requires changing that
        // handler.
        inv.setItem(4, ItemBuilder.create(Material.PAPER, "&eStatus do BEDWARS", resumo.toArray(new String[0])));

        inv.setItem(10, createModeItem(ModoArena.SOLO, (short) 14));
        inv.setItem(12, createModeItem(ModoArena.DUPLA, (short) 11));
        inv.setItem(14, createModeItem(ModoArena.TRIO, (short) 5));
        // SQUAD is the mode behind the "QUARTETO" match in the click handler.
        inv.setItem(16, createModeItem(ModoArena.SQUAD, (short) 4));

        if (levelManager != null) {
            LevelManager.PlayerStats stats = levelManager.getStats(p);
            inv.setItem(20, ItemBuilder.create(
                    Material.EXP_BOTTLE,
                    "&bPerfil",
                    "&7Titulo: " + levelManager.getTitle(p),
                    "&7Nivel: " + levelManager.getLevelLabel(stats),
                    "&7XP: &f" + levelManager.xpIntoLevel(stats) + "/" + levelManager.xpToNextLevel(stats),
                    "&aClique para abrir seu perfil"
            ));
        }
        inv.setItem(22, ItemBuilder.create(
            Material.REDSTONE_COMPARATOR,
            "&6Sala Custom",
            "&7Crie uma sala privada com",
            "&7regras proprias para essa partida",
            "&aClique para abrir"));
        inv.setItem(24, ItemBuilder.create(
        Material.COMPASS,
        "&bLista de Arenas",
        "&7Ver todas as arenas configuradas",
        "&7e escolher manualmente onde jogar",
        "&aClique para abrir"));

        p.openInventory(inv);
    }

    public void openArenasMenu(Player p) {
        // This builds a 54-slot menu. The border leaves rows 1 to 4 and columns 1 to 7, which is
        // 28 interior slots for arena items. The items in slots 4 and 49 replace border panes.
        Inventory inv = Bukkit.createInventory(null, 54, arenasMenuTitle);
        fillBorder(inv, (short) 7);

        inv.setItem(4, ItemBuilder.create(
                Material.PAPER,
                "&eResumo das Arenas",
                "&7Configuradas: &f" + countConfiguredArenas(),
                "&7Disponiveis: &f" + countJoinableArenas(),
                "&7Em partida: &f" + countRunningArenas(),
                "&7Clique em uma arena para entrar"));
        inv.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar", "&7Retornar ao menu principal"));

        List<Arena> arenas = new ArrayList<>();
        for (Arena arena : arenaManager.getArenas()) {
            // Only arenas that report configurada() are listed.
            if (arena.configurada()) {
                arenas.add(arena);
            }
        }

        // Arenas are ordered waiting first, then starting, then running, then every other state,
        // and within each group by mode enum name and then arena name, both ignoring case.
        // Subtracting the ranks cannot overflow because they run only from 0 to 3.
        Collections.sort(arenas, new Comparator<Arena>() {
            @Override
            public int compare(Arena left, Arena right) {
                int stateLeft = stateRank(left);
                int stateRight = stateRank(right);
                if (stateLeft != stateRight) {
                    return stateLeft - stateRight;
                }
                int modoCompare = left.getModo().name().compareToIgnoreCase(right.getModo().name());
                if (modoCompare != 0) {
                    return modoCompare;
                }
                return left.getNome().compareToIgnoreCase(right.getNome());
            }
        });

        List<Integer> slots = interiorSlots(inv.getSize());
        int index = 0;
        for (Arena arena : arenas) {
            // Arenas beyond the 28th interior slot are left out of the menu.
            if (index >= slots.size()) {
                break;
            }
            int slot = slots.get(index++);
            // The item name is "&e" plus the arena name, so stripping colors in
            // handleArenasMenuClick gives back exactly the name used for the join lookup.
            inv.setItem(slot, ItemBuilder.create(
                    stateMaterial(arena),
                    "&e" + arena.getNome(),
                    "&7Mapa: &f" + arena.getMapaNome(),
                    "&7Modo: &f" + arena.getModo().nomeExibicao(),
                    "&7Status: " + stateLabel(arena),
                    "&7Jogadores: &f" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima(),
                    "&7Minimo: &f" + arena.minimoParaIniciar(),
                    "&7Times configurados: &f" + arena.timesConfigurados().size(),
                    "&aClique para entrar"));
        }

        // Slot 22 is an interior slot, so the empty-list notice sits in the middle of the area
        // where arena items would appear.
        if (arenas.isEmpty()) {
            inv.setItem(22, ItemBuilder.create(
                    Material.BARRIER,
                    "&cNenhuma arena disponivel",
                    "&7Nenhuma arena configurada foi encontrada."));
        }

        p.openInventory(inv);
    }

    public boolean handleMainMenuClick(Player p, int slot) {
        // The method returns false only when the slot lies outside the top inventory. Empty slots,
        // items without a display name, and unrecognised names all return true with no action.
        if (slot < 0 || slot >= p.getOpenInventory().getTopInventory().getSize()) return false;
        if (p.getOpenInventory().getTopInventory().getItem(slot) == null) return true;
        if (!p.getOpenInventory().getTopInventory().getItem(slot).hasItemMeta() ||
                !p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().hasDisplayName()) return true;

        // For example, "&6Sala Custom" becomes "SALA CUSTOM". A mode item matches only if its
        // display name resolves to one of the four mode words.
        String nome = ChatUtil.stripColor(
                p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName()).toUpperCase(Locale.ROOT);

        if ("SOLO".equals(nome)) {
            if (arenaMenu != null) arenaMenu.openQueueMenu(p, ModoArena.SOLO);
            return true;
        }
        if ("DUPLA".equals(nome)) {
            if (arenaMenu != null) arenaMenu.openQueueMenu(p, ModoArena.DUPLA);
            return true;
        }
        if ("TRIO".equals(nome)) {
            if (arenaMenu != null) arenaMenu.openQueueMenu(p, ModoArena.TRIO);
            return true;
        }
        if ("QUARTETO".equals(nome)) {
            if (arenaMenu != null) arenaMenu.openQueueMenu(p, ModoArena.SQUAD);
            return true;
        }
        if ("PERFIL".equals(nome)) {
            if (levelManager != null) levelManager.openProfileMenu(p);
            return true;
        }

        if ("SALA CUSTOM".equals(nome)) {
            if (customRoomMenu != null) customRoomMenu.openRoom(p);
            return true;
        }

        if ("LISTA DE ARENAS".equals(nome)) {
            openArenasMenu(p);
            return true;
        }

        return true;
    }

    public boolean handleArenasMenuClick(Player p, int slot) {
        // The guards are the same as in the main-menu handler. Names are not upper-cased here
        // because they go straight to the arena lookup.
        if (slot < 0 || slot >= p.getOpenInventory().getTopInventory().getSize()) return false;
        if (p.getOpenInventory().getTopInventory().getItem(slot) == null) return true;
        if (!p.getOpenInventory().getTopInventory().getItem(slot).hasItemMeta() ||
                !p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().hasDisplayName()) return true;

        String nome = ChatUtil.stripColor(
                p.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName());

        // "Voltar" is checked before the arena lookup, so the back button returns to the main
        // menu.
        if ("Voltar".equalsIgnoreCase(nome)) {
            openMainMenu(p);
            return true;
        }

        // Any other named item, such as a pane or the summary paper, is looked up as an arena name
        // and ignored when none matches. The inventory is closed before the join.
        Arena arena = arenaManager.getArenaByName(nome);
        if (arena != null) {
            p.closeInventory();
            arenaManager.join(p, arena);
        }
        return true;
    }

    // Helpers visuais
    private void fillBorder(Inventory inv, short data) {
        for (int slot = 0; slot < inv.getSize(); slot++) {
            // A slot counts as border when it is in the first or last row, or in column 0 or 8.
            // For 27 slots that gives 0-9 and 17-26. Slots that already hold an item are left as
            // they are.
            boolean border = slot < 9 || slot >= inv.getSize() - 9 || slot % 9 == 0 || slot % 9 == 8;
            if (!border || inv.getItem(slot) != null) continue;
            inv.setItem(slot, ItemBuilder.create(Material.STAINED_GLASS_PANE, 1, data, "&8 ", "&7BEDWARS"));
        }
    }

    /**
     * Counts come from the arena manager's two mode queries. The player total is summed over the second
     * list only.
     */
    private ItemStack createModeItem(ModoArena modo, short data) {
        // The query with false feeds the "disponiveis" line and the one with true feeds the
        // "configuradas" line.
        int countAva = arenaManager.getArenasByMode(modo, false).size();
        int countCfg = arenaManager.getArenasByMode(modo, true).size();
        int jogadores = 0;
        for (Arena a : arenaManager.getArenasByMode(modo, true)) {
            jogadores += a.getJogadores().size();
        }
        return ItemBuilder.create(
                Material.WOOL,
                1,
                data,
                modeColor(modo) + modo.nomeExibicao(),
                "&7Arenas disponiveis: &f" + countAva,
                "&7Arenas configuradas: &f" + countCfg,
                "&7Jogadores nesse modo: &f" + jogadores,
                "&aClique para abrir");
    }

    /**
     * This gives the chat color prefix for each mode's item name. Any mode outside these four gets
     * white.
     */
    private String modeColor(ModoArena modo) {
        switch (modo) {
            case SOLO: return "&c";
            case DUPLA: return "&9";
            case TRIO: return "&a";
            case SQUAD: return "&e";
            default: return "&f";
        }
    }

    private int countPlayersInGames() {
        int jogadores = 0;
        for (Arena arena : arenaManager.getArenas()) {
            // Spectators are counted together with players in the "playing now" total.
            jogadores += arena.getJogadores().size() + arena.getEspectadores().size();
        }
        return jogadores;
    }

    private int countJoinableArenas() {
        int total = 0;
        for (Arena arena : arenaManager.getArenas()) {
            // An arena counts as joinable only when it is configured and also waiting or starting.
            if (arena.configurada() && (arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO)) {
                total++;
            }
        }
        return total;
    }

    private int countConfiguredArenas() {
        int total = 0;
        for (Arena arena : arenaManager.getArenas()) {
            if (arena.configurada()) {
                total++;
            }
        }
        return total;
    }

    private int countRunningArenas() {
        int total = 0;
        for (Arena arena : arenaManager.getArenas()) {
            // Unlike the two counters above, this one does not look at configurada().
            if (arena.getEstado() == ArenaEstado.EM_JOGO || arena.getEstado() == ArenaEstado.FINALIZANDO) {
                total++;
            }
        }
        return total;
    }

    private int stateRank(Arena arena) {
        // The rank is used only by the arena-list sort; every state after EM_JOGO shares rank 3.
        if (arena.getEstado() == ArenaEstado.AGUARDANDO) return 0;
        if (arena.getEstado() == ArenaEstado.INICIANDO) return 1;
        if (arena.getEstado() == ArenaEstado.EM_JOGO) return 2;
        return 3;
    }

    private Material stateMaterial(Arena arena) {
        // Any state outside the four listed cases is shown as a coal block.
        switch (arena.getEstado()) {
            case AGUARDANDO: return Material.EMERALD_BLOCK;
            case INICIANDO: return Material.GOLD_BLOCK;
            case EM_JOGO: return Material.DIAMOND_BLOCK;
            case FINALIZANDO: return Material.REDSTONE_BLOCK;
            default: return Material.COAL_BLOCK;
        }
    }

    private String stateLabel(Arena arena) {
        switch (arena.getEstado()) {
            case AGUARDANDO: return "&aAguardando";
            case INICIANDO: return "&eIniciando";
            case EM_JOGO: return "&cEm partida";
            case FINALIZANDO: return "&6Encerrando";
            // Any state outside the four listed cases is labelled "Em edicao".
            default: return "&7Em edicao";
        }
    }

    private List<Integer> interiorSlots(int size) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) {
            // This uses the same border test as fillBorder, so arena items never land on a pane.
            // For 54 slots it returns 10-16, 19-25, 28-34 and 37-43.
            boolean border = slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8;
            if (!border) slots.add(slot);
        }
        return slots;
    }

    private boolean handlePartyCommand(Player p, String[] args) {
        if (partyManager == null) {
            p.sendMessage(ChatUtil.color("&cSistema de party indisponivel no momento."));
            return true;
        }
        // With no arguments, /party prints the party details from the manager followed by the
        // usage line.
        if (args.length == 0) {
            for (String linha : partyManager.getPartyDetails(p)) {
                p.sendMessage(linha);
            }
            p.sendMessage(ChatUtil.color("&eUse /party <jogador>, /party aceitar, /party recusar, /party sair, /party expulsar <jogador>, /party promover <jogador>, /party chat, /party puxar"));
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("aceitar".equals(sub)) {
            // The inviter name comes from args[1], or is an empty string when none is given, and
            // the choice is left to the party manager.
            partyManager.accept(p, args.length >= 2 ? args[1] : "");
            return true;
        }
        if ("recusar".equals(sub)) {
            partyManager.decline(p);
            return true;
        }
        if ("sair".equals(sub) || "leave".equals(sub)) {
            partyManager.leave(p);
            return true;
        }
        // Kick and promote need a target name. With the word alone, this branch is skipped and
        // "/party expulsar" reaches the invite step below with "expulsar" as the player name.
        if (("expulsar".equals(sub) || "kick".equals(sub)) && args.length >= 2) {
            if (!hasCommandPermission(p, "rnbw.party.use")) {
                denyPermission(p);
                return true;
            }
            // The target must be online. getPlayerExact returns null for anyone else, and that is
            // reported as not found.
            Player alvo = Bukkit.getPlayerExact(args[1]);
            if (alvo == null) {
                p.sendMessage(ChatUtil.color("&cJogador nao encontrado."));
                return true;
            }
            partyManager.kick(p, alvo);
            return true;
        }
        if (("promover".equals(sub) || "lider".equals(sub) || "leader".equals(sub)) && args.length >= 2) {
            if (!hasCommandPermission(p, "rnbw.party.use")) {
                denyPermission(p);
                return true;
            }
            Player alvo = Bukkit.getPlayerExact(args[1]);
            if (alvo == null) {
                p.sendMessage(ChatUtil.color("&cJogador nao encontrado."));
                return true;
            }
            partyManager.promote(p, alvo);
            return true;
        }
        if ("chat".equals(sub)) {
            if (!hasCommandPermission(p, "rnbw.party.use")) {
                denyPermission(p);
                return true;
            }
            partyManager.toggleChat(p);
            return true;
        }
        if ("puxa".equals(sub) || "puxar".equals(sub) || "pull".equals(sub)) {
            if (!hasCommandPermission(p, "rnbw.party.use")) {
                denyPermission(p);
                return true;
            }
            partyManager.pullParty(p);
            return true;
        }
        if (!hasCommandPermission(p, "rnbw.party.use")) {
            denyPermission(p);
            return true;
        }
        // Any first word not matched above is treated as the name of an online player to invite.
        Player alvo = Bukkit.getPlayerExact(args[0]);
        if (alvo == null) {
            p.sendMessage(ChatUtil.color("&cJogador nao encontrado."));
            return true;
        }
        partyManager.invite(p, alvo);
        return true;
    }

    private boolean handleSalaCommand(Player p, String[] args) {
        if (customRoomMenu == null) {
            p.sendMessage(ChatUtil.color("&cSistema de sala custom indisponivel no momento."));
            return true;
        }
        // No argument, "custom" or "menu" (in any case) all open the custom room. Any other word
        // gets the usage hint.
        if (args.length == 0 || "custom".equalsIgnoreCase(args[0])) {
            customRoomMenu.openRoom(p);
            return true;
        }
        if ("menu".equalsIgnoreCase(args[0])) {
            customRoomMenu.openRoom(p);
            return true;
        }
        p.sendMessage(ChatUtil.color("&eUse /sala custom"));
        return true;
    }

    /**
     * An empty or null name shows the sender's own stats. An online exact match is preferred over
     * the offline lookup. An offline result with no name, or that has never played, is treated as
     * unknown (Bukkit's getOfflinePlayer(String) always carries the name).
     */
    private boolean handleStatsCommand(Player p, String alvoNome) {
        if (levelManager == null) {
            p.sendMessage(ChatUtil.color("&cSistema de stats indisponivel no momento."));
            return true;
        }
        OfflinePlayer alvo;
        if (alvoNome == null || alvoNome.trim().isEmpty()) {
            alvo = p;
        } else {
            Player online = Bukkit.getPlayerExact(alvoNome);
            if (online != null) {
                alvo = online;
            } else {
                alvo = Bukkit.getOfflinePlayer(alvoNome);
                if (alvo == null || alvo.getName() == null || !alvo.hasPlayedBefore()) {
                    p.sendMessage(ChatUtil.color("&cJogador nao encontrado."));
                    return true;
                }
            }
        }

        // The lines come ready from the level manager and are sent without color translation.
        for (String linha : levelManager.buildStatsLines(alvo)) {
            p.sendMessage(linha);
        }
        return true;
    }

    private boolean handleGamemodeCommand(Player p, String[] args) {
        // The self node is needed for any use. Targeting another player also needs the others
        // node, so "/gm 1 <jogador>" requires both.
        if (!hasCommandPermission(p, "rnbw.gamemode.self")) {
            denyPermission(p);
            return true;
        }
        if (args.length == 0) {
            p.sendMessage(ChatUtil.color("&eUse: /gm <0|1|2|3|survival|creative|adventure|spectator> [jogador]"));
            return true;
        }
        org.bukkit.GameMode modo = parseGameMode(args[0]);
        if (modo == null) {
            p.sendMessage(ChatUtil.color("&cModo invalido. Use 0, 1, 2, 3, survival, creative, adventure ou spectator."));
            return true;
        }
        Player alvo = p;
        if (args.length >= 2) {
            if (!hasCommandPermission(p, "rnbw.gamemode.others")) {
                denyPermission(p);
                return true;
            }
            alvo = Bukkit.getPlayerExact(args[1]);
            if (alvo == null) {
                p.sendMessage(ChatUtil.color("&cJogador nao encontrado."));
                return true;
            }
        }
        // The target always gets a notice. The sender gets a second confirmation only when the
        // target is someone else, compared by UUID.
        alvo.setGameMode(modo);
        alvo.sendMessage(ChatUtil.color("&aSeu modo de jogo foi alterado para &f" + gameModeName(modo) + "&a."));
        if (!alvo.getUniqueId().equals(p.getUniqueId())) {
            p.sendMessage(ChatUtil.color("&aModo de jogo de &f" + alvo.getName() + " &aalterado para &f" + gameModeName(modo) + "&a."));
        }
        return true;
    }

    private org.bukkit.GameMode parseGameMode(String modo) {
        // Input is trimmed and lowercased, so " Creative " works. Numbers, short forms, and
        // English and Portuguese names are accepted, and anything else, including null, returns
        // null.
        String valor = modo == null ? "" : modo.trim().toLowerCase(Locale.ROOT);
        if ("0".equals(valor) || "s".equals(valor) || "survival".equals(valor) || "sobrevivencia".equals(valor)) {
            return org.bukkit.GameMode.SURVIVAL;
        }
        if ("1".equals(valor) || "c".equals(valor) || "creative".equals(valor) || "criativo".equals(valor)) {
            return org.bukkit.GameMode.CREATIVE;
        }
        if ("2".equals(valor) || "a".equals(valor) || "adventure".equals(valor) || "aventura".equals(valor)) {
            return org.bukkit.GameMode.ADVENTURE;
        }
        if ("3".equals(valor) || "sp".equals(valor) || "spectator".equals(valor) || "espectador".equals(valor)) {
            return org.bukkit.GameMode.SPECTATOR;
        }
        return null;
    }

    private String gameModeName(org.bukkit.GameMode modo) {
        if (modo == org.bukkit.GameMode.CREATIVE) return "Criativo";
        if (modo == org.bukkit.GameMode.ADVENTURE) return "Aventura";
        if (modo == org.bukkit.GameMode.SPECTATOR) return "Espectador";
        // Any mode not matched above, which includes SURVIVAL, is named "Sobrevivencia".
        return "Sobrevivencia";
    }

    private boolean hasCommandPermission(CommandSender sender, String permission) {
        // This null-safe wrapper is what every permission check in this class goes through.
        return sender != null && checkPermission(sender, permission);
    }

    private void denyPermission(Player player) {
        if (player != null) {
            player.sendMessage(ChatUtil.color("&cSem permissao."));
        }
    }

    private boolean hasAnyAdminPermission(CommandSender sender) {
        if (sender == null) return false;
        // The method returns true as soon as any of the three admin nodes passes, so the set's
        // iteration order does not affect the result.
        Set<String> nodes = new HashSet<String>();
        nodes.add("rnbw.admin.panel");
        nodes.add("rnbw.arena.setup");
        nodes.add("rnbw.reload");
        for (String node : nodes) {
            if (checkPermission(sender, node)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Players are checked through the level manager's permission-or-tag lookup whenever it is
     * set; other senders, or all senders when it is missing, fall back to plain Bukkit
     * permissions. A null or blank node is always denied.
     */
    private boolean checkPermission(CommandSender sender, String permission) {
        if (sender == null || permission == null || permission.trim().isEmpty()) {
            return false;
        }
        if (sender instanceof Player && levelManager != null) {
            return levelManager.hasPermissionOrTag((Player) sender, permission);
        }
        return sender.hasPermission(permission);
    }

    private String permissionForCommand(String sub) {
        // This maps an admin subcommand to its node, and returns null for player subcommands and
        // unknown words. Here "remover", "listar" and "list" refer to arena deletion and listing.
        // onTabComplete also uses it to hide completions.
        if (sub == null) return null;
        String value = sub.toLowerCase(Locale.ROOT);
        if ("admin".equals(value) || "painel".equals(value) || "adm".equals(value)) return "rnbw.admin.panel";
        if ("criar".equals(value) || "create".equals(value)
                || "deletar".equals(value) || "delete".equals(value) || "remover".equals(value)
                || "listar".equals(value) || "list".equals(value)) return "rnbw.arena.setup";
        if ("editar".equals(value) || "edit".equals(value)
                || "salvar".equals(value) || "save".equals(value)
                || "time".equals(value) || "equipe".equals(value)
                || "times".equals(value) || "status".equals(value)) return "rnbw.arena.setup";
        if ("setlobby".equals(value) || "setbedwarslobby".equals(value) || "definirlobby".equals(value)
                || "setlobbyarena".equals(value) || "lobbyarena".equals(value) || "definirlobbyarena".equals(value)) return "rnbw.arena.setup";
        if ("reload".equals(value) || "recarregar".equals(value)) return "rnbw.reload";
        if ("modo".equals(value) || "mode".equals(value)) return "rnbw.arena.setup";
        if ("ir".equals(value) || "tparena".equals(value)) return "rnbw.arena.setup";
        if ("iniciar".equals(value) || "start".equals(value) || "forcarinicio".equals(value)
                || "parar".equals(value) || "stop".equals(value)) return "rnbw.arena.setup";
        if ("forja".equals(value)) return "rnbw.arena.setup";
        if ("map".equals(value) || "mapa".equals(value)) return "rnbw.arena.setup";
        if ("npc".equals(value)) return "rnbw.arena.setup";
        if ("holograma".equals(value) || "hologramas".equals(value)) return "rnbw.arena.setup";
        return null;
    }

    private String permissionForAlias(String sub) {
        // These are the player-level nodes that onCommand checks inline for these subcommands;
        // this table is read only by onTabComplete.
        if (sub == null) return null;
        String value = sub.toLowerCase(Locale.ROOT);
        if ("menu".equals(value) || "arenas".equals(value)) return "rnbw.menu.open";
        if ("perfil".equals(value) || "stats".equals(value)) return "rnbw.stats.view";
        if ("join".equals(value) || "entrar".equals(value)) return "rnbw.queue.join";
        if ("leave".equals(value) || "sair".equals(value)) return "rnbw.queue.leave";
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // gm, party, stats and sala are handled by command name, and every other command falls
        // through to the /bw completions. Any case not matched returns an empty list.
        List<String> list = new ArrayList<>();
        String cmd = command.getName();
        if ("gm".equalsIgnoreCase(cmd)) {
            // gm suggestions need the self node, and player names for the second word also need
            // the others node.
            if (!hasCommandPermission(sender, "rnbw.gamemode.self")) return Collections.emptyList();
            if (args.length == 1) {
                list.add("0");
                list.add("1");
                list.add("2");
                list.add("3");
                list.add("survival");
                list.add("creative");
                list.add("adventure");
                list.add("spectator");
                return filterByPrefix(args[0], list);
            }
            if (args.length == 2 && hasCommandPermission(sender, "rnbw.gamemode.others")) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    list.add(online.getName());
                }
                return filterByPrefix(args[1], list);
            }
            return Collections.emptyList();
        }
        if ("party".equalsIgnoreCase(cmd)) {
            if (!hasCommandPermission(sender, "rnbw.party.use")) return Collections.emptyList();
            if (args.length == 1) {
                list.add("aceitar");
                list.add("recusar");
                list.add("sair");
                if (hasCommandPermission(sender, "rnbw.party.use")) {
                    list.add("expulsar");
                    list.add("promover");
                }
                if (hasCommandPermission(sender, "rnbw.party.use")) {
                    list.add("chat");
                }
                if (hasCommandPermission(sender, "rnbw.party.use")) {
                    list.add("puxa");
                    list.add("puxar");
                }
                if (hasCommandPermission(sender, "rnbw.party.use")) {
                    for (Player online : Bukkit.getOnlinePlayers()) {
                        list.add(online.getName());
                    }
                }
                return filterByPrefix(args[0], list);
            }
            // For the second word, kick and promote suggest online names behind the party node,
            // and accept suggests online names as well.
            if (args.length == 2 && ("expulsar".equalsIgnoreCase(args[0]) || "promover".equalsIgnoreCase(args[0]) || "aceitar".equalsIgnoreCase(args[0]))) {
                if ("expulsar".equalsIgnoreCase(args[0]) || "promover".equalsIgnoreCase(args[0])) {
                    if (!hasCommandPermission(sender, "rnbw.party.use")) return Collections.emptyList();
                }
                for (Player online : Bukkit.getOnlinePlayers()) {
                    list.add(online.getName());
                }
                return filterByPrefix(args[1], list);
            }
            return Collections.emptyList();
        }
        if ("stats".equalsIgnoreCase(cmd)) {
            if (!hasCommandPermission(sender, "rnbw.stats.view")) return Collections.emptyList();
            if (args.length == 1) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    list.add(online.getName());
                }
                return filterByPrefix(args[0], list);
            }
            return Collections.emptyList();
        }

        if ("sala".equalsIgnoreCase(cmd)) {
            if (!hasCommandPermission(sender, "rnbw.custom.join")) return Collections.emptyList();
            if (args.length == 1) {
                list.add("custom");
                list.add("menu");
                return filterByPrefix(args[0], list);
            }
            return Collections.emptyList();
        }
        // Before any /bw suggestion, args[0] is checked against both node tables. A sender without
        // rnbw.arena.setup typing "/bw npc " therefore gets nothing.
        if (args.length >= 1) {
            String aliasPerm = permissionForAlias(args[0]);
            if (aliasPerm != null && !hasCommandPermission(sender, aliasPerm)) return Collections.emptyList();
            String cmdPerm = permissionForCommand(args[0]);
            if (cmdPerm != null && !hasCommandPermission(sender, cmdPerm)) return Collections.emptyList();
        }

        // First-word suggestions include each alias only for senders who hold its node.
        if (args.length == 1) {
            if (hasCommandPermission(sender, "rnbw.menu.open")) {
                list.add("menu");
                list.add("arenas");
            }
            if (hasCommandPermission(sender, "rnbw.stats.view")) {
                list.add("perfil");
                list.add("stats");
            }
            if (hasCommandPermission(sender, "rnbw.queue.join")) {
                list.add("entrar");
                list.add("join");
            }
            if (hasCommandPermission(sender, "rnbw.queue.leave")) {
                list.add("sair");
                list.add("leave");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("criar");
                list.add("editar");
                list.add("salvar");
                list.add("deletar");
                list.add("listar");
                list.add("create");
                list.add("edit");
                list.add("save");
                list.add("delete");
                list.add("list");
            }
            if (hasCommandPermission(sender, "rnbw.admin.panel")) {
                list.add("admin");
                list.add("painel");
                list.add("adm");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("time");
                list.add("equipe");
                list.add("times");
                list.add("status");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("setlobbyarena");
                list.add("lobbyarena");
                list.add("definirlobbyarena");
                list.add("setlobby");
                list.add("definirlobby");
            }
            if (hasCommandPermission(sender, "rnbw.reload")) {
                list.add("recarregar");
                list.add("reload");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("modo");
                list.add("mode");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("ir");
                list.add("tparena");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("iniciar");
                list.add("start");
                list.add("forcarinicio");
                list.add("parar");
                list.add("stop");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("forja");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("npc");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("map");
            }
            if (hasCommandPermission(sender, "rnbw.arena.setup")) {
                list.add("holograma");
            }
            return filterByPrefix(args[0], list);
        }

        // These team colors are the same ones named in onCommand's invalid-team message.
        if (args.length == 2 && ("time".equalsIgnoreCase(args[0]) || "equipe".equalsIgnoreCase(args[0]))) {
            list.add("azul");
            list.add("vermelho");
            list.add("verde");
            list.add("amarelo");
            list.add("aqua");
            list.add("branco");
            list.add("rosa");
            list.add("cinza");
            return filterByPrefix(args[1], list);
        }

        // For these subcommands the second word is an arena name, except for stats, which suggests
        // online players.
        if (args.length == 2 &&
                ("join".equalsIgnoreCase(args[0]) || "entrar".equalsIgnoreCase(args[0]) || "stats".equalsIgnoreCase(args[0]) ||
                        "edit".equalsIgnoreCase(args[0]) || "editar".equalsIgnoreCase(args[0]) ||
                        "delete".equalsIgnoreCase(args[0]) || "deletar".equalsIgnoreCase(args[0]) || "remover".equalsIgnoreCase(args[0]) ||
                        "setlobbyarena".equalsIgnoreCase(args[0]) || "lobbyarena".equalsIgnoreCase(args[0]) || "definirlobbyarena".equalsIgnoreCase(args[0]) ||
                        "mode".equalsIgnoreCase(args[0]) || "modo".equalsIgnoreCase(args[0]) ||
                        "start".equalsIgnoreCase(args[0]) || "iniciar".equalsIgnoreCase(args[0]) || "forcarinicio".equalsIgnoreCase(args[0]) ||
                        "stop".equalsIgnoreCase(args[0]) || "parar".equalsIgnoreCase(args[0]) ||
                        "forja".equalsIgnoreCase(args[0]) ||
                        "ir".equalsIgnoreCase(args[0]) || "tparena".equalsIgnoreCase(args[0]))) {
            if ("stats".equalsIgnoreCase(args[0])) {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    list.add(online.getName());
                }
            } else {
                for (Arena arena : arenaManager.getArenas()) {
                    list.add(arena.getNome());
                }
            }
            return filterByPrefix(args[1], list);
        }

        // These are the mode words for the third word, with "squad" offered in addition to
        // "quarteto".
        if (args.length == 3 && ("mode".equalsIgnoreCase(args[0]) || "modo".equalsIgnoreCase(args[0]))) {
            list.add("solo");
            list.add("dupla");
            list.add("trio");
            list.add("quarteto");
            list.add("squad");
            return filterByPrefix(args[2], list);
        }

        // For create, the third and fourth words may each be a mode or a map, matching the free
        // order the create parser accepts.
        if (args.length == 3 && ("create".equalsIgnoreCase(args[0]) || "criar".equalsIgnoreCase(args[0]))) {
            list.add("solo");
            list.add("dupla");
            list.add("trio");
            list.add("quarteto");
            list.add("squad");
            if (worldManager != null) {
                list.addAll(worldManager.listMaps());
            }
            return filterByPrefix(args[2], list);
        }

        if (args.length == 4 && ("create".equalsIgnoreCase(args[0]) || "criar".equalsIgnoreCase(args[0]))) {
            list.add("solo");
            list.add("dupla");
            list.add("trio");
            list.add("quarteto");
            list.add("squad");
            if (worldManager != null) {
                list.addAll(worldManager.listMaps());
            }
            return filterByPrefix(args[3], list);
        }

        if (args.length == 3 && "forja".equalsIgnoreCase(args[0])) {
            list.add("1.0");
            list.add("1.5");
            list.add("2.0");
            list.add("3.0");
            list.add("normal");
            list.add("reset");
            return filterByPrefix(args[2], list);
        }

        if (args.length == 2 && ("map".equalsIgnoreCase(args[0]) || "mapa".equalsIgnoreCase(args[0]))) {
            list.add("import");
            list.add("load");
            list.add("unload");
            list.add("delete");
            list.add("list");
            list.add("arena");
            return filterByPrefix(args[1], list);
        }

        // load, unload and delete suggest internal maps, while arena suggests arena names and then
        // map names at the fourth word.
        if (args.length == 3 && ("map".equalsIgnoreCase(args[0]) || "mapa".equalsIgnoreCase(args[0]))) {
            String mapAction = args[1].toLowerCase(Locale.ROOT);
            if ("load".equals(mapAction) || "unload".equals(mapAction) || "delete".equals(mapAction)) {
                if (worldManager != null) {
                    list.addAll(worldManager.listMaps());
                }
                return filterByPrefix(args[2], list);
            }
            if ("arena".equals(mapAction)) {
                for (Arena arena : arenaManager.getArenas()) {
                    list.add(arena.getNome());
                }
                return filterByPrefix(args[2], list);
            }
        }

        if (args.length == 4 && ("map".equalsIgnoreCase(args[0]) || "mapa".equalsIgnoreCase(args[0])) && "arena".equalsIgnoreCase(args[1])) {
            if (worldManager != null) list.addAll(worldManager.listMaps());
            return filterByPrefix(args[3], list);
        }

        if (args.length == 2 && "npc".equalsIgnoreCase(args[0])) {
            list.add("criar");
            list.add("remover");
            list.add("mover");
            list.add("acao");
            list.add("skin");
            list.add("perfil");
            list.add("olhar");
            list.add("texture");
            list.add("textura");
            list.add("respawn");
            list.add("listar");
            list.add("debug");
            list.add("create");
            list.add("remove");
            list.add("move");
            list.add("action");
            list.add("list");
            return filterByPrefix(args[1], list);
        }

        if (args.length == 2 && ("holograma".equalsIgnoreCase(args[0]) || "hologramas".equalsIgnoreCase(args[0]))) {
            list.add("criar");
            list.add("remover");
            list.add("listar");
            list.add("atualizar");
            return filterByPrefix(args[1], list);
        }

        if (args.length == 3 && ("holograma".equalsIgnoreCase(args[0]) || "hologramas".equalsIgnoreCase(args[0]))
                && ("criar".equalsIgnoreCase(args[1]) || "create".equalsIgnoreCase(args[1]) || "add".equalsIgnoreCase(args[1]))) {
            list.add("top_nivel");
            list.add("top_rank");
            list.add("top_camas");
            list.add("top_kills");
            list.add("top_vitorias");
            return filterByPrefix(args[2], list);
        }

        if (args.length == 3 && ("holograma".equalsIgnoreCase(args[0]) || "hologramas".equalsIgnoreCase(args[0]))
                && ("remover".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1]) || "delete".equalsIgnoreCase(args[1]))
                && rankingHologram != null) {
            list.addAll(rankingHologram.getRankingNames());
            return filterByPrefix(args[2], list);
        }

        // NPC type names are offered in upper case. filterByPrefix compares ignoring case, so "lo"
        // still matches "LOBBY_PRINCIPAL".
        if (args.length == 3 && "npc".equalsIgnoreCase(args[0])
                && ("create".equalsIgnoreCase(args[1]) || "criar".equalsIgnoreCase(args[1]) || "remove".equalsIgnoreCase(args[1]) || "remover".equalsIgnoreCase(args[1])
                || "move".equalsIgnoreCase(args[1]) || "mover".equalsIgnoreCase(args[1])
                || "action".equalsIgnoreCase(args[1]) || "acao".equalsIgnoreCase(args[1])
                || "debug".equalsIgnoreCase(args[1])
                || "skin".equalsIgnoreCase(args[1])
                || "perfil".equalsIgnoreCase(args[1]) || "profile".equalsIgnoreCase(args[1])
                || "look".equalsIgnoreCase(args[1]) || "olhar".equalsIgnoreCase(args[1])
                || "texture".equalsIgnoreCase(args[1]) || "textura".equalsIgnoreCase(args[1]))) {
            list.add("LOBBY_PRINCIPAL");
            list.add("ARENAS");
            list.add("LOJA");
            list.add("UPGRADES");
            list.add("SAIR");
            list.add("SOLO");
            list.add("DUPLA");
            list.add("TRIO");
            list.add("QUARTETO");
            return filterByPrefix(args[2], list);
        }

        // These are suggested action strings for the fourth word; the command itself accepts any
        // text here.
        if (args.length == 4 && "npc".equalsIgnoreCase(args[0])
                && ("action".equalsIgnoreCase(args[1]) || "acao".equalsIgnoreCase(args[1]))) {
            list.add("lobby_global");
            list.add("menu");
            list.add("arenas");
            list.add("fila:solo");
            list.add("fila:dupla");
            list.add("fila:trio");
            list.add("fila:quarteto");
            list.add("comando:bw");
            return filterByPrefix(args[3], list);
        }

        if (args.length == 4 && "npc".equalsIgnoreCase(args[0]) && "skin".equalsIgnoreCase(args[1])) {
            list.add("minha");
            list.add("padrao");
            for (Player online : Bukkit.getOnlinePlayers()) {
                list.add(online.getName());
            }
            return filterByPrefix(args[3], list);
        }

        if (args.length == 4 && "npc".equalsIgnoreCase(args[0]) && ("look".equalsIgnoreCase(args[1]) || "olhar".equalsIgnoreCase(args[1]))) {
            list.add("on");
            list.add("off");
            list.add("ligado");
            list.add("desligado");
            return filterByPrefix(args[3], list);
        }

        if (args.length == 5 && "npc".equalsIgnoreCase(args[0]) && ("look".equalsIgnoreCase(args[1]) || "olhar".equalsIgnoreCase(args[1]))) {
            list.add("3.5");
            list.add("4.5");
            list.add("6.0");
            list.add("8.0");
            return filterByPrefix(args[4], list);
        }

        return Collections.emptyList();
    }

    // Tenta levar o jogador ao lobby principal usando outros plugins via reflexao
    private boolean teleportToLobby(Player player) {
        // This tries, in order, a lobby plugin's teleport method, then its location getter that
        // takes the player, then a second plugin's location getter. A plugin call counts only when
        // it returns Boolean true or a Location with a non-null world; any reflection failure
        // falls through to the next step.
        if (player == null) {
            return false;
        }

        Plugin lobby = Bukkit.getPluginManager().getPlugin("RNLobby");
        if (lobby != null && lobby.isEnabled()) {
            try {
                // getMethod finds only public methods. An exception from the lookup or from the
                // invoked method is swallowed, and the location getter is tried next.
                Method method = lobby.getClass().getMethod("teleportToMainLobby", Player.class);
                Object result = method.invoke(lobby, player);
                if (result instanceof Boolean && ((Boolean) result).booleanValue()) {
                    return true;
                }
            } catch (Exception ignored) {
            }

            Location location = getLocationWithArgs(lobby, "getMainLobbyLocation", new Class<?>[]{Player.class}, player);
            if (location != null && location.getWorld() != null) {
                player.teleport(location);
                return true;
            }
        }

        Plugin soup = Bukkit.getPluginManager().getPlugin("RNSoup");
        if (soup != null && soup.isEnabled()) {
            Location location = getLocationNoArgs(soup, "getMainLobbyLocation");
            if (location != null && location.getWorld() != null) {
                player.teleport(location);
                return true;
            }
        }

        return false;
    }

    private boolean tryBfLobbyShortcut(Player player) {
        // Returns true only when the plugin looked up by name is enabled and its shortcut method
        // returns Boolean true. A missing method, an exception, or any other result gives false.
        if (player == null) return false;
        Plugin bf = Bukkit.getPluginManager().getPlugin("BF");
        if (bf == null || !bf.isEnabled()) return false;
        Object result = invokeMethod(bf, "handleLobbyShortcut", new Class<?>[]{Player.class}, player);
        return result instanceof Boolean && ((Boolean) result).booleanValue();
    }

    // Sai da partida ou fila do plugin de duelos e volta ao lobby correspondente
    private boolean returnToDuelsLobby(Player player) {
        if (player == null) return false;
        Plugin soup = Bukkit.getPluginManager().getPlugin("RNSoup");
        if (soup == null || !soup.isEnabled()) return false;

        // Any running match is forfeited, and the player is removed from the queue, before the
        // outcome is chosen. A non-null match marks a left match, and forfeit's own result is not
        // checked.
        Object matchManager = invokeNoArgs(soup, "getMatchManager");
        boolean foiPartidaCancelada = false;
        if (matchManager != null) {
            Object match = invokeMethod(matchManager, "getMatch", new Class<?>[]{Player.class}, player);
            if (match != null) {
                foiPartidaCancelada = true;
                invokeMethod(matchManager, "forfeit", new Class<?>[]{Player.class}, player);
            }
        }

        boolean removeuFila = false;
        Object queueManager = invokeNoArgs(soup, "getQueueManager");
        if (queueManager != null) {
            Object result = invokeMethod(queueManager, "leaveQueue", new Class<?>[]{Player.class}, player);
            removeuFila = result instanceof Boolean && ((Boolean) result).booleanValue();
        }

        Location duelsLobby = getLocationNoArgs(soup, "getDuelsLobbyLocation");
        Location mainLobby = getLocationNoArgs(soup, "getMainLobbyLocation");
        int radius = getDuelsProtectionRadius(soup);
        // With the default radius of 120, the player counts as inside when in the same world
        // (names compared ignoring case) and within a squared distance of 14400 of the duels
        // lobby.
        boolean inDuelsLobby = isWithinRadius(player, duelsLobby, radius);

        // Priority order: a forfeited match always returns the player to the duels lobby;
        // otherwise a player already in the duels lobby goes to the main lobby; otherwise leaving
        // the queue returns the player to the duels lobby. Teleports skip a location without a
        // world, but the message is still sent. Only when none of these applies does the method
        // return false.
        if (foiPartidaCancelada) {
            if (duelsLobby != null && duelsLobby.getWorld() != null) {
                player.teleport(duelsLobby);
            }
            player.sendMessage(ChatUtil.color("&eVoce saiu da partida e voltou ao lobby do DUELS."));
            return true;
        }

        if (inDuelsLobby) {
            if (mainLobby != null && mainLobby.getWorld() != null) {
                player.teleport(mainLobby);
                player.sendMessage(ChatUtil.color("&aVoce voltou ao lobby principal."));
            } else {
                player.sendMessage(ChatUtil.color("&cLobby principal do DUELS nao configurado."));
            }
            return true;
        }

        if (removeuFila) {
            if (duelsLobby != null && duelsLobby.getWorld() != null) {
                player.teleport(duelsLobby);
            }
            player.sendMessage(ChatUtil.color("&eVoce saiu da fila e voltou ao lobby do DUELS."));
            return true;
        }

        return false;
    }

    private int getDuelsProtectionRadius(Plugin duels) {
        // Plugins that are not a JavaPlugin get 120. Otherwise the config value, defaulting to
        // 120, is raised to at least 10, so a configured 5 becomes 10.
        if (!(duels instanceof JavaPlugin)) return 120;
        return Math.max(10, ((JavaPlugin) duels).getConfig().getInt("lobbies.duels-protection.radius", 120));
    }

    private boolean isWithinRadius(Player player, Location center, int radius) {
        // A missing center, a missing world, or a different world returns false. Squared distances
        // are compared so no square root is needed.
        if (player == null || center == null || center.getWorld() == null || player.getWorld() == null) return false;
        if (!player.getWorld().getName().equalsIgnoreCase(center.getWorld().getName())) return false;
        return player.getLocation().distanceSquared(center) <= radius * radius;
    }

    private Object invokeNoArgs(Object target, String methodName) {
        return invokeMethod(target, methodName, new Class<?>[0]);
    }

    private Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        // Returns null when the target or name is missing or blank, when no public method with
        // those parameter types exists, or when it throws. A method that returns null cannot be
        // told apart from a failure.
        if (target == null || methodName == null || methodName.trim().isEmpty()) return null;
        try {
            Method method = target.getClass().getMethod(methodName, parameterTypes);
            return method.invoke(target, args);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Location getLocationNoArgs(Object target, String methodName) {
        Object result = invokeNoArgs(target, methodName);
        // Any result that is not a Location, including null, becomes null.
        return result instanceof Location ? (Location) result : null;
    }

    private Location getLocationWithArgs(Object target, String methodName, Class<?>[] parameterTypes, Object... args) {
        // Same as the no-argument variant, but forwards parameter types and arguments; a
        // non-Location result becomes null.
        Object result = invokeMethod(target, methodName, parameterTypes, args);
        return result instanceof Location ? (Location) result : null;
    }

    private List<String> filterByPrefix(String prefix, List<String> options) {
        // This is a case-insensitive prefix match that keeps list order and drops exact repeats,
        // so a player named "sair" appears once next to the "sair" subcommand. For example, prefix
        // "Cr" over "criar" and "create" returns both. An empty prefix returns every option.
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> filtered = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lowerPrefix) && !filtered.contains(option)) {
                filtered.add(option);
            }
        }
        return filtered;
    }
}
