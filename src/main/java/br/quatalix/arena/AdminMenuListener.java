/*
 * Builds the admin chest-inventory menus for arenas, forge speed, preview maps, lobby NPCs, the
 * shop and team upgrades, and turns clicks in them into edits on the managers and the YAML
 * configs. The open* methods fill a bordered inventory with buttons at fixed slots, and several of
 * them record the player's current selection (arena, NPC type, shop item, upgrade key, list page)
 * in per-UUID maps. handleMenuClick matches the clicked inventory's title, checks permission and
 * routes the slot to a per-menu handler that reads that selection back. Edits that need text close
 * the menu and park a PendingInput; onChat takes the next chat line, cancels it and applies it on
 * the server thread before reopening the editor. Config edits are saved and pushed into the shop,
 * upgrade or forge managers at once, and all per-player state is dropped on quit.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.ModoArena;
import br.quatalix.tracking.MenuType;
import br.quatalix.tracking.Npc;
import br.quatalix.tracking.ScoreboardManager;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;
import br.quatalix.util.MaterialUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class AdminMenuListener implements Listener {

    /**
     * Colored menu titles. handleMenuClick and isAdminMenuTitle compare their color-stripped text
     * case-insensitively with the clicked inventory's title, and the first match in
     * handleMenuClick wins. Each title must therefore stay distinct after stripping, or clicks in
     * one menu would be routed to another menu's handler.
     */
    public static final String PANEL_TITLE = ChatUtil.colorize("&8Painel Admin BEDWARS");
    public static final String ARENAS_TITLE = ChatUtil.colorize("&8Admin: Arenas");
    public static final String ARENA_TITLE = ChatUtil.colorize("&8Painel da Arena");
    public static final String FORGE_TITLE = ChatUtil.colorize("&8Painel da Forja");
    public static final String MAPS_TITLE = ChatUtil.colorize("&8Mapas Internos");
    public static final String NPC_LIST_TITLE = ChatUtil.colorize("&8NPCs do BEDWARS");
    public static final String NPC_EDITOR_TITLE = ChatUtil.colorize("&8NPC: Editor");
    public static final String SHOP_EDITOR_TITLE = ChatUtil.colorize("&8Editor da Loja");
    public static final String SHOP_ITEM_TITLE = ChatUtil.colorize("&8Editor: Item da Loja");
    public static final String UPGRADE_EDITOR_TITLE = ChatUtil.colorize("&8Editor de Upgrades");
    public static final String UPGRADE_ITEM_TITLE = ChatUtil.colorize("&8Editor: Upgrade/Trap");

    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final ArenaGeneratorManager forgeManager;
    private final WorldManager mapManager;
    private final ScoreboardManager npcManager;
    private final ShopManager shopManager;
    private final UpgradeShop upgradeShop;
    /**
     * Arena whose panel the player opened last, stored as its lowercased name. selectedArena
     * resolves it through arenaManager.getArenaByName on every click. When that returns null, the
     * arena and forge handlers send the player back to the arena list instead of acting.
     */
    private final Map<UUID, String> selectedArenaNames = new HashMap<UUID, String>();
    /**
     * NPC type whose editor the player opened last; every button in handleNpcEditorClick acts on
     * this type.
     */
    private final Map<UUID, MenuType> selectedNpcTypes = new HashMap<UUID, MenuType>();
    /**
     * Shop item key opened in the item editor. It is re-validated on each click, and the list
     * reopens when the key no longer exists under itens.
     */
    private final Map<UUID, String> selectedShopItems = new HashMap<UUID, String>();
    /**
     * Upgrade or trap key opened in the upgrade editor. It is re-checked against both config
     * sections on each click.
     */
    private final Map<UUID, String> selectedUpgrades = new HashMap<UUID, String>();
    /**
     * Last shop list page shown to each player, stored after clamping. openShopMenu resumes from
     * it, and the arrow slots step from it.
     */
    private final Map<UUID, Integer> shopPages = new HashMap<UUID, Integer>();
    /**
     * Last upgrade list page per player, kept under the same rules as shopPages.
     */
    private final Map<UUID, Integer> upgradePages = new HashMap<UUID, Integer>();
    /**
     * Chat prompt each player is answering. It is the only map that onChat reads on the
     * asynchronous chat thread, and it is a ConcurrentHashMap. remove() there reads and clears it
     * in one step, so exactly one message answers a prompt. Putting a new prompt replaces any
     * older one.
     */
    private final Map<UUID, PendingInput> pendingInputs = new ConcurrentHashMap<UUID, PendingInput>();

    public AdminMenuListener(RNBWPlugin plugin,
            ArenaManager arenaManager,
            ArenaGeneratorManager forgeManager,
            WorldManager mapManager,
            ScoreboardManager npcManager,
            ShopManager shopManager,
            UpgradeShop upgradeShop) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.forgeManager = forgeManager;
        this.mapManager = mapManager;
        this.npcManager = npcManager;
        this.shopManager = shopManager;
        this.upgradeShop = upgradeShop;
    }

    public void openAdminPanel(Player player) {
        // 45 slots make five rows. fillBorder runs first on the empty inventory, and the buttons
        // set afterwards replace border panes wherever they overlap, as the header at slot 4 does.
        Inventory inventory = Bukkit.createInventory(null, 45, PANEL_TITLE);
        fillBorder(inventory, (short) 7);

        inventory.setItem(4, ItemBuilder.create(Material.NETHER_STAR, "&bPainel Administrativo",
                "&7Controle rapido do BEDWARS",
                "&7sem depender de muitos comandos",
                "&7Plugin: &fBEDWARS"));

        // The button slots here (10, 12, 14, 16, 20, 24, 30, 32, 34) are exactly the cases in
        // handleAdminClick. Moving a button means changing that switch too.
        inventory.setItem(10, ItemBuilder.create(Material.COMPASS, "&eGerenciar Arenas",
                "&7Abrir a lista completa de arenas",
                "&7para editar, iniciar, parar",
                "&7teleportar e ajustar a forja"));

        inventory.setItem(12, ItemBuilder.create(Material.BOOK, "&aMapas Internos",
                "&7Abrir os mapas importados",
                "&7e carregar previews rapidamente"));

        inventory.setItem(14, ItemBuilder.create(Material.NAME_TAG, "&bNPCs do Lobby",
                "&7Criar ou mover NPCs principais",
                "&7e editar skin sem comandos"));

        inventory.setItem(16, ItemBuilder.create(Material.BEACON, "&fDefinir Lobby Global Aqui",
                "&7Salva sua localizacao atual",
                "&7como lobby principal do BEDWARS"));

        inventory.setItem(20, ItemBuilder.create(Material.CHEST, "&6Editor da Loja",
                "&7Alterar preco, quantidade",
                "&7e moeda dos itens da loja"));

        inventory.setItem(24, ItemBuilder.create(Material.ENCHANTED_BOOK, "&bEditor de Upgrades",
                "&7Alterar custos dos upgrades",
                "&7e das traps por GUI"));

        inventory.setItem(30, ItemBuilder.create(Material.BLAZE_POWDER, "&6Recarregar Plugin",
                "&7Recarrega configuracoes, arenas,",
                "&7mapas, loja, upgrades e NPCs"));

        inventory.setItem(32, ItemBuilder.create(Material.SKULL_ITEM, 1, (short) 3, "&dRespawn dos NPCs",
                "&7Reenvia todos os NPCs",
                "&7para os jogadores online"));

        inventory.setItem(34, ItemBuilder.create(Material.BARRIER, "&cFechar",
                "&7Fechar o painel administrativo"));

        player.openInventory(inventory);
    }

    public void openArenasMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, ARENAS_TITLE);
        fillBorder(inventory, (short) 7);

        // Each count is a separate pass over getAllArenas. An arena in a state outside the four
        // counted ones appears only in Total, so the other three lines need not add up to it.
        inventory.setItem(4, ItemBuilder.create(Material.PAPER, "&eResumo das Arenas",
                "&7Total: &f" + arenaManager.getAllArenas().size(),
                "&7Configuradas: &f" + countConfigured(),
                "&7Disponiveis: &f" + countAvailable(),
                "&7Em partida: &f" + countRunning()));

        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao painel admin"));

        // Sorted on a new list built from the manager's collection. A null arena or a null name
        // sorts as an empty string and therefore comes first.
        List<Arena> arenas = new ArrayList<Arena>(arenaManager.getAllArenas());
        Collections.sort(arenas, new Comparator<Arena>() {
            @Override
            public int compare(Arena left, Arena right) {
                String leftName = left == null || left.getNome() == null ? "" : left.getNome();
                String rightName = right == null || right.getNome() == null ? "" : right.getNome();
                return leftName.compareToIgnoreCase(rightName);
            }
        });
        // One icon per inner slot of slotLayout, so at most 28 arenas are placed and this menu has
        // no paging. handleArenasClick finds the arena from the icon's name, not from this index.
        int[] slots = slotLayout();
        for (int i = 0; i < arenas.size() && i < slots.length; i++) {
            Arena arena = arenas.get(i);
            inventory.setItem(slots[i], arenaIcon(arena));
        }

        player.openInventory(inventory);
    }

    public void openArenaPanel(Player player, Arena arena) {
        // A null arena only gets a chat message; no inventory opens and the selection is left
        // unchanged.
        if (arena == null) {
            player.sendMessage(ChatUtil.colorize("&cArena nao encontrada."));
            return;
        }

        // Recorded before the inventory is built. handleArenaClick and handleForgeClick find the
        // arena only through this entry, so this line is what ties their clicks to this arena.
        selectedArenaNames.put(player.getUniqueId(), arena.getNome().toLowerCase(Locale.ROOT));
        Inventory inventory = Bukkit.createInventory(null, 45, ARENA_TITLE);
        fillBorder(inventory, (short) 3);

        // The summary is rebuilt from live arena data each time the panel opens. This is why most
        // handlers reopen the panel after a change.
        inventory.setItem(4, ItemBuilder.create(Material.PAPER, "&eResumo: " + arena.getNome(),
                "&7Mapa: &f" + orDash(arena.getMapaNome()),
                "&7Modo: &f" + arena.getModo().nomeExibicao(),
                "&7Estado: " + stateLabel(arena.getEstado()),
                "&7Jogadores: &f" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima(),
                "&7Forja: &f" + formatSpeed(forgeManager.getForgeMultiplier(arena)) + "x"));

        inventory.setItem(10, ItemBuilder.create(Material.ENDER_PEARL, "&bTeleportar",
                "&7Ir para o lobby da arena",
                "&7ou para o centro do mapa"));

        inventory.setItem(11, ItemBuilder.create(Material.BOOK_AND_QUILL, "&aEditar Arena",
                "&7Entrar no editor completo",
                "&7de configuracao da arena"));

        inventory.setItem(12, ItemBuilder.create(Material.COMPASS, "&eDefinir Lobby da Arena Aqui",
                "&7Salva a sua localizacao atual",
                "&7como lobby interno da arena"));

        // Uses the wool data from modeWoolColor, the same values (14, 11, 5, 4) that openNpcMenu
        // uses for the SOLO, DUPLA, TRIO and QUARTETO icons. Slot 13 therefore reflects the
        // current mode.
        inventory.setItem(13, ItemBuilder.create(Material.WOOL, 1, modeWoolColor(arena.getModo()),
                "&dModo Atual: " + arena.getModo().nomeExibicao(),
                "&7Clique para alternar",
                "&7Solo > Dupla > Trio > Quarteto"));

        inventory.setItem(14, ItemBuilder.create(Material.IRON_INGOT, "&6Configurar Forja",
                "&7Abrir presets de velocidade",
                "&7para essa arena"));

        inventory.setItem(15, ItemBuilder.create(Material.SLIME_BALL, "&aForcar Inicio",
                "&7Inicia a partida imediatamente",
                "&7mesmo sem lotar"));

        inventory.setItem(16, ItemBuilder.create(Material.BARRIER, "&cParar Arena",
                "&7Encerra a partida e reseta",
                "&7o mundo temporario"));

        inventory.setItem(28, ItemBuilder.create(Material.NAME_TAG, "&bSincronizar NPCs da Arena",
                "&7Recria os NPCs de loja e upgrades",
                "&7nos locais configurados"));

        inventory.setItem(30, ItemBuilder.create(Material.BEACON, "&fDefinir Lobby Global Aqui",
                "&7Tambem pode salvar daqui",
                "&7o lobby principal do BEDWARS"));

        inventory.setItem(40, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar para a lista de arenas"));

        player.openInventory(inventory);
    }

    public void openForgePanel(Player player, Arena arena) {
        if (arena == null) {
            player.sendMessage(ChatUtil.colorize("&cArena nao encontrada."));
            return;
        }

        // Stores the selection again, so handleForgeClick resolves this arena even if the forge
        // panel is opened from somewhere other than the arena panel.
        selectedArenaNames.put(player.getUniqueId(), arena.getNome().toLowerCase(Locale.ROOT));
        Inventory inventory = Bukkit.createInventory(null, 45, FORGE_TITLE);
        fillBorder(inventory, (short) 1);

        inventory.setItem(4, ItemBuilder.create(Material.FURNACE, "&6Forja da Arena " + arena.getNome(),
                "&7Velocidade atual: &f" + formatSpeed(forgeManager.getForgeMultiplier(arena)) + "x",
                "&7Esquerdo reduz, direito aumenta",
                "&7e Shift aplica passos maiores"));

        inventory.setItem(10, ItemBuilder.create(Material.COAL, "&7Ajuste Fino",
                "&7Esquerdo: &f-0.25x",
                "&7Direito: &f+0.25x",
                "&7Shift: &fpasso 1.0x"));

        inventory.setItem(12, ItemBuilder.create(Material.IRON_INGOT, "&fAjuste Medio",
                "&7Esquerdo: &f-1.0x",
                "&7Direito: &f+1.0x",
                "&7Shift: &fpasso 5.0x"));

        inventory.setItem(14, ItemBuilder.create(Material.PAPER, "&eAjuste Livre",
                "&7Tambem pode usar",
                "&f/bw forja " + arena.getNome() + " 12.5",
                "&7para qualquer valor desejado"));

        // The preset slots 20, 22 and 24 correspond to 1.0, 5.0 and 15.0 in handleForgeClick. The
        // icon text and those switch values have to be changed together.
        inventory.setItem(20, speedPresetIcon(Material.GOLD_INGOT, "&ePreset 1x", 1.0D,
                "&7Velocidade padrao"));
        inventory.setItem(22, speedPresetIcon(Material.EMERALD, "&aPreset 5x", 5.0D,
                "&7Sala acelerada"));
        inventory.setItem(24, speedPresetIcon(Material.DIAMOND, "&bPreset 15x", 15.0D,
                "&7Maximo da sala custom"));

        inventory.setItem(31, ItemBuilder.create(Material.MILK_BUCKET, "&fResetar Forja",
                "&7Volta para &f1.00x",
                "&7e salva a arena"));

        inventory.setItem(40, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao painel da arena"));

        player.openInventory(inventory);
    }

    public void openMapsMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 54, MAPS_TITLE);
        fillBorder(inventory, (short) 5);

        inventory.setItem(4, ItemBuilder.create(Material.MAP, "&aMapas Internos",
                "&7Importados: &f" + mapManager.listMaps().size(),
                "&7Clique em um mapa para carregar",
                "&7o mundo de preview e teleportar"));

        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao painel admin"));

        // Sorts the list returned by listMaps case-insensitively and, as in the arena list, places
        // at most 28 maps. Each icon's display name is the bare map name, which handleMapsClick
        // strips and passes to loadPreview.
        List<String> maps = mapManager.listMaps();
        Collections.sort(maps, String.CASE_INSENSITIVE_ORDER);
        int[] slots = slotLayout();
        for (int i = 0; i < maps.size() && i < slots.length; i++) {
            String mapName = maps.get(i);
            inventory.setItem(slots[i], ItemBuilder.create(Material.PAPER, "&e" + mapName,
                    "&7Preview: &f" + mapManager.worldNameFor(mapName),
                    "&aClique para carregar e teleportar"));
        }

        player.openInventory(inventory);
    }

    public void openNpcMenu(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 45, NPC_LIST_TITLE);
        fillBorder(inventory, (short) 11);

        inventory.setItem(4, ItemBuilder.create(Material.NAME_TAG, "&bCriador de NPCs",
                "&7Clique em um tipo para abrir",
                "&7o editor completo do NPC"));

        // The slots are fixed per type, but handleNpcListClick ignores slot numbers. It parses the
        // icon's display name, the type label, back into a MenuType, so these labels must be
        // accepted by MenuType.parse.
        inventory.setItem(10, npcTypeIcon(MenuType.LOBBY_PRINCIPAL, Material.NETHER_STAR));
        inventory.setItem(11, npcTypeIcon(MenuType.ARENAS, Material.COMPASS));
        inventory.setItem(12, npcTypeIconWithData(MenuType.SOLO, Material.WOOL, (short) 14));
        inventory.setItem(13, npcTypeIconWithData(MenuType.DUPLA, Material.WOOL, (short) 11));
        inventory.setItem(14, npcTypeIconWithData(MenuType.TRIO, Material.WOOL, (short) 5));
        inventory.setItem(15, npcTypeIconWithData(MenuType.QUARTETO, Material.WOOL, (short) 4));
        inventory.setItem(19, npcTypeIcon(MenuType.LOJA, Material.CHEST));
        inventory.setItem(20, npcTypeIcon(MenuType.UPGRADES, Material.ENCHANTED_BOOK));
        inventory.setItem(21, npcTypeIcon(MenuType.SAIR, Material.BED));

        inventory.setItem(31, ItemBuilder.create(Material.SKULL_ITEM, 1, (short) 3, "&dRespawn dos NPCs",
                "&7Reenviar todos os NPCs",
                "&7para jogadores online"));

        inventory.setItem(40, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao painel admin"));

        player.openInventory(inventory);
    }

    public void openNpcEditor(Player player, MenuType type) {
        // A null type, for example from a failed parse in reopenPendingMenu, falls back to the NPC
        // list.
        if (type == null) {
            openNpcMenu(player);
            return;
        }

        // Stored before building. Every button in handleNpcEditorClick and every chat prompt
        // started here targets this type.
        selectedNpcTypes.put(player.getUniqueId(), type);
        // npc is null while the type has no NPC yet. Every lore line below checks for that and
        // shows a dash, Nao criado or Desligado instead.
        Npc npc = npcManager.getNpc(type);
        Inventory inventory = Bukkit.createInventory(null, 54, NPC_EDITOR_TITLE);
        fillBorder(inventory, (short) 9);

        inventory.setItem(4, ItemBuilder.create(Material.NAME_TAG, "&bEditor do NPC",
                "&7Tipo: &f" + type.getLabel(),
                "&7Status: " + (npc == null ? "&cNao criado" : "&aCriado"),
                "&7Posicao: &f" + (npc == null || npc.getLocation() == null ? "-" : formatLocation(npc.getLocation())),
                "&7Skin atual: &f" + npcSkinLabel(npc),
                "&7Acao atual: &f" + orDash(npc == null ? null : npc.getAction()),
                "&7Perfil interno: &f" + orDash(npc == null ? null : npc.getProfileName()),
                "&7Olhar jogador: &f" + (npc != null && npc.isLookEnabled() ? "Ligado" : "Desligado"),
                "&7Raio de rotacao: &f" + (npc == null ? "-" : formatSpeed(npc.getLookRange()))));

        inventory.setItem(11, ItemBuilder.create(Material.ENDER_PEARL, "&aCriar ou Mover Aqui",
                "&7Posiciona o NPC na sua localizacao",
                "&7olhando reto para frente"));

        inventory.setItem(12, ItemBuilder.create(Material.BLAZE_POWDER, "&6Reenviar NPC",
                "&7Respawna esse NPC",
                "&7para todos os jogadores"));

        inventory.setItem(13, ItemBuilder.create(Material.SKULL_ITEM, 1, (short) 3, "&eUsar Minha Skin",
                "&7Aplica a skin do seu nick",
                "&7ao NPC selecionado"));

        inventory.setItem(14, ItemBuilder.create(Material.MILK_BUCKET, "&fLimpar Skin Custom",
                "&7Remove a texture atual",
                "&7e volta para a skin padrao"));

        inventory.setItem(20, ItemBuilder.create(Material.EMPTY_MAP, "&bSkin por Texture",
                "&7Cole no chat no formato:",
                "&fvalue|assinatura",
                "&7A assinatura pode ficar vazia"));

        inventory.setItem(21, ItemBuilder.create(Material.LEVER, "&eAcao Rapida",
                "&7Cicla entre acoes prontas",
                "&7Atual: &f" + orDash(npc == null ? null : npc.getAction())));

        inventory.setItem(22, ItemBuilder.create(Material.BOOK_AND_QUILL, "&6Skin por Nick",
                "&7Clique para informar no chat",
                "&7o nick da skin desejada"));

        inventory.setItem(23, ItemBuilder.create(Material.COMMAND, "&dAcao Personalizada",
                "&7Digite no chat a acao completa",
                "&7Ex.: lobby_global, fila:solo, loja",
                "&7ou comando:bw perfil"));

        inventory.setItem(24, ItemBuilder.create(Material.SIGN, "&fTitulo do Holograma",
                "&7Editar o titulo auxiliar salvo",
                "&7Atual: &f" + orDash(npc == null ? null : npc.getLabel())));

        inventory.setItem(25, ItemBuilder.create(Material.PAPER, "&fSubtitulo do Holograma",
                "&7Editar o subtitulo auxiliar salvo",
                "&7Atual: &f" + orDash(npc == null ? null : npc.getHint())));

        inventory.setItem(26, ItemBuilder.create(Material.COMPASS, "&bCopiar Skin do Alvo",
                "&7Olhe para um jogador proximo",
                "&7e copie a skin dele",
                "&7diretamente para este NPC"));

        inventory.setItem(15, ItemBuilder.create(Material.COMPASS, "&bAtualizar Direcao",
                "&7Mantem a posicao atual, mas",
                "&7corrige a rotacao para frente"));

        inventory.setItem(29, ItemBuilder.create(Material.REDSTONE, "&cRemover NPC",
                "&7Remove esse NPC salvo"));

        inventory.setItem(30, ItemBuilder.create(Material.PAPER, "&bRaio de Rotacao",
                "&7Define a distancia maxima",
                "&7para acompanhar jogadores",
                "&7Atual: &f" + (npc == null ? "-" : formatSpeed(npc.getLookRange()))));

        inventory.setItem(31, ItemBuilder.create(Material.ENDER_PEARL, "&aIr ate o NPC",
                "&7Teleporta voce para a posicao",
                "&7salva desse NPC"));

        inventory.setItem(32, ItemBuilder.create(Material.MILK_BUCKET, "&fRestaurar Acao Padrao",
                "&7Volta para a acao indicada",
                "&7pelo tipo do NPC"));

        inventory.setItem(33, ItemBuilder.create(Material.PAPER, "&fDebug Rapido",
                "&7Acao: &f" + (npc == null ? "-" : orDash(npc.getAction())),
                "&7Use /bw npc debug " + type.name().toLowerCase(Locale.ROOT),
                "&7para ver tudo no chat"));

        inventory.setItem(34, ItemBuilder.create(Material.NAME_TAG, "&fNome do Perfil",
                "&7Define o nome interno do fake-player",
                "&7Atual: &f" + orDash(npc == null ? null : npc.getProfileName()),
                "&7Use &fpadrao &7para limpar"));

        inventory.setItem(35, ItemBuilder.create(Material.REDSTONE_COMPARATOR, "&aOlhar Jogadores",
                "&7Alterna a rotacao dinamica",
                "&7Atual: &f" + (npc != null && npc.isLookEnabled() ? "Ligado" : "Desligado")));

        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar a lista de NPCs"));

        player.openInventory(inventory);
    }

    public void openShopMenu(Player player) {
        // Resumes the page last recorded for this player, or page 0. openShopPage clamps it again,
        // because items may have been removed since.
        int page = shopPages.containsKey(player.getUniqueId()) ? shopPages.get(player.getUniqueId()).intValue() : 0;
        openShopPage(player, page);
    }

    public void openShopPage(Player player, int requestedPage) {
        List<String> items = listShopItems();
        // Example: 29 items over 28 slots give 2 pages, so a stale request for page 5 is clamped
        // to index 1, and that clamped index is what gets stored.
        int pageCount = pageCount(items.size());
        int page = clampPage(requestedPage, pageCount);
        shopPages.put(player.getUniqueId(), page);

        Inventory inventory = Bukkit.createInventory(null, 54, SHOP_EDITOR_TITLE);
        fillBorder(inventory, (short) 1);

        inventory.setItem(4, ItemBuilder.create(Material.CHEST, "&6Editor da Loja",
                "&7Clique em um item para editar",
                "&7material, nome, slot, categoria,",
                "&7preco, quantidade, moeda e pagina",
                "&7Pagina: &f" + (page + 1) + "/" + pageCount));
        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao painel admin"));

        // The arrows go into the bottom border corners only when a neighbouring page exists. Their
        // lore is 1-based: from page index 1 the back arrow reads pagina 1 and the next arrow
        // reads pagina 3.
        if (page > 0) {
            inventory.setItem(45, ItemBuilder.create(Material.ARROW, "&ePagina Anterior",
                    "&7Voltar para a pagina &f" + page));
        }
        if (page + 1 < pageCount) {
            inventory.setItem(53, ItemBuilder.create(Material.ARROW, "&aProxima Pagina",
                    "&7Ir para a pagina &f" + (page + 2)));
        }

        int[] slots = slotLayout();
        // Page p shows items p*28 through p*28+27; the loop stops early on a last page that is
        // only partly filled.
        int start = page * slots.length;
        for (int i = 0; i < slots.length && start + i < items.size(); i++) {
            String itemId = items.get(start + i);
            inventory.setItem(slots[i], shopItemIcon(itemId));
        }

        player.openInventory(inventory);
    }

    public void openShopItemEditor(Player player, String itemId) {
        // A null or blank id returns to the list. An id missing from the config still opens, with
        // a barrier header from shopItemIcon, and handleShopItemEditorClick then rejects clicks
        // for it.
        if (itemId == null || itemId.trim().isEmpty()) {
            openShopMenu(player);
            return;
        }

        selectedShopItems.put(player.getUniqueId(), itemId);
        Inventory inventory = Bukkit.createInventory(null, 54, SHOP_ITEM_TITLE);
        fillBorder(inventory, (short) 4);
        inventory.setItem(4, shopItemIcon(itemId));

        // These slots are the cases in handleShopItemEditorClick. The step sizes in the lore match
        // the applyDirection arguments there: 1/9 for slot, 1/5 for price and 1/8 for quantity.
        inventory.setItem(10, ItemBuilder.create(Material.ITEM_FRAME, "&eUsar Item da Mao",
                "&7Copia material e data",
                "&7do item que voce estiver segurando"));
        inventory.setItem(12, ItemBuilder.create(Material.BOOK_AND_QUILL, "&6Editar Nome",
                "&7Clique e digite o novo nome",
                "&7no chat"));
        inventory.setItem(14, ItemBuilder.create(Material.CHEST, "&bCategoria",
                "&7Clique para alternar a categoria"));
        inventory.setItem(16, ItemBuilder.create(Material.HOPPER, "&dSlot",
                "&7Esquerdo: -1",
                "&7Direito: +1",
                "&7Shift: +/-9"));

        inventory.setItem(28, ItemBuilder.create(Material.REDSTONE, "&cPreco",
                "&7Esquerdo: -1",
                "&7Direito: +1",
                "&7Shift: +/-5"));
        inventory.setItem(30, ItemBuilder.create(Material.GOLD_NUGGET, "&eMoeda",
                "&7Clique para alternar entre",
                "&7ferro, ouro, diamante e esmeralda"));
        inventory.setItem(32, ItemBuilder.create(Material.COAL, "&7Quantidade",
                "&7Esquerdo: -1",
                "&7Direito: +1",
                "&7Shift: +/-8"));

        inventory.setItem(40, ItemBuilder.create(Material.BLAZE_POWDER, "&6Recarregar Loja",
                "&7Aplica as alteracoes agora"));
        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao editor da loja"));

        player.openInventory(inventory);
    }

    public void openUpgradesMenu(Player player) {
        // Same resume-and-clamp flow as openShopMenu, using upgradePages.
        int page = upgradePages.containsKey(player.getUniqueId()) ? upgradePages.get(player.getUniqueId()).intValue() : 0;
        openUpgradesPage(player, page);
    }

    public void openUpgradesPage(Player player, int requestedPage) {
        List<String> keys = listUpgradeKeys();
        int pageCount = pageCount(keys.size());
        int page = clampPage(requestedPage, pageCount);
        upgradePages.put(player.getUniqueId(), page);

        Inventory inventory = Bukkit.createInventory(null, 54, UPGRADE_EDITOR_TITLE);
        fillBorder(inventory, (short) 3);
        inventory.setItem(4, ItemBuilder.create(Material.ENCHANTED_BOOK, "&bEditor de Upgrades",
                "&7Clique em um upgrade ou trap",
                "&7para editar nome, slot, custos",
                "&7e efeitos do time",
                "&7Pagina: &f" + (page + 1) + "/" + pageCount));
        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao painel admin"));

        // Slot 47 edits traps.max-por-time straight from the list. The default 3 shown here is the
        // same default that adjustMaxTrapsPerTeam reads.
        inventory.setItem(47, ItemBuilder.create(Material.TRIPWIRE_HOOK, "&eMaximo de Traps por Time",
                "&7Esquerdo: -1",
                "&7Direito: +1",
                "&7Atual: &f" + plugin.getConfigLoader().getUpgrades().getInt("traps.max-por-time", 3)));

        if (page > 0) {
            inventory.setItem(45, ItemBuilder.create(Material.ARROW, "&ePagina Anterior",
                    "&7Voltar para a pagina &f" + page));
        }
        if (page + 1 < pageCount) {
            inventory.setItem(53, ItemBuilder.create(Material.ARROW, "&aProxima Pagina",
                    "&7Ir para a pagina &f" + (page + 2)));
        }

        int[] slots = slotLayout();
        int start = page * slots.length;
        // isTrap is checked for each key because listUpgradeKeys merges upgrades and traps into
        // one sorted list.
        for (int i = 0; i < slots.length && start + i < keys.size(); i++) {
            String key = keys.get(start + i);
            inventory.setItem(slots[i], upgradeIcon(key, isTrap(key)));
        }

        player.openInventory(inventory);
    }

    public void openUpgradeEditor(Player player, String key) {
        if (key == null || key.trim().isEmpty()) {
            openUpgradesMenu(player);
            return;
        }

        selectedUpgrades.put(player.getUniqueId(), key);
        // A key found under traps is treated as a trap even if the same key also exists under
        // upgrades. isTrap decides the layout here and the click handling later.
        boolean trap = isTrap(key);
        Inventory inventory = Bukkit.createInventory(null, 54, UPGRADE_ITEM_TITLE);
        fillBorder(inventory, (short) 5);
        inventory.setItem(4, upgradeIcon(key, trap));

        inventory.setItem(10, ItemBuilder.create(Material.BOOK_AND_QUILL, "&6Editar Nome",
                "&7Clique e digite no chat",
                "&7o novo nome exibido"));
        inventory.setItem(12, ItemBuilder.create(Material.HOPPER, "&dSlot",
                "&7Esquerdo: -1",
                "&7Direito: +1",
                "&7Shift: +/-9"));
        if (trap) {
            inventory.setItem(20, ItemBuilder.create(Material.DIAMOND, "&bCusto",
                    "&7Esquerdo: -1",
                    "&7Direito: +1",
                    "&7Shift: +/-5"));
            addTrapDetails(inventory, key);
        } else {
            // Up to five level-cost buttons. These slots are the ones slotIndex maps back to cost
            // indexes 0 to 4, and adjustMaxLevel caps max-nivel at 5 to match.
            int[] levelSlots = new int[] { 19, 21, 23, 25, 27 };
            List<Integer> costs = upgradeCosts(key);
            // Only levels that have a stored cost get a button. For example, custos [2, 4] fills
            // slots 19 and 21 and leaves 23, 25 and 27 empty.
            for (int i = 0; i < costs.size() && i < levelSlots.length; i++) {
                inventory.setItem(levelSlots[i], ItemBuilder.create(Material.DIAMOND, "&bNivel " + (i + 1),
                        "&7Custo atual: &f" + costs.get(i) + " diamantes",
                        "&7Clique esquerdo: -1",
                        "&7Clique direito: +1",
                        "&7Shift: +/-5"));
            }
            inventory.setItem(30, ItemBuilder.create(Material.EXP_BOTTLE, "&eMaximo de Niveis",
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
            addUpgradeDetails(inventory, key);
        }

        inventory.setItem(40, ItemBuilder.create(Material.BLAZE_POWDER, "&6Recarregar Upgrades",
                "&7Aplica as alteracoes agora"));
        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar",
                "&7Retornar ao editor de upgrades"));

        player.openInventory(inventory);
    }

    /**
     * Entry point for clicks. It returns false when the title is not one of these menus; otherwise
     * it returns true whether or not the slot does anything. right and shift choose the direction
     * and the step size in the editors that adjust numbers.
     */
    public boolean handleMenuClick(Player player, String title, int slot, boolean right, boolean shift) {
        // Colors are stripped on both sides, so a title counts as a match even if its color codes
        // differ.
        String cleanTitle = ChatUtil.stripColor(title);
        if (!isAdminMenuTitle(cleanTitle)) {
            return false;
        }

        // Permission is checked on every click, not only when a menu opens, so a player who loses
        // it is shut out of an open menu. A null player also gets true, with no action taken.
        if (!hasAdminPermission(player)) {
            if (player != null) {
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&cSem permissao para usar o painel administrativo."));
            }
            return true;
        }

        // Titles are tested in this order, and the first match picks the handler.
        if (ChatUtil.stripColor(PANEL_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleAdminClick(player, slot);
        }
        if (ChatUtil.stripColor(ARENAS_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleArenasClick(player, slot);
        }
        if (ChatUtil.stripColor(ARENA_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleArenaClick(player, slot);
        }
        if (ChatUtil.stripColor(FORGE_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleForgeClick(player, slot, right, shift);
        }
        if (ChatUtil.stripColor(MAPS_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleMapsClick(player, slot);
        }
        if (ChatUtil.stripColor(NPC_LIST_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleNpcListClick(player, slot);
        }
        if (ChatUtil.stripColor(NPC_EDITOR_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleNpcEditorClick(player, slot);
        }
        if (ChatUtil.stripColor(SHOP_EDITOR_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleShopListClick(player, slot);
        }
        if (ChatUtil.stripColor(SHOP_ITEM_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleShopItemEditorClick(player, slot, right, shift);
        }
        if (ChatUtil.stripColor(UPGRADE_EDITOR_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleUpgradesListClick(player, slot, right, shift);
        }
        if (ChatUtil.stripColor(UPGRADE_ITEM_TITLE).equalsIgnoreCase(cleanTitle)) {
            return handleUpgradeEditorClick(player, slot, right, shift);
        }
        return false;
    }

    /**
     * A null title is never an admin menu.
     */
    private boolean isAdminMenuTitle(String title) {
        if (title == null) {
            return false;
        }
        return ChatUtil.stripColor(PANEL_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(ARENAS_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(ARENA_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(FORGE_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(MAPS_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(NPC_LIST_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(NPC_EDITOR_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(SHOP_EDITOR_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(SHOP_ITEM_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(UPGRADE_EDITOR_TITLE).equalsIgnoreCase(title)
                || ChatUtil.stripColor(UPGRADE_ITEM_TITLE).equalsIgnoreCase(title);
    }

    /**
     * Any one of three permission nodes is enough. When the progression manager exists, its
     * hasPermission is asked instead of Bukkit's player.hasPermission, and Bukkit's result is not
     * consulted at all.
     */
    private boolean hasAdminPermission(Player player) {
        if (player == null) {
            return false;
        }
        if (plugin.getProgressaoManager() != null) {
            return plugin.getProgressaoManager().hasPermission(player, "rnbw.admin.panel")
                    || plugin.getProgressaoManager().hasPermission(player, "rnbw.arena.setup")
                    || plugin.getProgressaoManager().hasPermission(player, "rnbw.reload");
        }
        return player.hasPermission("rnbw.admin.panel")
                || player.hasPermission("rnbw.arena.setup")
                || player.hasPermission("rnbw.reload");
    }

    /**
     * Forgets selections and list pages but keeps any pending chat prompt, so it can run while a
     * prompt is open without cancelling it. removeSession also drops the prompt.
     */
    public void clearSession(Player player) {
        selectedArenaNames.remove(player.getUniqueId());
        selectedNpcTypes.remove(player.getUniqueId());
        selectedShopItems.remove(player.getUniqueId());
        selectedUpgrades.remove(player.getUniqueId());
        shopPages.remove(player.getUniqueId());
        upgradePages.remove(player.getUniqueId());
    }

    /**
     * Full cleanup used on quit, covering all seven per-player maps.
     */
    public void removeSession(Player player) {
        clearSession(player);
        pendingInputs.remove(player.getUniqueId());
    }

    @EventHandler
    public void onChat(final AsyncPlayerChatEvent event) {
        final Player player = event.getPlayer();
        // Claims the prompt atomically on the chat thread. When there is none, the message passes
        // through untouched.
        final PendingInput pending = pendingInputs.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }

        // Cancelled so the typed answer, such as a texture value, is not broadcast to other
        // players.
        event.setCancelled(true);
        final String message = event.getMessage();
        // Chat arrives off the main thread; handle the input on the server thread
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override
            public void run() {
                handlePendingInput(player, pending, message);
            }
        });
    }

    /**
     * Discards every per-player entry, including a pending prompt, so the maps hold no state for
     * players who are offline.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        removeSession(event.getPlayer());
    }

    private boolean handleAdminClick(Player player, int slot) {
        switch (slot) {
            case 10:
                openArenasMenu(player);
                return true;
            case 12:
                openMapsMenu(player);
                return true;
            case 14:
                openNpcMenu(player);
                return true;
            case 16:
                // Cloned so the stored lobby is a Location object of its own, separate from the
                // one returned for the player.
                arenaManager.setGlobalLobby(player.getLocation().clone());
                player.sendMessage(ChatUtil.colorize("&aLobby global do BEDWARS definido."));
                player.closeInventory();
                return true;
            case 20:
                openShopMenu(player);
                return true;
            case 24:
                openUpgradesMenu(player);
                return true;
            case 30:
                // Reloads everything, then reopens the panel so the player sees it rebuilt from
                // the fresh state.
                plugin.recarregarTudo();
                player.sendMessage(ChatUtil.colorize("&aPlugin recarregado com sucesso."));
                openAdminPanel(player);
                return true;
            case 32:
                npcManager.respawnAll();
                player.sendMessage(ChatUtil.colorize("&aNPCs reenviados para os jogadores online."));
                return true;
            case 34:
                player.closeInventory();
                return true;
            // Any other slot, such as border panes or the header, still returns true and does
            // nothing.
            default:
                return true;
        }
    }

    private boolean handleArenasClick(Player player, int slot) {
        if (slot == 49) {
            openAdminPanel(player);
            return true;
        }

        // The arena is identified from the clicked icon's display name rather than the slot,
        // because the list is sorted by name and slot positions shift as arenas are added.
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return true;
        }

        String arenaName = ChatUtil.stripColor(item.getItemMeta().getDisplayName());
        // The summary, the border panes and the back button's neighbours all pass through this
        // lookup too. Only a name that getArenaByName resolves opens a panel.
        Arena arena = arenaManager.getArenaByName(arenaName);
        if (arena != null) {
            openArenaPanel(player, arena);
        }
        return true;
    }

    private boolean handleArenaClick(Player player, int slot) {
        // Resolved by name on each click, so the panel acts on the arena as the manager currently
        // has it.
        Arena arena = selectedArena(player);
        if (arena == null) {
            player.sendMessage(ChatUtil.colorize("&cArena selecionada nao encontrada."));
            openArenasMenu(player);
            return true;
        }

        switch (slot) {
            case 10:
                // Prefers the arena lobby and falls back to the map centre. When neither is set,
                // no teleport happens.
                if (arena.getLobbyArena() != null) {
                    player.teleport(arena.getLobbyArena());
                } else if (arena.getCentroMapa() != null) {
                    player.teleport(arena.getCentroMapa());
                }
                player.sendMessage(ChatUtil.colorize("&aTeleportado para a arena &f" + arena.getNome() + "&a."));
                player.closeInventory();
                return true;
            case 11:
                player.closeInventory();
                arenaManager.startEditSession(player, arena);
                return true;
            case 12:
                // The lobby and mode changes are written with saveArenas immediately, and the
                // panel is rebuilt to show them.
                arenaManager.setArenaLobby(arena, player.getLocation().clone(), false);
                player.sendMessage(ChatUtil.colorize("&aLobby da arena &f" + arena.getNome() + " &adefinido aqui."));
                arenaManager.saveArenas();
                openArenaPanel(player, arena);
                return true;
            case 13:
                // nextMode cycles SOLO, DUPLA, TRIO, SQUAD and then back to SOLO.
                arena.setModo(nextMode(arena.getModo()));
                arenaManager.saveArenas();
                player.sendMessage(ChatUtil.colorize("&aModo da arena alterado para &f" + arena.getModo().nomeExibicao() + "&a."));
                openArenaPanel(player, arena);
                return true;
            case 14:
                openForgePanel(player, arena);
                return true;
            case 15:
                // The panel reopens right after startMatch, so its summary shows the new state and
                // player count.
                arenaManager.startMatch(arena, player);
                openArenaPanel(player, arena);
                return true;
            case 16:
                // stopArena reports whether it stopped the match; the panel reopens in both cases.
                if (arenaManager.stopArena(arena, "&cPartida encerrada pela administracao.")) {
                    player.sendMessage(ChatUtil.colorize("&aArena parada com sucesso."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel parar a arena agora."));
                }
                openArenaPanel(player, arena);
                return true;
            case 28:
                npcManager.syncArenaNpcs(arena);
                player.sendMessage(ChatUtil.colorize("&aNPCs de loja e upgrades sincronizados para a arena &f" + arena.getNome() + "&a."));
                return true;
            case 30:
                arenaManager.setGlobalLobby(player.getLocation().clone());
                player.sendMessage(ChatUtil.colorize("&aLobby global do BEDWARS definido."));
                openArenaPanel(player, arena);
                return true;
            case 40:
                openArenasMenu(player);
                return true;
            default:
                return true;
        }
    }

    private boolean handleForgeClick(Player player, int slot, boolean right, boolean shift) {
        Arena arena = selectedArena(player);
        if (arena == null) {
            player.sendMessage(ChatUtil.colorize("&cArena selecionada nao encontrada."));
            openArenasMenu(player);
            return true;
        }

        // nextValue stays null only on branches that return early, so the unboxing below always
        // has a value.
        Double nextValue = null;
        switch (slot) {
            case 10:
                // Fine step of ±0.25, or ±1.0 with shift. For example, 1.00x left-clicked gives
                // 0.75x, and shift-right-clicked gives 2.00x.
                nextValue = Double.valueOf(forgeManager.getForgeMultiplier(arena) + (right ? (shift ? 1.0D : 0.25D) : -(shift ? 1.0D : 0.25D)));
                break;
            case 12:
                // Medium step of ±1.0, or ±5.0 with shift. For example, 2.00x shift-right-clicked
                // gives 7.00x.
                nextValue = Double.valueOf(forgeManager.getForgeMultiplier(arena) + (right ? (shift ? 5.0D : 1.0D) : -(shift ? 5.0D : 1.0D)));
                break;
            case 14:
                player.sendMessage(ChatUtil.colorize("&eUse &f/bw forja " + arena.getNome() + " <valor>&e para aplicar qualquer velocidade."));
                return true;
            case 20:
                nextValue = Double.valueOf(1.0D);
                break;
            case 22:
                nextValue = Double.valueOf(5.0D);
                break;
            case 24:
                nextValue = Double.valueOf(15.0D);
                break;
            case 31:
                nextValue = Double.valueOf(1.0D);
                break;
            case 40:
                openArenaPanel(player, arena);
                return true;
            default:
                return true;
        }

        // No bound is applied here. The confirmation reads the multiplier back from forgeManager,
        // so it shows the value that was actually stored; saveArenas then persists it.
        forgeManager.setForgeMultiplier(arena, nextValue.doubleValue());
        arenaManager.saveArenas();
        player.sendMessage(ChatUtil.colorize("&aForja da arena &f" + arena.getNome() + " &aajustada para &f" + formatSpeed(forgeManager.getForgeMultiplier(arena)) + "x&a."));
        openForgePanel(player, arena);
        return true;
    }

    private boolean handleMapsClick(Player player, int slot) {
        if (slot == 49) {
            openAdminPanel(player);
            return true;
        }

        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return true;
        }

        // The icon name is the bare map name set in openMapsMenu.
        String mapName = ChatUtil.stripColor(item.getItemMeta().getDisplayName());
        try {
            // loadPreview may throw. Any exception is reported in chat with its message, and the
            // menu stays open so the player can pick another map.
            player.teleport(mapManager.loadPreview(mapName).getSpawnLocation());
            player.sendMessage(ChatUtil.colorize("&aPreview do mapa &f" + mapName + " &acarregado."));
            player.closeInventory();
        } catch (Exception e) {
            player.sendMessage(ChatUtil.colorize("&cFalha ao carregar o preview: " + e.getMessage()));
        }
        return true;
    }

    private boolean handleNpcListClick(Player player, int slot) {
        // The fixed buttons at slots 31 and 40 are handled before the name lookup.
        if (slot == 31) {
            npcManager.respawnAll();
            player.sendMessage(ChatUtil.colorize("&aNPCs reenviados para os jogadores online."));
            return true;
        }
        if (slot == 40) {
            openAdminPanel(player);
            return true;
        }

        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return true;
        }

        // The type comes from the icon's label. Items whose name does not parse, such as the
        // header or the panes, do nothing.
        MenuType type = MenuType.parse(ChatUtil.stripColor(item.getItemMeta().getDisplayName()));
        if (type == null) {
            return true;
        }
        openNpcEditor(player, type);
        return true;
    }

    private boolean handleNpcEditorClick(Player player, int slot) {
        // Without a selected type, for example after clearSession, the NPC list reopens instead.
        MenuType type = selectedNpcTypes.get(player.getUniqueId());
        if (type == null) {
            openNpcMenu(player);
            return true;
        }

        switch (slot) {
            case 11: {
                Npc npc = npcManager.getNpc(type);
                // The target is computed from the admin's position; see playerFloorLocation for
                // the Y and pitch handling.
                Location target = playerFloorLocation(player);
                if (npc == null) {
                    // createNpc runs only when the type has no NPC, and placeNpc then moves it in
                    // both cases. A new NPC therefore ends at the floor-adjusted spot.
                    npcManager.createNpc(player, type);
                }
                npcManager.placeNpc(type, target);
                player.sendMessage(ChatUtil.colorize("&aNPC &f" + type.getLabel() + " &aajustado na sua localizacao atual."));
                openNpcEditor(player, type);
                return true;
            }
            case 12:
                // respawnAll resends every NPC, not only the selected type.
                npcManager.respawnAll();
                player.sendMessage(ChatUtil.colorize("&aNPC reenviado para os jogadores online."));
                openNpcEditor(player, type);
                return true;
            case 13:
                // A missing NPC is created first, so the skin has a target. applySkinFromPlayer
                // reports whether the skin was applied.
                if (npcManager.getNpc(type) == null) {
                    npcManager.createNpc(player, type);
                }
                if (npcManager.applySkinFromPlayer(type, player)) {
                    player.sendMessage(ChatUtil.colorize("&aSkin do NPC &f" + type.getLabel() + " &aatualizada com a sua skin."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel aplicar sua skin agora."));
                }
                openNpcEditor(player, type);
                return true;
            case 14:
                // Unlike slot 13, resetting the skin never creates a missing NPC.
                if (npcManager.getNpc(type) == null) {
                    player.sendMessage(ChatUtil.colorize("&cCrie o NPC antes de alterar a skin."));
                    return true;
                }
                npcManager.resetSkin(type);
                player.sendMessage(ChatUtil.colorize("&aSkin do NPC &f" + type.getLabel() + " &avoltou para o padrao."));
                openNpcEditor(player, type);
                return true;
            case 20:
                // Chat prompts store the enum name as target and close the inventory. onChat then
                // treats the player's next chat line as the answer.
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_SKIN_TEXTURE, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o texture value e a assinatura no formato:"));
                player.sendMessage(ChatUtil.colorize("&fvalue|assinatura"));
                player.sendMessage(ChatUtil.colorize("&7Se nao tiver assinatura, envie apenas o value."));
                player.sendMessage(ChatUtil.colorize("&7Digite &fcancelar &7para abortar."));
                return true;
            case 21: {
                if (npcManager.getNpc(type) == null) {
                    npcManager.createNpc(player, type);
                }
                Npc npc = npcManager.getNpc(type);
                // nextNpcAction steps through the preset actions for this type; for example, SOLO
                // at fila:solo moves to arenas.
                String nextAction = nextNpcAction(type, npc == null ? null : npc.getAction());
                npcManager.setAction(type, nextAction);
                player.sendMessage(ChatUtil.colorize("&aAcao do NPC &f" + type.getLabel() + " &aajustada para &f" + nextAction + "&a."));
                openNpcEditor(player, type);
                return true;
            }
            case 22: {
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_SKIN_NICK, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o nick da skin para o NPC &f" + type.getLabel() + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Digite &fcancelar &7para abortar."));
                return true;
            }
            case 23: {
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_ACAO, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat a nova acao do NPC &f" + type.getLabel() + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Ex.: &flobby_global&7, &ffila:solo&7, &floja&7, &fupgrades"));
                player.sendMessage(ChatUtil.colorize("&7Digite &fcancelar &7para abortar."));
                return true;
            }
            case 24: {
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_HOLOGRAMA_TITULO, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o titulo do holograma auxiliar do NPC &f" + type.getLabel() + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Use &fcancelar &7para abortar."));
                return true;
            }
            case 25: {
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_HOLOGRAMA_SUBTITULO, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o subtitulo do holograma auxiliar do NPC &f" + type.getLabel() + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Use &fcancelar &7para abortar."));
                return true;
            }
            case 26: {
                // Needs another player within 10 blocks and nearly in front of the admin;
                // findPlayerInSight explains the choice.
                Player target = findPlayerInSight(player);
                if (target == null) {
                    player.sendMessage(ChatUtil.colorize("&cOlhe para um jogador proximo para copiar a skin dele."));
                    return true;
                }
                if (npcManager.getNpc(type) == null) {
                    npcManager.createNpc(player, type);
                }
                if (npcManager.applySkinFromPlayer(type, target)) {
                    player.sendMessage(ChatUtil.colorize("&aSkin do NPC &f" + type.getLabel() + " &aatualizada com a skin de &f"
                            + target.getName() + "&a."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel copiar a skin do alvo agora."));
                }
                openNpcEditor(player, type);
                return true;
            }
            case 15:
                Npc current = npcManager.getNpc(type);
                if (current == null || current.getLocation() == null) {
                    player.sendMessage(ChatUtil.colorize("&cCrie o NPC antes de ajustar a direcao."));
                    return true;
                }
                // Keeps the world and the x, y, z of the NPC, takes only the admin's yaw and
                // levels the pitch.
                Location adjusted = current.getLocation().clone();
                adjusted.setYaw(player.getLocation().getYaw());
                adjusted.setPitch(0.0F);
                npcManager.placeNpc(type, adjusted);
                player.sendMessage(ChatUtil.colorize("&aDirecao do NPC &f" + type.getLabel() + " &aatualizada para frente."));
                openNpcEditor(player, type);
                return true;
            case 29:
                // removeNpc returns false when nothing was saved for this type; the editor reopens
                // either way.
                if (npcManager.removeNpc(type)) {
                    player.sendMessage(ChatUtil.colorize("&cNPC removido: &f" + type.getLabel()));
                } else {
                    player.sendMessage(ChatUtil.colorize("&eEsse NPC ainda nao estava criado."));
                }
                openNpcEditor(player, type);
                return true;
            case 30:
                // The radius, profile-name and dynamic-look buttons require an existing NPC and
                // never create one.
                if (npcManager.getNpc(type) == null) {
                    player.sendMessage(ChatUtil.colorize("&cCrie o NPC antes de ajustar o raio de rotacao."));
                    return true;
                }
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_OLHAR_RAIO, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o novo raio de rotacao do NPC &f" + type.getLabel() + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Ex.: &f4.5"));
                player.sendMessage(ChatUtil.colorize("&7Use &fcancelar &7para abortar."));
                return true;
            case 31: {
                Npc npc = npcManager.getNpc(type);
                // A saved location without a loaded world is rejected before teleporting.
                if (npc == null || npc.getLocation() == null || npc.getLocation().getWorld() == null) {
                    player.sendMessage(ChatUtil.colorize("&cEsse NPC ainda nao possui uma posicao valida."));
                    return true;
                }
                player.teleport(npc.getLocation());
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&aTeleportado para o NPC &f" + type.getLabel() + "&a."));
                return true;
            }
            case 32:
                // restoreDefaultAction returns false when there is no NPC to restore, hence the
                // message asking to create it.
                if (npcManager.restoreDefaultAction(type)) {
                    player.sendMessage(ChatUtil.colorize("&aA acao padrao do NPC &f" + type.getLabel() + " &afoi restaurada."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&cCrie o NPC antes de restaurar a acao."));
                }
                openNpcEditor(player, type);
                return true;
            case 34: {
                if (npcManager.getNpc(type) == null) {
                    player.sendMessage(ChatUtil.colorize("&cCrie o NPC antes de ajustar o nome interno."));
                    return true;
                }
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.NPC_PERFIL_NOME, type.name()));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o nome interno do fake-player para o NPC &f" + type.getLabel() + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Apenas letras e numeros sao recomendados."));
                player.sendMessage(ChatUtil.colorize("&7Use &fpadrao &7para limpar ou &fcancelar &7para abortar."));
                return true;
            }
            case 35: {
                Npc npc = npcManager.getNpc(type);
                if (npc == null) {
                    player.sendMessage(ChatUtil.colorize("&cCrie o NPC antes de alternar a rotacao dinamica."));
                    return true;
                }
                // The dynamic-look state is read from npc.isLookEnabled(), the same flag the editor
                // shows as "Olhar jogador".
                boolean next = !npc.isLookEnabled();
                npcManager.setDynamicLook(type, next);
                player.sendMessage(ChatUtil.colorize("&aRotacao dinamica do NPC &f" + type.getLabel() + " &aficou &f"
                        + (next ? "ligada" : "desligada") + "&a."));
                openNpcEditor(player, type);
                return true;
            }
            case 49:
                openNpcMenu(player);
                return true;
            default:
                return true;
        }
    }

    private boolean handleShopListClick(Player player, int slot) {
        Integer page = shopPages.get(player.getUniqueId());
        // The arrows work only after a page has been recorded. Stepping past the last page stays
        // there, because openShopPage clamps: with 2 pages, index 1 plus one is clamped back to 1.
        if (slot == 45 && page != null && page.intValue() > 0) {
            openShopPage(player, page.intValue() - 1);
            return true;
        }
        if (slot == 53 && page != null) {
            openShopPage(player, page.intValue() + 1);
            return true;
        }
        if (slot == 49) {
            openAdminPanel(player);
            return true;
        }

        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return true;
        }

        // Rebuilds the item key from the icon title by stripping color, lowercasing and turning
        // spaces into underscores; for example, Wool Block becomes wool_block. The key must exist
        // under itens for the editor to open.
        String itemId = ChatUtil.stripColor(item.getItemMeta().getDisplayName()).toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!shopItemExists(itemId)) {
            return true;
        }
        openShopItemEditor(player, itemId);
        return true;
    }

    private boolean handleShopItemEditorClick(Player player, int slot, boolean right, boolean shift) {
        String itemId = selectedShopItems.get(player.getUniqueId());
        // Re-validated on each click, so an item removed by a reload sends the player back to the
        // list.
        if (itemId == null || !shopItemExists(itemId)) {
            openShopMenu(player);
            return true;
        }

        switch (slot) {
            case 10:
                copyHeldItemMaterial(player, itemId);
                openShopItemEditor(player, itemId);
                return true;
            case 12:
                pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.LOJA_NOME, itemId));
                player.closeInventory();
                player.sendMessage(ChatUtil.colorize("&eDigite no chat o novo nome do item &f" + itemId + "&e."));
                player.sendMessage(ChatUtil.colorize("&7Use &fcancelar &7para abortar."));
                return true;
            case 14:
                cycleShopCategory(itemId);
                openShopItemEditor(player, itemId);
                return true;
            case 16:
                // Slot moves ±1, or ±9 with shift; adjustShopSlot clamps the result to 9 through
                // 44.
                adjustShopSlot(itemId, applyDirection(right, shift, 1, 9));
                openShopItemEditor(player, itemId);
                return true;
            case 28:
                // Price moves ±1, or ±5 with shift, and never goes below 1.
                adjustItemPrice(itemId, applyDirection(right, shift, 1, 5));
                openShopItemEditor(player, itemId);
                return true;
            case 30:
                cycleItemCurrency(itemId);
                openShopItemEditor(player, itemId);
                return true;
            case 32:
                // Quantity moves ±1, or ±8 with shift, and never goes below 1.
                adjustItemQuantity(itemId, applyDirection(right, shift, 1, 8));
                openShopItemEditor(player, itemId);
                return true;
            case 40:
                // Every change above already saves and reloads the shop. This button pushes the
                // current shop config into the manager again on demand.
                reloadShop();
                player.sendMessage(ChatUtil.colorize("&aLoja recarregada com as alteracoes da GUI."));
                openShopItemEditor(player, itemId);
                return true;
            case 49:
                openShopMenu(player);
                return true;
            default:
                return true;
        }
    }

    private boolean handleUpgradesListClick(Player player, int slot, boolean right, boolean shift) {
        Integer page = upgradePages.get(player.getUniqueId());
        if (slot == 45 && page != null && page.intValue() > 0) {
            openUpgradesPage(player, page.intValue() - 1);
            return true;
        }
        if (slot == 53 && page != null) {
            openUpgradesPage(player, page.intValue() + 1);
            return true;
        }
        if (slot == 47) {
            // Max traps per team moves ±1, or ±2 with shift. The list reopens on the recorded
            // page, or on page 0 if none was recorded.
            adjustMaxTrapsPerTeam(applyDirection(right, shift, 1, 2));
            openUpgradesPage(player, page == null ? 0 : page.intValue());
            return true;
        }
        if (slot == 49) {
            openAdminPanel(player);
            return true;
        }

        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
            return true;
        }

        // Uses the same key rebuilding as the shop list. The result must exist under upgrades or
        // traps.
        String upgradeId = ChatUtil.stripColor(item.getItemMeta().getDisplayName()).toLowerCase(Locale.ROOT).replace(' ', '_');
        if (!upgradeOrTrapExists(upgradeId)) {
            return true;
        }
        openUpgradeEditor(player, upgradeId);
        return true;
    }

    private boolean handleUpgradeEditorClick(Player player, int slot, boolean right, boolean shift) {
        String key = selectedUpgrades.get(player.getUniqueId());
        if (key == null || !upgradeOrTrapExists(key)) {
            openUpgradesMenu(player);
            return true;
        }

        // The name and slot buttons apply to both kinds. After them, traps and upgrades give some
        // slots different meanings (30 is trap duration versus max level), so the isTrap split has
        // to come before those checks.
        if (slot == 10) {
            pendingInputs.put(player.getUniqueId(), new PendingInput(InputType.UPGRADE_NOME, key));
            player.closeInventory();
            player.sendMessage(ChatUtil.colorize("&eDigite no chat o novo nome do upgrade/trap &f" + key + "&e."));
            player.sendMessage(ChatUtil.colorize("&7Use &fcancelar &7para abortar."));
            return true;
        }
        if (slot == 12) {
            adjustUpgradeOrTrapSlot(key, applyDirection(right, shift, 1, 9));
            openUpgradeEditor(player, key);
            return true;
        }

        // Uses the same isTrap test as openUpgradeEditor, so clicks follow the layout the player
        // sees.
        if (isTrap(key)) {
            if (slot == 20) {
                adjustTrapCost(key, applyDirection(right, shift, 1, 5));
                openUpgradeEditor(player, key);
                return true;
            }
            // adjustTrapSetting returns false for slots that mean nothing for this trap, which
            // lets the click fall through to slots 40 and 49.
            if (adjustTrapSetting(key, slot, right, shift)) {
                openUpgradeEditor(player, key);
                return true;
            }
        } else {
            // Cost-slot clicks always reopen the editor, even for a level with no stored cost. For
            // example, with custos [2, 4], slot 23 maps to index 2, adjustUpgradeCost ignores it,
            // and nothing changes.
            int costIndex = slotIndex(slot);
            if (costIndex >= 0) {
                adjustUpgradeCost(key, costIndex, applyDirection(right, shift, 1, 5));
                openUpgradeEditor(player, key);
                return true;
            }
            if (slot == 30) {
                // Max level steps by exactly 1; shift has no effect here.
                adjustMaxLevel(key, right ? 1 : -1);
                openUpgradeEditor(player, key);
                return true;
            }
            if (adjustUpgradeSetting(key, slot, right, shift)) {
                openUpgradeEditor(player, key);
                return true;
            }
        }

        if (slot == 40) {
            reloadUpgrades();
            player.sendMessage(ChatUtil.colorize("&aUpgrades recarregados com as alteracoes da GUI."));
            openUpgradeEditor(player, key);
            return true;
        }
        if (slot == 49) {
            openUpgradesMenu(player);
            return true;
        }
        return true;
    }

    /**
     * The display name is the bare arena name, which handleArenasClick uses to find the arena
     * again. The block type follows the arena's state through arenaBlockMaterial.
     */
    private ItemStack arenaIcon(Arena arena) {
        Material material = arenaBlockMaterial(arena);
        return ItemBuilder.create(material, "&e" + arena.getNome(),
                "&7Mapa: &f" + orDash(arena.getMapaNome()),
                "&7Modo: &f" + arena.getModo().nomeExibicao(),
                "&7Estado: " + stateLabel(arena.getEstado()),
                "&7Jogadores: &f" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima(),
                "&7Forja: &f" + formatSpeed(forgeManager.getForgeMultiplier(arena)) + "x",
                "&aClique para abrir o painel da arena");
    }

    private ItemStack speedPresetIcon(Material material, String name, double speed, String note) {
        return ItemBuilder.create(material, name,
                "&7Velocidade: &f" + formatSpeed(speed) + "x",
                note,
                "&aClique para aplicar");
    }

    private ItemStack npcTypeIcon(MenuType type, Material material) {
        return npcTypeIconWithData(type, material, (short) 0);
    }

    /**
     * The display name is the type label, which handleNpcListClick parses back into the type. The
     * status is checked live through getNpc.
     */
    private ItemStack npcTypeIconWithData(MenuType type, Material material, short data) {
        String status = npcManager.getNpc(type) == null ? "&cNao criado" : "&aJa criado";
        return ItemBuilder.create(material, 1, data, "&e" + type.getLabel(),
                "&7Status: " + status,
                "&7Clique para abrir o editor",
                "&7de skin, posicao e respawn");
    }

    private ItemStack shopItemIcon(String itemId) {
        ConfigurationSection section = plugin.getConfigLoader().getShop().getConfigurationSection("itens." + itemId);
        // A missing section gives a barrier named after the id, so the item editor still has a
        // header.
        if (section == null) {
            return ItemBuilder.create(Material.BARRIER, "&c" + itemId);
        }
        Material material = MaterialUtil.parse(section.getString("material", "STONE"), Material.STONE);
        // Quantity and price are shown as at least 1, the same floors that adjustItemQuantity and
        // adjustItemPrice write. The data value is cast to short for the item.
        int amount = Math.max(1, section.getInt("quantidade", 1));
        short data = (short) section.getInt("data", 0);
        int price = Math.max(1, section.getInt("custo.valor", 1));
        String currency = section.getString("custo.moeda", "FERRO");
        String category = section.getString("categoria", "sem_categoria");
        String name = section.getString("nome", itemId);
        int slot = section.getInt("slot", 19);
        // The title is the raw id, so handleShopListClick can rebuild the key from it. The
        // configured nome appears only in the lore.
        return ItemBuilder.create(material, amount, data, "&e" + itemId,
                "&7Nome: " + name,
                "&7Categoria: &f" + category,
                "&7Slot: &f" + slot,
                "&7Preco: &f" + price + " " + currency.toLowerCase(Locale.ROOT),
                "&7Quantidade: &f" + amount,
                "&aClique para editar");
    }

    private ItemStack upgradeIcon(String key, boolean trap) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        if (trap) {
            // Trap cost is shown as at least 1. The default slots, 30 for traps and 10 for
            // upgrades, match the starting points used by adjustUpgradeOrTrapSlot.
            int cost = Math.max(1, upgrades.getInt("traps." + key + ".custo", 1));
            int slot = upgrades.getInt("traps." + key + ".slot", 30);
            return ItemBuilder.create(trapMaterial(key), "&e" + key,
                    "&7Nome: &f" + orDash(upgrades.getString("traps." + key + ".nome", key)),
                    "&7Tipo: &fTrap",
                    "&7Slot: &f" + slot,
                    "&7Custo: &f" + cost,
                    "&aClique para editar");
        }

        List<Integer> costs = upgrades.getIntegerList("upgrades." + key + ".custos");
        List<String> lore = new ArrayList<String>();
        lore.add("&7Nome: &f" + orDash(upgrades.getString("upgrades." + key + ".nome", key)));
        lore.add("&7Tipo: &fUpgrade");
        lore.add("&7Slot: &f" + upgrades.getInt("upgrades." + key + ".slot", 10));
        lore.add("&7Maximo: &f" + upgrades.getInt("upgrades." + key + ".max-nivel", 1));
        // Without custos the lore shows a dash; otherwise it has one line per level, numbered from
        // 1.
        if (costs.isEmpty()) {
            lore.add("&7Custos: &f-");
        } else {
            for (int i = 0; i < costs.size(); i++) {
                lore.add("&7Nivel " + (i + 1) + ": &f" + costs.get(i));
            }
        }
        lore.add("&aClique para editar");
        return ItemBuilder.create(upgradeMaterial(key), "&e" + key, lore.toArray(new String[0]));
    }

    /**
     * The icon is chosen by key, case-insensitively; any other upgrade key gets an enchanted book.
     */
    private Material upgradeMaterial(String key) {
        if ("protecao".equalsIgnoreCase(key)) return Material.IRON_CHESTPLATE;
        if ("afiada".equalsIgnoreCase(key)) return Material.IRON_SWORD;
        if ("forja".equalsIgnoreCase(key)) return Material.FURNACE;
        if ("maniaco".equalsIgnoreCase(key)) return Material.GOLD_PICKAXE;
        if ("regeneracao".equalsIgnoreCase(key)) return Material.GOLDEN_APPLE;
        return Material.ENCHANTED_BOOK;
    }

    /**
     * Same scheme for traps; any unknown trap key gets a tripwire hook.
     */
    private Material trapMaterial(String key) {
        if ("alarme".equalsIgnoreCase(key)) return Material.REDSTONE_TORCH_ON;
        if ("lentidao".equalsIgnoreCase(key)) return Material.WEB;
        if ("fraqueza".equalsIgnoreCase(key)) return Material.FERMENTED_SPIDER_EYE;
        if ("die".equalsIgnoreCase(key)) return Material.SKULL_ITEM;
        return Material.TRIPWIRE_HOOK;
    }

    /**
     * True when the path exists under itens, whatever value it holds.
     */
    private boolean shopItemExists(String itemId) {
        return plugin.getConfigLoader().getShop().contains("itens." + itemId);
    }

    /**
     * An upgrade or trap exists if its key is present in either section; the editors re-check this
     * on every click.
     */
    private boolean upgradeOrTrapExists(String key) {
        return plugin.getConfigLoader().getUpgrades().contains("upgrades." + key)
                || plugin.getConfigLoader().getUpgrades().contains("traps." + key);
    }

    /**
     * A key under traps wins over upgrades wherever this is consulted, which includes layout,
     * click routing, renaming and slot paths.
     */
    private boolean isTrap(String key) {
        return plugin.getConfigLoader().getUpgrades().contains("traps." + key);
    }

    private List<Integer> upgradeCosts(String key) {
        return plugin.getConfigLoader().getUpgrades().getIntegerList("upgrades." + key + ".custos");
    }

    /**
     * Floors at 1 both before and after the delta. A stored 0 with -1 reads as 1, becomes 0 and is
     * saved as 1; a price of 3 shift-left-clicked (-5) is saved as 1.
     */
    private void adjustItemPrice(String itemId, int delta) {
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        int next = Math.max(1, shop.getInt("itens." + itemId + ".custo.valor", 1)) + delta;
        shop.set("itens." + itemId + ".custo.valor", Math.max(1, next));
        saveShopConfig(shop);
    }

    /**
     * Same floors as the price. For example, 16 shift-right-clicked (+8) saves 24, and 2
     * shift-left-clicked saves 1.
     */
    private void adjustItemQuantity(String itemId, int delta) {
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        int next = Math.max(1, shop.getInt("itens." + itemId + ".quantidade", 1)) + delta;
        shop.set("itens." + itemId + ".quantidade", Math.max(1, next));
        saveShopConfig(shop);
    }

    /**
     * Cycles FERRO, OURO, DIAMANTE, ESMERALDA and back to FERRO. The read is upper-cased, so ouro
     * also advances, and any unrecognised value resets to FERRO.
     */
    private void cycleItemCurrency(String itemId) {
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        String current = shop.getString("itens." + itemId + ".custo.moeda", "FERRO").toUpperCase(Locale.ROOT);
        String currency;
        if ("FERRO".equals(current)) currency = "OURO";
        else if ("OURO".equals(current)) currency = "DIAMANTE";
        else if ("DIAMANTE".equals(current)) currency = "ESMERALDA";
        else currency = "FERRO";
        shop.set("itens." + itemId + ".custo.moeda", currency);
        saveShopConfig(shop);
    }

    /**
     * Works on a copy of the list. An index outside the stored costs returns without saving. Costs
     * floor at 1: 2 shift-left-clicked (-5) saves 1.
     */
    private void adjustUpgradeCost(String key, int levelIndex, int delta) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        List<Integer> costs = new ArrayList<Integer>(upgrades.getIntegerList("upgrades." + key + ".custos"));
        if (levelIndex < 0 || levelIndex >= costs.size()) {
            return;
        }
        costs.set(levelIndex, Math.max(1, costs.get(levelIndex).intValue() + delta));
        upgrades.set("upgrades." + key + ".custos", costs);
        saveUpgradesConfig(upgrades);
    }

    /**
     * Same floor-at-1 rule as shop prices, read with a default of 1.
     */
    private void adjustTrapCost(String key, int delta) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        int next = Math.max(1, upgrades.getInt("traps." + key + ".custo", 1)) + delta;
        upgrades.set("traps." + key + ".custo", Math.max(1, next));
        saveUpgradesConfig(upgrades);
    }

    /**
     * Default 3 and minimum 1; for example, 1 minus 2 stays at 1.
     */
    private void adjustMaxTrapsPerTeam(int delta) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        int current = Math.max(1, upgrades.getInt("traps.max-por-time", 3));
        upgrades.set("traps.max-por-time", Math.max(1, current + delta));
        saveUpgradesConfig(upgrades);
    }

    /**
     * Stores the chat text as typed, under nome of whichever section isTrap selects.
     */
    private void renameUpgradeOrTrap(String key, String name) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        String path = isTrap(key) ? "traps." + key + ".nome" : "upgrades." + key + ".nome";
        upgrades.set(path, name);
        saveUpgradesConfig(upgrades);
    }

    /**
     * Clamped to 9 through 44. A missing slot starts from 30 for traps and 10 for upgrades,
     * matching upgradeIcon. For example, 40 shift-right-clicked (+9) gives 49, which is saved as
     * 44.
     */
    private void adjustUpgradeOrTrapSlot(String key, int delta) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        String path = isTrap(key) ? "traps." + key + ".slot" : "upgrades." + key + ".slot";
        int defaultSlot = isTrap(key) ? 30 : 10;
        int next = upgrades.getInt(path, defaultSlot) + delta;
        upgrades.set(path, Math.max(9, Math.min(44, next)));
        saveUpgradesConfig(upgrades);
    }

    private void reloadShop() {
        shopManager.reload(plugin.getConfigLoader().getShop());
    }

    /**
     * Every shop edit writes shop.yml and then pushes the same in-memory configuration into
     * shopManager, so changes are live without pressing the reload button.
     */
    private void saveShopConfig(FileConfiguration shop) {
        plugin.getConfigLoader().saveConfig("shop.yml", shop);
        reloadShop();
    }

    /**
     * Every upgrade edit writes upgrades.yml and reloads upgradeShop from the same configuration.
     */
    private void saveUpgradesConfig(FileConfiguration upgrades) {
        plugin.getConfigLoader().saveConfig("upgrades.yml", upgrades);
        reloadUpgrades();
    }

    /**
     * Used only for the forge reductions, which live in config.yml. It writes the file, reloads
     * the forge settings from it, refreshes generator holograms when that manager exists, and
     * resends the NPCs.
     */
    private void saveMainConfig(FileConfiguration configuration) {
        plugin.getConfigLoader().saveConfig("config.yml", configuration);
        forgeManager.loadConfig(configuration);
        if (plugin.getGeradorHologramaManager() != null) {
            plugin.getGeradorHologramaManager().refresh();
        }
        if (npcManager != null) {
            npcManager.respawnAll();
        }
    }

    private void reloadUpgrades() {
        upgradeShop.load(plugin.getConfigLoader().getUpgrades());
    }

    // Maps the upgrade level slots (19, 21, 23, 25, 27) to cost indexes
    private int slotIndex(int slot) {
        if (slot == 19) return 0;
        if (slot == 21) return 1;
        if (slot == 23) return 2;
        if (slot == 25) return 3;
        if (slot == 27) return 4;
        // Any other slot gives -1, which handleUpgradeEditorClick reads as not a cost button.
        return -1;
    }

    /**
     * Copy of the player's location with the pitch set to zero. While airborne the Y is floored
     * (65.7 mid-jump becomes 65.0); on the ground the exact Y is kept. The yaw is kept, so the NPC
     * faces where the admin was looking.
     */
    private Location playerFloorLocation(Player player) {
        Location current = player.getLocation().clone();
        if (!player.isOnGround()) {
            current.setY(Math.floor(current.getY()));
        }
        current.setPitch(0.0F);
        return current;
    }

    // Picks the player within 10 blocks closest to the admin's line of sight
    private Player findPlayerInSight(Player admin) {
        if (admin == null || admin.getWorld() == null) {
            return null;
        }
        Location eye = admin.getEyeLocation();
        Vector direction = eye.getDirection().normalize();
        Player best = null;
        // The starting floor requires a view alignment (cosine) of at least 0.90, about 26 degrees
        // off the admin's view direction.
        double bestDot = 0.90D;
        double bestDistance = 10.0D;
        for (Player target : admin.getWorld().getPlayers()) {
            if (target == null || target.equals(admin)) {
                continue;
            }
            Location targetEye = target.getEyeLocation();
            // Measured eye to eye; anyone beyond 10 blocks is skipped.
            double distance = eye.distance(targetEye);
            if (distance > 10.0D) {
                continue;
            }
            Vector toTarget = targetEye.toVector().subtract(eye.toVector()).normalize();
            double dot = direction.dot(toTarget);
            // Each accepted target raises the floor to its own dot, so later targets must be at
            // least as well aligned to be considered.
            if (dot < bestDot) {
                continue;
            }
            // Since dot is already at least bestDot here, a target replaces the current best when
            // it is better aligned, or equally aligned and nearer. Overall, the best-aligned
            // player wins and exact ties go to the nearer one.
            if (best == null || dot > bestDot || distance < bestDistance) {
                best = target;
                bestDot = dot;
                bestDistance = distance;
            }
        }
        return best;
    }

    private String formatLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return "-";
        }
        // Uses Locale.US for a decimal point, for example "world 10.50, 64.00, -3.25"; a missing
        // world gives a dash.
        return location.getWorld().getName()
                + " " + String.format(Locale.US, "%.2f", location.getX())
                + ", " + String.format(Locale.US, "%.2f", location.getY())
                + ", " + String.format(Locale.US, "%.2f", location.getZ());
    }

    private String npcSkinLabel(Npc npc) {
        if (npc == null) {
            return "-";
        }
        // A non-blank skin value is shown as a custom skin, anything else as the default.
        return npc.getSkinValue() == null || npc.getSkinValue().trim().isEmpty() ? "padrao" : "custom";
    }

    // Returns the preset action that follows the current one for this NPC type
    private String nextNpcAction(MenuType type, String currentAction) {
        // The preset lists are lowercase, and the current action is trimmed and lowercased before
        // the lookup. For example, SOLO at fila:solo gives arenas, and arenas wraps with (1+1)%2 =
        // 0 back to fila:solo. A blank or custom action restarts at the first preset.
        List<String> actions = new ArrayList<String>();
        switch (type) {
            case LOBBY_PRINCIPAL:
                actions.add("lobby_global");
                actions.add("arenas");
                actions.add("comando:bw perfil");
                break;
            case ARENAS:
                actions.add("arenas");
                actions.add("lobby_global");
                break;
            case SOLO:
                actions.add("fila:solo");
                actions.add("arenas");
                break;
            case DUPLA:
                actions.add("fila:dupla");
                actions.add("arenas");
                break;
            case TRIO:
                actions.add("fila:trio");
                actions.add("arenas");
                break;
            case QUARTETO:
                actions.add("fila:quarteto");
                actions.add("arenas");
                break;
            case LOJA:
                actions.add("loja");
                actions.add("upgrades");
                break;
            case UPGRADES:
                actions.add("upgrades");
                actions.add("loja");
                break;
            case SAIR:
                actions.add("comando:l");
                actions.add("comando:bw sair");
                break;
            // A type not listed above has only lobby_global, so cycling keeps returning it.
            default:
                actions.add("lobby_global");
                break;
        }

        if (currentAction == null || currentAction.trim().isEmpty()) {
            return actions.get(0);
        }

        int index = actions.indexOf(currentAction.trim().toLowerCase(Locale.ROOT));
        if (index < 0) {
            return actions.get(0);
        }
        return actions.get((index + 1) % actions.size());
    }

    private void handlePendingInput(Player player,
            PendingInput pending,
            String input) {
        if (player == null || pending == null) {
            return;
        }
        // A blank message, or cancelar in any letter case, aborts without changes and reopens the
        // editor the prompt came from.
        if (input == null || input.trim().isEmpty() || "cancelar".equalsIgnoreCase(input.trim())) {
            player.sendMessage(ChatUtil.colorize("&eAcao cancelada."));
            reopenPendingMenu(player, pending);
            return;
        }

        // reopen stays true for every synchronous case, failures included, so the editor reopens
        // after each answer.
        boolean reopen = true;
        switch (pending.type) {
            case NPC_SKIN_NICK:
                final MenuType skinType = MenuType.parse(pending.target);
                if (skinType == null) {
                    player.sendMessage(ChatUtil.colorize("&cNPC invalido para atualizar a skin."));
                    break;
                }
                player.sendMessage(ChatUtil.colorize("&eBuscando skin de &f" + input.trim() + "&e..."));
                // The nick lookup finishes through the callback, which reopens the editor itself.
                // reopen is cleared so the menu does not open twice.
                npcManager.setSkinByNick(skinType, input.trim(), new ScoreboardManager.NpcSkinCallback() {
                    @Override
                    public void onResult(boolean success, String error) {
                        if (success) {
                            player.sendMessage(ChatUtil.colorize("&aSkin atualizada para o NPC &f" + skinType.getLabel() + "&a."));
                        } else {
                            player.sendMessage(ChatUtil.colorize("&cNao foi possivel aplicar essa skin agora: &f" + orDash(error)));
                        }
                        reopenPendingMenu(player, pending);
                    }
                });
                reopen = false;
                break;
            case NPC_SKIN_TEXTURE:
                MenuType textureType = MenuType.parse(pending.target);
                // Splits on the first pipe only: abc|def|ghi gives the value abc and the signature
                // def|ghi. Without a pipe the signature is empty.
                String[] split = input.split("\\|", 2);
                String value = split.length >= 1 ? split[0].trim() : "";
                String signature = split.length >= 2 ? split[1].trim() : "";
                if (textureType == null || !npcManager.setTexture(textureType, value, signature)) {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel aplicar essa texture agora."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&aTexture atualizada para o NPC &f" + textureType.getLabel() + "&a."));
                }
                break;
            case NPC_ACAO:
                MenuType actionType = MenuType.parse(pending.target);
                if (actionType == null || !npcManager.setAction(actionType, input.trim())) {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel atualizar a acao agora."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&aAcao atualizada para o NPC &f" + actionType.getLabel() + "&a."));
                }
                break;
            case NPC_HOLOGRAMA_TITULO:
                MenuType titleType = MenuType.parse(pending.target);
                // The title and subtitle keep the message untrimmed, unlike the action and
                // profile-name prompts.
                if (titleType == null || !npcManager.setHologramTitle(titleType, input)) {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel atualizar o titulo auxiliar agora."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&aTitulo auxiliar atualizado para o NPC &f" + titleType.getLabel() + "&a."));
                }
                break;
            case NPC_HOLOGRAMA_SUBTITULO:
                MenuType subtitleType = MenuType.parse(pending.target);
                if (subtitleType == null || !npcManager.setHologramSubtitle(subtitleType, input)) {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel atualizar o subtitulo auxiliar agora."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&aSubtitulo auxiliar atualizado para o NPC &f" + subtitleType.getLabel() + "&a."));
                }
                break;
            case NPC_PERFIL_NOME:
                MenuType profileType = MenuType.parse(pending.target);
                // padrao or reset, in any case, stores an empty profile name, which clears it.
                String profileName = "padrao".equalsIgnoreCase(input.trim()) || "reset".equalsIgnoreCase(input.trim()) ? "" : input.trim();
                if (profileType == null || !npcManager.setProfileName(profileType, profileName)) {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel atualizar o nome interno agora."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&aNome interno atualizado para o NPC &f" + profileType.getLabel() + "&a."));
                }
                break;
            case NPC_OLHAR_RAIO:
                MenuType rangeType = MenuType.parse(pending.target);
                double distance;
                try {
                    // A comma decimal is accepted: 4,5 parses as 4.5. A parse error sends a hint,
                    // and the editor still reopens.
                    distance = Double.parseDouble(input.trim().replace(',', '.'));
                } catch (NumberFormatException ex) {
                    player.sendMessage(ChatUtil.colorize("&cValor invalido. Use algo como &f4.5&c."));
                    break;
                }
                if (rangeType == null || !npcManager.setLookRadius(rangeType, distance)) {
                    player.sendMessage(ChatUtil.colorize("&cNao foi possivel atualizar o raio agora."));
                } else {
                    player.sendMessage(ChatUtil.colorize("&aRaio de rotacao atualizado para o NPC &f" + rangeType.getLabel() + "&a."));
                }
                break;
            case LOJA_NOME:
                // Shop and upgrade names are stored untrimmed and saved through the config
                // helpers, which reload the matching manager.
                setShopItemName(pending.target, input);
                player.sendMessage(ChatUtil.colorize("&aNome do item &f" + pending.target + " &aatualizado."));
                break;
            case UPGRADE_NOME:
                renameUpgradeOrTrap(pending.target, input);
                player.sendMessage(ChatUtil.colorize("&aNome de &f" + pending.target + " &aatualizado."));
                break;
            default:
                break;
        }

        if (reopen) {
            reopenPendingMenu(player, pending);
        }
    }

    /**
     * Returns the player to the editor that matches the prompt. NPC prompts turn the stored enum
     * name back into a type with MenuType.parse, and openNpcEditor shows the NPC list if that
     * yields null. Name prompts reopen their item or upgrade editor by key.
     */
    private void reopenPendingMenu(Player player, PendingInput pending) {
        if (pending == null) {
            return;
        }
        switch (pending.type) {
            case NPC_SKIN_NICK:
            case NPC_SKIN_TEXTURE:
            case NPC_ACAO:
            case NPC_HOLOGRAMA_TITULO:
            case NPC_HOLOGRAMA_SUBTITULO:
            case NPC_PERFIL_NOME:
            case NPC_OLHAR_RAIO:
                openNpcEditor(player, MenuType.parse(pending.target));
                break;
            case LOJA_NOME:
                openShopItemEditor(player, pending.target);
                break;
            case UPGRADE_NOME:
                openUpgradeEditor(player, pending.target);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the held item's type name into material and its durability into data. An empty hand
     * or air gets a message, and nothing is saved.
     */
    private void copyHeldItemMaterial(Player player, String itemId) {
        if (player == null || itemId == null) {
            return;
        }
        ItemStack held = player.getItemInHand();
        if (held == null || held.getType() == Material.AIR) {
            player.sendMessage(ChatUtil.colorize("&cSegure um item na mao para copiar material e data."));
            return;
        }
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        shop.set("itens." + itemId + ".material", held.getType().name());
        shop.set("itens." + itemId + ".data", (int) held.getDurability());
        saveShopConfig(shop);
        player.sendMessage(ChatUtil.colorize("&aMaterial do item &f" + itemId + " &aatualizado pela sua mao."));
    }

    private void setShopItemName(String itemId, String name) {
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        shop.set("itens." + itemId + ".nome", name);
        saveShopConfig(shop);
    }

    /**
     * Categories are the keys under categorias, in their config order. A missing or unknown
     * current category counts as index 0, so the item moves to the second key. For example, keys
     * [blocos, armas, ferramentas] with categoria ferramentas (index 2) wraps to blocos. Without
     * categories nothing changes.
     */
    private void cycleShopCategory(String itemId) {
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        ConfigurationSection categories = shop.getConfigurationSection("categorias");
        if (categories == null) {
            return;
        }
        List<String> keys = new ArrayList<String>(categories.getKeys(false));
        if (keys.isEmpty()) {
            return;
        }
        String current = shop.getString("itens." + itemId + ".categoria", keys.get(0));
        int index = keys.indexOf(current);
        if (index < 0) {
            index = 0;
        }
        String next = keys.get((index + 1) % keys.size());
        shop.set("itens." + itemId + ".categoria", next);
        saveShopConfig(shop);
    }

    /**
     * A missing slot starts at 19, and the result is clamped to 9 through 44. For example, 40 plus
     * 9 is saved as 44, and 12 minus 9 is saved as 9.
     */
    private void adjustShopSlot(String itemId, int delta) {
        FileConfiguration shop = plugin.getConfigLoader().getShop();
        int next = shop.getInt("itens." + itemId + ".slot", 19) + delta;
        shop.set("itens." + itemId + ".slot", Math.max(9, Math.min(44, next)));
        saveShopConfig(shop);
    }

    /**
     * Signed step: a right click gives a positive step and a left click a negative one, while
     * shift picks the large step. For example, right=false, shift=true, 1, 5 gives -5.
     */
    private int applyDirection(boolean right, boolean shift, int small, int large) {
        int step = shift ? large : small;
        return right ? step : -step;
    }

    /**
     * Top-level keys of itens, sorted case-insensitively so page contents stay in a stable order;
     * the list is empty when the section is missing.
     */
    private List<String> listShopItems() {
        List<String> items = new ArrayList<String>();
        ConfigurationSection section = plugin.getConfigLoader().getShop().getConfigurationSection("itens");
        if (section != null) {
            items.addAll(section.getKeys(false));
        }
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        return items;
    }

    /**
     * Merges the keys under upgrades and traps. max-por-time sits under traps but is a number, not
     * a trap, so it is skipped. A key present in both sections appears twice.
     */
    private List<String> listUpgradeKeys() {
        List<String> keys = new ArrayList<String>();
        ConfigurationSection upgrades = plugin.getConfigLoader().getUpgrades().getConfigurationSection("upgrades");
        if (upgrades != null) {
            keys.addAll(upgrades.getKeys(false));
        }
        ConfigurationSection traps = plugin.getConfigLoader().getUpgrades().getConfigurationSection("traps");
        if (traps != null) {
            for (String key : traps.getKeys(false)) {
                if (!"max-por-time".equalsIgnoreCase(key)) {
                    keys.add(key);
                }
            }
        }
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        return keys;
    }

    /**
     * ceil(items / 28), with at least one page, so an empty list still shows page 1/1. For
     * example, 56 items give 2 pages and 57 give 3.
     */
    private int pageCount(int itemCount) {
        return Math.max(1, (int) Math.ceil(itemCount / (double) slotLayout().length));
    }

    /**
     * Negative pages become 0, and pages past the end become the last one; for example, 3 with 2
     * pages gives 1.
     */
    private int clampPage(int page, int pageCount) {
        if (page < 0) {
            return 0;
        }
        if (page >= pageCount) {
            return pageCount - 1;
        }
        return page;
    }

    /**
     * Adds effect buttons at slots 32 and 34 for the five known upgrade keys, matching the slots
     * handled by adjustUpgradeSetting. The defaults here affect only the displayed value; the
     * adjust helpers start a missing value from their minimum instead.
     */
    private void addUpgradeDetails(Inventory inventory, String key) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        if ("protecao".equalsIgnoreCase(key)) {
            inventory.setItem(32, ItemBuilder.create(Material.IRON_CHESTPLATE, "&aReducao por Nivel",
                    "&7Atual: &f" + formatValue(upgrades.getDouble("efeitos.protecao.reducao-por-nivel", 0.08D)),
                    "&7Esquerdo: -0.01",
                    "&7Direito: +0.01"));
        } else if ("afiada".equalsIgnoreCase(key)) {
            inventory.setItem(32, ItemBuilder.create(Material.IRON_SWORD, "&cBonus de Dano",
                    "&7Atual: &f" + formatValue(upgrades.getDouble("efeitos.afiada.bonus-dano", 1.0D)),
                    "&7Esquerdo: -0.25",
                    "&7Direito: +0.25"));
        } else if ("forja".equalsIgnoreCase(key)) {
            // The forge reductions are read from config.yml, not from upgrades.yml, and are
            // written back through saveMainConfig.
            FileConfiguration configuration = plugin.getConfigLoader().getConfig();
            inventory.setItem(32, ItemBuilder.create(Material.IRON_INGOT, "&fReducao Ferro",
                    "&7Atual: &f" + configuration.getInt("geradores.forja.reducao-ferro-por-nivel", 1),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
            inventory.setItem(34, ItemBuilder.create(Material.GOLD_INGOT, "&6Reducao Ouro",
                    "&7Atual: &f" + configuration.getInt("geradores.forja.reducao-ouro-por-nivel", 1),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
        } else if ("maniaco".equalsIgnoreCase(key)) {
            List<Integer> amplifiers = upgrades.getIntegerList("efeitos.maniaco.amplificador-por-nivel");
            // Padded with zeros to two entries, so both level buttons have a value to show.
            while (amplifiers.size() < 2) {
                amplifiers.add(Integer.valueOf(0));
            }
            inventory.setItem(32, ItemBuilder.create(Material.GOLD_PICKAXE, "&eAmplificador Nivel 1",
                    "&7Atual: &f" + amplifiers.get(0),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
            inventory.setItem(34, ItemBuilder.create(Material.DIAMOND_PICKAXE, "&6Amplificador Nivel 2",
                    "&7Atual: &f" + amplifiers.get(1),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
        } else if ("regeneracao".equalsIgnoreCase(key)) {
            inventory.setItem(32, ItemBuilder.create(Material.GOLDEN_APPLE, "&dRaio da Regen",
                    "&7Atual: &f" + upgrades.getInt("efeitos.regeneracao.raio", 7),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
            inventory.setItem(34, ItemBuilder.create(Material.POTION, "&dNivel da Regen",
                    "&7Atual: &f" + upgrades.getInt("efeitos.regeneracao.nivel", 0),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
        }
    }

    /**
     * Adds effect buttons for lentidao, fraqueza and die at slots 30 and 32; other traps get none.
     * The slots must match adjustTrapSetting.
     */
    private void addTrapDetails(Inventory inventory, String key) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        if ("lentidao".equalsIgnoreCase(key)) {
            // Duration is counted in ticks, in steps of 20; 100 is shown when the path is missing.
            inventory.setItem(30, ItemBuilder.create(Material.WATCH, "&eDuracao",
                    "&7Atual: &f" + upgrades.getInt("efeitos.traps.lentidao.duracao-ticks", 100),
                    "&7Esquerdo: -20",
                    "&7Direito: +20"));
            inventory.setItem(32, ItemBuilder.create(Material.WEB, "&eAmplificador",
                    "&7Atual: &f" + upgrades.getInt("efeitos.traps.lentidao.amplificador", 0),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
        } else if ("fraqueza".equalsIgnoreCase(key)) {
            inventory.setItem(30, ItemBuilder.create(Material.WATCH, "&eDuracao",
                    "&7Atual: &f" + upgrades.getInt("efeitos.traps.fraqueza.duracao-ticks", 100),
                    "&7Esquerdo: -20",
                    "&7Direito: +20"));
            inventory.setItem(32, ItemBuilder.create(Material.FERMENTED_SPIDER_EYE, "&eAmplificador",
                    "&7Atual: &f" + upgrades.getInt("efeitos.traps.fraqueza.amplificador", 0),
                    "&7Esquerdo: -1",
                    "&7Direito: +1"));
        } else if ("die".equalsIgnoreCase(key)) {
            inventory.setItem(30, ItemBuilder.create(Material.SKULL_ITEM, "&4Dano do DIE",
                    "&7Atual: &f" + formatValue(upgrades.getDouble("efeitos.traps.die.dano", 5.0D)),
                    "&7Esquerdo: -0.5",
                    "&7Direito: +0.5"));
        }
    }

    /**
     * Returns true only when the key and slot name a known effect button, after writing and saving
     * the change. false lets handleUpgradeEditorClick go on to slots 40 and 49.
     */
    private boolean adjustUpgradeSetting(String key, int slot, boolean right, boolean shift) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        FileConfiguration config = plugin.getConfigLoader().getConfig();

        if ("protecao".equalsIgnoreCase(key) && slot == 32) {
            // Protection reduction moves ±0.01, or ±0.05 with shift, and never goes below 0.01.
            adjustDoubleSetting(upgrades, "efeitos.protecao.reducao-por-nivel", right, shift, 0.01D, 0.05D, 0.01D);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("afiada".equalsIgnoreCase(key) && slot == 32) {
            // Damage bonus moves ±0.25, or ±1.0 with shift, and never goes below 0.
            adjustDoubleSetting(upgrades, "efeitos.afiada.bonus-dano", right, shift, 0.25D, 1.0D, 0.0D);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("forja".equalsIgnoreCase(key) && slot == 32) {
            // The forge reductions step by 1 whether or not shift is held, never drop below 0, and
            // are saved to config.yml.
            adjustIntSetting(config, "geradores.forja.reducao-ferro-por-nivel", right ? 1 : -1, 0);
            saveMainConfig(config);
            return true;
        }
        if ("forja".equalsIgnoreCase(key) && slot == 34) {
            adjustIntSetting(config, "geradores.forja.reducao-ouro-por-nivel", right ? 1 : -1, 0);
            saveMainConfig(config);
            return true;
        }
        if ("maniaco".equalsIgnoreCase(key) && (slot == 32 || slot == 34)) {
            // Works on a padded copy: slot 32 edits the level 1 amplifier and slot 34 the level 2
            // one, each kept at 0 or above.
            List<Integer> amplifiers = new ArrayList<Integer>(upgrades.getIntegerList("efeitos.maniaco.amplificador-por-nivel"));
            while (amplifiers.size() < 2) {
                amplifiers.add(Integer.valueOf(0));
            }
            int index = slot == 32 ? 0 : 1;
            amplifiers.set(index, Math.max(0, amplifiers.get(index).intValue() + (right ? 1 : -1)));
            upgrades.set("efeitos.maniaco.amplificador-por-nivel", amplifiers);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("regeneracao".equalsIgnoreCase(key) && slot == 32) {
            // The regeneration radius never drops below 1, while its level may go down to 0.
            adjustIntSetting(upgrades, "efeitos.regeneracao.raio", right ? 1 : -1, 1);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("regeneracao".equalsIgnoreCase(key) && slot == 34) {
            adjustIntSetting(upgrades, "efeitos.regeneracao.nivel", right ? 1 : -1, 0);
            saveUpgradesConfig(upgrades);
            return true;
        }
        return false;
    }

    private boolean adjustTrapSetting(String key, int slot, boolean right, boolean shift) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        if ("lentidao".equalsIgnoreCase(key) && slot == 30) {
            // Durations move in 20-tick steps and never fall below 20; for example, 20
            // left-clicked stays 20.
            adjustIntSetting(upgrades, "efeitos.traps.lentidao.duracao-ticks", right ? 20 : -20, 20);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("lentidao".equalsIgnoreCase(key) && slot == 32) {
            adjustIntSetting(upgrades, "efeitos.traps.lentidao.amplificador", right ? 1 : -1, 0);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("fraqueza".equalsIgnoreCase(key) && slot == 30) {
            adjustIntSetting(upgrades, "efeitos.traps.fraqueza.duracao-ticks", right ? 20 : -20, 20);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("fraqueza".equalsIgnoreCase(key) && slot == 32) {
            adjustIntSetting(upgrades, "efeitos.traps.fraqueza.amplificador", right ? 1 : -1, 0);
            saveUpgradesConfig(upgrades);
            return true;
        }
        if ("die".equalsIgnoreCase(key) && slot == 30) {
            // DIE damage moves ±0.5, or ±2.0 with shift, and never drops below 0.5.
            adjustDoubleSetting(upgrades, "efeitos.traps.die.dano", right, shift, 0.5D, 2.0D, 0.5D);
            saveUpgradesConfig(upgrades);
            return true;
        }
        return false;
    }

    /**
     * Clamps max-nivel to 1 through 5 and resizes custos to match, padding with the last cost (or
     * 1) and trimming from the end. For example, max 2 with [2, 4] plus one gives 3 and [2, 4, 4],
     * and minus one gives 1 and [2].
     */
    private void adjustMaxLevel(String key, int delta) {
        FileConfiguration upgrades = plugin.getConfigLoader().getUpgrades();
        int current = Math.max(1, upgrades.getInt("upgrades." + key + ".max-nivel", 1));
        int next = Math.max(1, Math.min(5, current + delta));
        upgrades.set("upgrades." + key + ".max-nivel", next);
        List<Integer> costs = new ArrayList<Integer>(upgrades.getIntegerList("upgrades." + key + ".custos"));
        while (costs.size() < next) {
            costs.add(Integer.valueOf(costs.isEmpty() ? 1 : costs.get(costs.size() - 1).intValue()));
        }
        while (costs.size() > next) {
            costs.remove(costs.size() - 1);
        }
        upgrades.set("upgrades." + key + ".custos", costs);
        saveUpgradesConfig(upgrades);
    }

    /**
     * A missing path reads as min before the delta, and the result is floored at min. For example,
     * with min 0, a value of 0 and a delta of -1 stays 0.
     */
    private void adjustIntSetting(FileConfiguration config, String path, int delta, int min) {
        config.set(path, Math.max(min, config.getInt(path, min) + delta));
    }

    /**
     * Same rule for decimals, with a small step or, with shift, a large one. For example, 0.08
     * minus 0.05 gives about 0.03, and one more step gives -0.02, which is floored to 0.01.
     */
    private void adjustDoubleSetting(FileConfiguration config, String path, boolean right, boolean shift,
            double small, double large, double min) {
        double step = shift ? large : small;
        double next = config.getDouble(path, min) + (right ? step : -step);
        config.set(path, Math.max(min, next));
    }

    /**
     * Two decimals with a point regardless of the server locale, as used for effect values in the
     * lore.
     */
    private String formatValue(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    // Fills the empty outer frame of the inventory with stained glass panes
    private void fillBorder(Inventory inventory, short data) {
        // A slot is border when it lies in the first or last row or in the first or last column.
        // In 45 slots that is 0-8, 36-44, 9, 17, 18, 26, 27 and 35. Only empty slots receive a
        // pane.
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= inventory.getSize() - 9 || slot % 9 == 0 || slot % 9 == 8) {
                if (inventory.getItem(slot) == null) {
                    inventory.setItem(slot, ItemBuilder.create(Material.STAINED_GLASS_PANE, 1, data, "&8 "));
                }
            }
        }
    }

    // Inner slots of a six-row inventory, border excluded
    private int[] slotLayout() {
        // Four rows of seven slots, 28 in all. Its length is the page size used by pageCount and
        // by the page offsets in the list menus, and a new array is returned on each call.
        return new int[] { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43 };
    }

    /**
     * Null when nothing was selected or when the manager no longer resolves the stored name.
     */
    private Arena selectedArena(Player player) {
        String arenaName = selectedArenaNames.get(player.getUniqueId());
        return arenaName == null ? null : arenaManager.getArenaByName(arenaName);
    }

    private int countConfigured() {
        int total = 0;
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.configurada()) {
                total++;
            }
        }
        return total;
    }

    /**
     * Arenas that are waiting or starting count as available.
     */
    private int countAvailable() {
        int total = 0;
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO) {
                total++;
            }
        }
        return total;
    }

    /**
     * Arenas that are in play or finishing count as running; the remaining states are in neither
     * count.
     */
    private int countRunning() {
        int total = 0;
        for (Arena arena : arenaManager.getAllArenas()) {
            if (arena.getEstado() == ArenaEstado.EM_JOGO || arena.getEstado() == ArenaEstado.FINALIZANDO) {
                total++;
            }
        }
        return total;
    }

    /**
     * Any state outside the four listed gets a coal block, and stateLabel labels that same case as
     * Editando.
     */
    private Material arenaBlockMaterial(Arena arena) {
        switch (arena.getEstado()) {
            case AGUARDANDO:
                return Material.EMERALD_BLOCK;
            case INICIANDO:
                return Material.GOLD_BLOCK;
            case EM_JOGO:
                return Material.DIAMOND_BLOCK;
            case FINALIZANDO:
                return Material.REDSTONE_BLOCK;
            default:
                return Material.COAL_BLOCK;
        }
    }

    private String stateLabel(ArenaEstado state) {
        switch (state) {
            case AGUARDANDO:
                return "&aAguardando";
            case INICIANDO:
                return "&eIniciando";
            case EM_JOGO:
                return "&cEm jogo";
            case FINALIZANDO:
                return "&6Finalizando";
            default:
                return "&7Editando";
        }
    }

    /**
     * Any mode not matched, SQUAD included, wraps back to SOLO.
     */
    private ModoArena nextMode(ModoArena mode) {
        if (mode == ModoArena.SOLO) return ModoArena.DUPLA;
        if (mode == ModoArena.DUPLA) return ModoArena.TRIO;
        if (mode == ModoArena.TRIO) return ModoArena.SQUAD;
        return ModoArena.SOLO;
    }

    /**
     * Same data values that openNpcMenu uses for SOLO, DUPLA and TRIO; every other mode gets 4,
     * the value used for the QUARTETO icon.
     */
    private short modeWoolColor(ModoArena mode) {
        if (mode == ModoArena.SOLO) return 14;
        if (mode == ModoArena.DUPLA) return 11;
        if (mode == ModoArena.TRIO) return 5;
        return 4;
    }

    /**
     * Null or blank becomes a dash; other values are returned untrimmed.
     */
    private String orDash(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /**
     * Locale.US keeps a decimal point whatever the server locale is; 12.5 prints as 12.50.
     */
    private String formatSpeed(double value) {
        return String.format(Locale.US, "%.2f", Double.valueOf(value));
    }

    /**
     * Kind of chat prompt. It decides how handlePendingInput applies the text and which editor
     * reopenPendingMenu shows afterwards.
     */
    private enum InputType {
        NPC_SKIN_NICK,
        NPC_SKIN_TEXTURE,
        NPC_ACAO,
        NPC_HOLOGRAMA_TITULO,
        NPC_HOLOGRAMA_SUBTITULO,
        NPC_PERFIL_NOME,
        NPC_OLHAR_RAIO,
        LOJA_NOME,
        UPGRADE_NOME
    }

    /**
     * One awaited chat answer. target holds the MenuType enum name for NPC prompts, the shop item
     * key for LOJA_NOME, and the upgrade or trap key for UPGRADE_NOME.
     */
    private static final class PendingInput {
        private final InputType type;
        private final String target;

        private PendingInput(InputType type, String target) {
            this.type = type;
            this.target = target;
        }
    }
}
