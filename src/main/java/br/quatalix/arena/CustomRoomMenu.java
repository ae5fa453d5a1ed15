/*
 * Builds and handles the chest menus through which a player creates a private custom arena room
 * and then configures it. Each open method fills an inventory titled with one of the seven title
 * constants. handleClick later recognises the menu by its color-stripped title, maps the clicked
 * slot to a call on ArenaManager, ShopManager, UpgradeShop or PartyManager, and usually reopens
 * the menu so it shows the new values. Per-player maps remember the last page shown and the shop
 * item, upgrade or trap being edited, because an edit menu's click carries only a slot. A list
 * menu must therefore be opened before its edit menu, and clearPlayerState drops that state.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.ShopItem;
import br.quatalix.model.TipoTrap;
import br.quatalix.model.TrapDef;
import br.quatalix.model.UpgradeDef;
import br.quatalix.model.UpgradeTipo;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class CustomRoomMenu {

    /**
     * These titles carry color codes, but handleClick strips the colors from both sides and
     * compares ignoring case. Two titles that differ only in color or case would therefore be
     * treated as the same menu.
     */
    public static final String titleCreateRoom = ChatUtil.color("&8Criar Sala Custom");
    public static final String titleCustomRoom = ChatUtil.color("&8Sala Personalizada");
    public static final String titleShop = ChatUtil.color("&8Sala Custom: Loja");
    public static final String titleEditItem = ChatUtil.color("&8Editar Item da Sala");
    public static final String titleUpgrades = ChatUtil.color("&8Sala Custom: Upgrades");
    public static final String titleEditUpgrade = ChatUtil.color("&8Editar Upgrade");
    public static final String titleEditTrap = ChatUtil.color("&8Editar Trap");

    private final RNBWPlugin plugin;
    private final ArenaManager arenaManager;
    private final ShopManager shopManager;
    private final UpgradeShop upgradeShop;
    private final PartyManager partyManager;
    /**
     * Holds the last page shown to each player, after clamping. Click handling reads it back to
     * turn a slot into a list index, and the edit menus' back buttons use it to return to that
     * page.
     */
    private final Map<UUID, Integer> shopPages = new HashMap<UUID, Integer>();
    private final Map<UUID, Integer> upgradePages = new HashMap<UUID, Integer>();
    /**
     * The shop item whose editor the player has open. With no entry here, clicks in the item
     * editor do nothing.
     */
    private final Map<UUID, String> selectedShopItems = new HashMap<UUID, String>();
    /**
     * A player is in at most one of this map and selectedTraps, because selecting an upgrade
     * removes the trap entry and selecting a trap removes the upgrade entry.
     */
    private final Map<UUID, UpgradeTipo> selectedUpgrades = new HashMap<UUID, UpgradeTipo>();
    private final Map<UUID,TipoTrap> selectedTraps = new HashMap<UUID, TipoTrap>();

    public CustomRoomMenu(RNBWPlugin plugin, ArenaManager arenaManager, ShopManager shopManager, UpgradeShop upgradeShop, PartyManager partyManager) {
        this.plugin = plugin;
        this.arenaManager = arenaManager;
        this.shopManager = shopManager;
        this.upgradeShop = upgradeShop;
        this.partyManager = partyManager;
    }

    /**
     * Shows each configured template as paper in the content slots, in the same sorted order that
     * handleClick rebuilds, so the n-th paper resolves to the n-th template.
     */
    public void openCreateMenu(Player player) {
        List<Arena> templates = listTemplates();
        // The inventory has 54 slots, six rows of nine, so the border ring leaves four rows of
        // seven content slots.
        Inventory inventory = Bukkit.createInventory(null, 54, titleCreateRoom);
        fillBorder(inventory, (short)7);
        inventory.setItem(4, ItemBuilder.create(Material.NETHER_STAR, "&6Criar Sala Personalizada", new String[]{"&7Escolha um template configurado", "&7para abrir uma sala privada"}));

        // Placement starts at the first content slot, row 1 column 1.
        int slot = 10;
        for (Arena template : templates) {
            // Stops after the 28th slot (43), so any templates beyond 28 are not shown.
            if (slot >= 44) {
                break;
            }
            inventory.setItem(slot++, ItemBuilder.create(Material.PAPER, "&e" + template.getNome(), new String[]{
                "&7Mapa: &f" + template.getMapaNome(),
                "&7Modo: &f" + template.getModo().nomeExibicao(),
                "&7Capacidade base: &f" + template.capacidadeMaxima(),
                "&aClique para criar a sala"
            }));
            // Skips the right and left border columns. Leaving slot 16 gives 17, which is column
            // 8, so the slot jumps to 19. After slot 43 it becomes 44 and then 46, and the check
            // above ends the loop.
            if (slot % 9 == 8) {
                slot += 2;
            }
        }

        // With no templates, a barrier in the centre slot explains why the menu is empty.
        if (templates.isEmpty()) {
            inventory.setItem(22, ItemBuilder.create(Material.BARRIER, "&cNenhum template pronto", new String[]{
                "&7Configure ao menos uma arena publica",
                "&7antes de criar uma sala custom."
            }));
        }

        player.openInventory(inventory);
    }

    /**
     * Picks the room to show: first the custom room the player is currently in, then the room the
     * player owns. With neither, the player gets the create menu instead.
     */
    public void openRoom(Player player) {
        Arena arena = this.arenaManager.findPlayerArena(player);
        if (arena == null || !arena.isSalaCustom()) {
            Arena ownerRoom = this.arenaManager.getCustomRoomByOwner(player.getUniqueId());
            if (ownerRoom != null) {
                arena = ownerRoom;
            }
        }

        if (arena == null || !arena.isSalaCustom()) {
            openCreateMenu(player);
            return;
        }
        openRoomMenu(player, arena);
    }

    /**
     * Anyone in the room or owning it can view this menu. The owner flag only adds the visitor
     * notice in slot 40; handleClick enforces ownership for every setting.
     */
    public void openRoomMenu(Player player, Arena arena) {
        if (player == null || arena == null || !arena.isSalaCustom()) {
            return;
        }

        // 45 slots, five rows. The action buttons sit in rows 1 to 3 and slot 40 sits in the
        // bottom border row.
        Inventory inventory = Bukkit.createInventory(null, 45, titleCustomRoom);
        fillBorder(inventory, (short)14);
        boolean owner = isRoomOwner(player, arena);
        // Looks up the owner's name by UUID through the offline-player lookup. A room with no
        // owner shows a dash.
        String dono = arena.getDonoSalaCustom() == null ? "-" : Bukkit.getOfflinePlayer(arena.getDonoSalaCustom()).getName();

        inventory.setItem(4, ItemBuilder.create(Material.NETHER_STAR, "&6Sala Custom", new String[]{
            "&7Dono: &f" + dono,
            "&7Template: &f" + orDash(arena.getTemplateBaseNome()),
            "&7Mapa: &f" + orDash(arena.getMapaNome()),
            "&7Modo: &f" + arena.getModo().nomeExibicao()
        }));
        // Each slot number used below must match a slot check in handleClick. The lore describes
        // the same steps that handleClick applies.
        inventory.setItem(10, ItemBuilder.create(Material.MAP, "&eTemplate / Mapa", new String[]{
            "&7Atual: &f" + orDash(arena.getTemplateBaseNome()),
            "&7Click esquerdo: &fproximo template",
            "&7Click direito: &fanterior"
        }));
        inventory.setItem(11, ItemBuilder.create(Material.LEVER, "&eAuto Inicio", new String[]{
            "&7Estado: &f" + (arena.isAutoInicioPausado() ? "Pausado" : "Liberado"),
            "&7Clique para alternar"
        }));
        inventory.setItem(12, ItemBuilder.create(Material.SKULL_ITEM, 1, (short)3, "&eMaximo de Jogadores", new String[]{
            "&7Atual: &f" + arena.capacidadeMaxima(),
            "&7Click esquerdo: &f+1",
            "&7Click direito: &f-1",
            "&7Shift: &f+5 / -5",
            "&7Limite da sala custom: &f80"
        }));
        inventory.setItem(13, ItemBuilder.create(Material.WOOL, "&eQuantidade de Times", new String[]{
            "&7Atual: &f" + arena.limiteTimesEfetivo(),
            "&7Click esquerdo: &f+1",
            "&7Click direito: &f-1",
            "&7Shift: &f+2 / -2"
        }));
        // formatDouble trims trailing zeros, so the value shows as 1.25, 1.5 or 2 rather than
        // 2.00.
        inventory.setItem(14, ItemBuilder.create(Material.FURNACE, "&eForja da Sala", new String[]{
            "&7Atual: &f" + formatDouble(arena.getMultiplicadorForja()) + "x",
            "&7Click esquerdo: &f+0.25",
            "&7Click direito: &f-0.25",
            "&7Shift: &f+/-1.0",
            "&7Limite custom: &f15x"
        }));
        inventory.setItem(15, ItemBuilder.create(Material.BOOK_AND_QUILL, "&eStatus da Sala", new String[]{
            "&7Estado: &f" + arena.getEstado().name(),
            "&7Players na sala: &f" + arena.getJogadores().size(),
            "&7Espectadores: &f" + arena.getEspectadores().size(),
            "&7Times ativos: &f" + arena.limiteTimesEfetivo(),
            "&7Maximo custom: &f80",
            "&7Auto reinicio: &aAtivo"
        }));
        inventory.setItem(20, ItemBuilder.create(Material.CHEST, "&aLoja da Sala", new String[]{
            "&7Personalizar custo, moeda e",
            "&7ativacao dos itens dessa sala"
        }));
        inventory.setItem(22, ItemBuilder.create(Material.SKULL_ITEM, 1, (short)3, "&dPuxar Party", new String[]{
            "&7Puxa todos os membros da party",
            "&7para esta sala personalizada",
            "&aClique para puxar"
        }));
        inventory.setItem(24, ItemBuilder.create(Material.ENCHANTED_BOOK, "&bUpgrades da Sala", new String[]{
            "&7Personalizar upgrades e traps",
            "&7somente dessa sala"
        }));
        inventory.setItem(29, ItemBuilder.create(Material.EMERALD_BLOCK, "&aIniciar Agora", new String[]{
            "&7Puxa a partida da sala custom",
            "&7sem afetar outras arenas"
        }));
        inventory.setItem(31, ItemBuilder.create(Material.REDSTONE_COMPARATOR, "&eReiniciar Sala", new String[]{
            "&7Reseta a partida atual ou lobby",
            "&7mantendo todos na sala",
            "&aClique para reiniciar"
        }));
        inventory.setItem(33, ItemBuilder.create(Material.BARRIER, "&cEncerrar Sala", new String[]{
            "&7Fecha a sala personalizada",
            "&7e libera o template"
        }));
        if (!owner) {
            inventory.setItem(40, ItemBuilder.create(Material.PAPER, "&7Modo visitante", new String[]{
                "&7Apenas o dono da sala pode",
                "&7alterar as configuracoes."
            }));
        }

        player.openInventory(inventory);
    }

    /**
     * Returns true when the title belongs to one of these seven menus, meaning the click was
     * handled here, and false for any other inventory. Within a recognised menu, clicks on unused
     * or border slots are still consumed and return true.
     */
    public boolean handleClick(Player player, String inventoryTitle, int slot, boolean rightClick, boolean shiftClick) {
        // A null title cannot match any menu.
        if (inventoryTitle == null) {
            return false;
        }

        String strippedTitle = ChatUtil.strip(inventoryTitle);
        if (ChatUtil.strip(titleCreateRoom).equalsIgnoreCase(strippedTitle)) {
            // Rebuilds the sorted template list so the slot index picks the template that was
            // drawn in that slot, as long as the set of arenas has not changed since the menu
            // opened.
            List<Arena> templates = listTemplates();
            // Returns -1 for border slots, which fails the range check and makes the click do
            // nothing.
            int index = slotIndex(slot);
            if (index >= 0 && index < templates.size()) {
                // A player who already owns a room is sent into that room. The clicked template is
                // only used when no room exists yet.
                Arena custom = this.arenaManager.getCustomRoomByOwner(player.getUniqueId());
                if (custom == null) {
                    custom = this.arenaManager.createCustomRoom(player, templates.get(index));
                }
                // Creation can return null, so this covers both an existing-room lookup miss and a
                // failed creation.
                if (custom == null) {
                    player.sendMessage(ChatUtil.color("&cNao foi possivel criar a sala custom agora."));
                    return true;
                }
                this.arenaManager.joinArena(player, custom, true);
                openRoomMenu(player, custom);
            }
            return true;
        }

        if (ChatUtil.strip(titleCustomRoom).equalsIgnoreCase(strippedTitle)) {
            // The room is resolved again on every click rather than stored with the open menu.
            Arena arena = findCustomRoom(player);
            if (arena == null) {
                player.closeInventory();
                return true;
            }
            // This check sits before all slot checks, so a non-owner gets the message for any
            // click in this menu, including the shop, party, upgrade and start buttons.
            if (!isRoomOwner(player, arena)) {
                player.sendMessage(ChatUtil.color("&cApenas o dono da sala pode alterar essa configuracao."));
                return true;
            }

            if (slot == 10) {
                List<Arena> templates = listTemplates();
                if (templates.isEmpty()) {
                    return true;
                }
                // A left click moves forward and a right click moves back through the sorted
                // templates, wrapping at either end.
                Arena nextTemplate = nextTemplate(templates, arena.getTemplateBaseNome(), rightClick ? -1 : 1);
                if (nextTemplate != null && this.arenaManager.applyTemplate(arena, nextTemplate)) {
                    player.sendMessage(ChatUtil.color("&aTemplate alterado para &f" + nextTemplate.getNome() + "&a."));
                }
                // The menu is reopened whether or not the template changed, so it always shows the
                // current state.
                openRoomMenu(player, arena);
                return true;
            }

            if (slot == 11) {
                this.arenaManager.toggleAutoStartPause(arena);
                player.sendMessage(ChatUtil.color("&aAuto inicio da sala agora esta: &f" + (arena.isAutoInicioPausado() ? "Pausado" : "Liberado")));
                openRoomMenu(player, arena);
                return true;
            }

            if (slot == 12) {
                // The capacity moves by 5 with shift or 1 without. The team count is passed back
                // unchanged, and any bounds are left to setCustomRoomLimits.
                int step = shiftClick ? 5 : 1;
                this.arenaManager.setCustomRoomLimits(arena, arena.capacidadeMaxima() + (rightClick ? -step : step), arena.limiteTimesEfetivo());
                openRoomMenu(player, arena);
                return true;
            }

            if (slot == 13) {
                // The team count moves by 2 with shift or 1 without, and the capacity is passed
                // back unchanged.
                int step = shiftClick ? 2 : 1;
                this.arenaManager.setCustomRoomLimits(arena, arena.capacidadeMaxima(), arena.limiteTimesEfetivo() + (rightClick ? -step : step));
                openRoomMenu(player, arena);
                return true;
            }

            if (slot == 14) {
                // The step is 1.0 with shift or 0.25 without, and the result is clamped to
                // 0.5..15.0. At 14.5, a shift left click gives 15.5, which is stored as 15.0. At
                // 0.75, a right click gives 0.5.
                double step = shiftClick ? 1.0D : 0.25D;
                double value = arena.getMultiplicadorForja() + (rightClick ? -step : step);
                arena.setMultiplicadorForja(Math.max(0.5D, Math.min(15.0D, value)));
                openRoomMenu(player, arena);
                return true;
            }

            if (slot == 20) {
                openShopMenu(player, arena, 0);
                return true;
            }

            if (slot == 22) {
                // The party manager may be absent, so the button reports it instead of failing.
                if (this.partyManager == null) {
                    player.sendMessage(ChatUtil.color("&cSistema de party indisponivel no momento."));
                } else {
                    this.partyManager.pullParty(player);
                }
                return true;
            }

            if (slot == 24) {
                openUpgradeMenu(player, arena, 0);
                return true;
            }

            if (slot == 29) {
                this.arenaManager.startMatch(arena, player);
                return true;
            }

            if (slot == 31) {
                this.arenaManager.restartCustomRoom(arena, player);
                return true;
            }

            // The menu is not reopened here, because the room it described has just been closed.
            if (slot == 33) {
                this.arenaManager.closeCustomRoom(arena);
                player.sendMessage(ChatUtil.color("&eSala personalizada encerrada."));
                return true;
            }

            return true;
        }

        // Paging and picking an item here do not check ownership. The owner check happens in the
        // item editor.
        if (ChatUtil.strip(titleShop).equalsIgnoreCase(strippedTitle)) {
            Arena arena = findCustomRoom(player);
            if (arena == null) {
                return true;
            }
            if (slot == 45) {
                openRoomMenu(player, arena);
                return true;
            }
            // Slots 46 and 53 page even when no arrow is drawn there, because openShopMenu clamps
            // the page. On page 0, a click on 46 asks for page -1 and simply reopens page 0.
            if (slot == 53) {
                openShopMenu(player, arena, currentShopPage(player) + 1);
                return true;
            }
            if (slot == 46) {
                openShopMenu(player, arena, currentShopPage(player) - 1);
                return true;
            }

            // Uses the page recorded when this menu was opened, so the slot maps to the item that
            // was drawn in it.
            ShopItem item = shopItemAt(slot, currentShopPage(player));
            if (item != null) {
                // Remembers the chosen item, because clicks in the editor only carry a slot.
                this.selectedShopItems.put(player.getUniqueId(), item.getId());
                openShopItemMenu(player, arena, item.getId());
            }
            return true;
        }

        if (ChatUtil.strip(titleEditItem).equalsIgnoreCase(strippedTitle)) {
            Arena arena = findCustomRoom(player);
            String itemId = this.selectedShopItems.get(player.getUniqueId());
            if (arena == null || itemId == null) {
                return true;
            }
            if (!isRoomOwner(player, arena)) {
                player.sendMessage(ChatUtil.color("&cApenas o dono da sala pode alterar essa configuracao."));
                return true;
            }

            // Each branch changes the arena's settings for the item, and the shared reopen below
            // redraws the editor with the new values. Slot 31 instead returns to the shop page
            // last viewed, and any other slot just redraws.
            if (slot == 11) {
                this.shopManager.toggleItemEnabled(arena, itemId);
            } else if (slot == 13) {
                // Slots 13 and 15 move the cost by 1, or by 4 with shift. Slots 20 and 26 move the
                // quantity by 1, or by 8 with shift.
                this.shopManager.adjustItemCost(arena, itemId, shiftClick ? -4 : -1);
            } else if (slot == 15) {
                this.shopManager.adjustItemCost(arena, itemId, shiftClick ? 4 : 1);
            } else if (slot == 20) {
                this.shopManager.adjustItemQuantity(arena, itemId, shiftClick ? -8 : -1);
            } else if (slot == 22) {
                this.shopManager.toggleCustomCost(arena, itemId);
            } else if (slot == 24) {
                this.shopManager.cycleCurrency(arena, itemId);
            } else if (slot == 26) {
                this.shopManager.adjustItemQuantity(arena, itemId, shiftClick ? 8 : 1);
            } else if (slot == 31) {
                openShopMenu(player, arena, currentShopPage(player));
                return true;
            }

            openShopItemMenu(player, arena, itemId);
            return true;
        }

        if (ChatUtil.strip(titleUpgrades).equalsIgnoreCase(strippedTitle)) {
            Arena arena = findCustomRoom(player);
            if (arena == null) {
                return true;
            }
            if (slot == 45) {
                openRoomMenu(player, arena);
                return true;
            }
            if (slot == 46) {
                openUpgradeMenu(player, arena, currentUpgradePage(player) - 1);
                return true;
            }
            if (slot == 53) {
                openUpgradeMenu(player, arena, currentUpgradePage(player) + 1);
                return true;
            }

            // Upgrades are checked first. A slot beyond the upgrades on this page falls through to
            // trapAt, which follows the combined order used in openUpgradeMenu.
            UpgradeDef upgrade = upgradeAt(slot, currentUpgradePage(player));
            if (upgrade != null) {
                // Selecting an upgrade clears any trap selection, and selecting a trap below does
                // the reverse, so only the matching editor has a subject.
                this.selectedUpgrades.put(player.getUniqueId(), upgrade.getTipo());
                this.selectedTraps.remove(player.getUniqueId());
                openUpgradeEditMenu(player, arena, upgrade.getTipo());
                return true;
            }

            TipoTrap trap = trapAt(slot, currentUpgradePage(player));
            if (trap != null) {
                this.selectedTraps.put(player.getUniqueId(), trap);
                this.selectedUpgrades.remove(player.getUniqueId());
                openTrapEditMenu(player, arena, trap);
                return true;
            }
            return true;
        }

        if (ChatUtil.strip(titleEditUpgrade).equalsIgnoreCase(strippedTitle)) {
            Arena arena = findCustomRoom(player);
            UpgradeTipo tipo = this.selectedUpgrades.get(player.getUniqueId());
            if (arena == null || tipo == null) {
                return true;
            }
            if (!isRoomOwner(player, arena)) {
                player.sendMessage(ChatUtil.color("&cApenas o dono da sala pode alterar essa configuracao."));
                return true;
            }
            if (slot == 11) {
                this.upgradeShop.toggleUpgrade(arena, tipo);
            } else if (slot == 13) {
                this.upgradeShop.adjustUpgradeMaxLevel(arena, tipo, -1);
            } else if (slot == 15) {
                this.upgradeShop.adjustUpgradeMaxLevel(arena, tipo, 1);
            } else if (slot >= 28 && slot <= 32) {
                int nivel = slot - 28 + 1;
                int step = shiftClick ? 4 : 1;
                this.upgradeShop.adjustUpgradeCost(arena, tipo, nivel, rightClick ? -step : step);
            } else if (slot == 40) {
                openUpgradeMenu(player, arena, currentUpgradePage(player));
                return true;
            }
            openUpgradeEditMenu(player, arena, tipo);
            return true;
        }

        if (ChatUtil.strip(titleEditTrap).equalsIgnoreCase(strippedTitle)) {
            Arena arena = findCustomRoom(player);
            TipoTrap trap = this.selectedTraps.get(player.getUniqueId());
            if (arena == null || trap == null) {
                return true;
            }
            if (!isRoomOwner(player, arena)) {
                player.sendMessage(ChatUtil.color("&cApenas o dono da sala pode alterar essa configuracao."));
                return true;
            }
            // Slots 13 and 15 move the trap cost by 1, or by 4 with shift. Slot 31 returns to the
            // upgrade page last viewed.
            if (slot == 11) {
                this.upgradeShop.toggleTrap(arena, trap);
            } else if (slot == 13) {
                this.upgradeShop.adjustTrapCost(arena, trap, shiftClick ? -4 : -1);
            } else if (slot == 15) {
                this.upgradeShop.adjustTrapCost(arena, trap, shiftClick ? 4 : 1);
            } else if (slot == 31) {
                openUpgradeMenu(player, arena, currentUpgradePage(player));
                return true;
            }
            openTrapEditMenu(player, arena, trap);
            return true;
        }

        return false;
    }

    /**
     * Removes all five per-player entries. Afterwards the pages read as 0, and the edit menus
     * ignore clicks until a new selection is made.
     */
    public void clearPlayerState(Player player) {
        if (player == null) {
            return;
        }
        this.shopPages.remove(player.getUniqueId());
        this.upgradePages.remove(player.getUniqueId());
        this.selectedShopItems.remove(player.getUniqueId());
        this.selectedUpgrades.remove(player.getUniqueId());
        this.selectedTraps.remove(player.getUniqueId());
    }

    /**
     * Shows the global item list 28 per page. Each item shows the arena's own cost, currency and
     * quantity when the arena has an entry for it; otherwise it shows the base values and is
     * marked disabled.
     */
    private void openShopMenu(Player player, Arena arena, int page) {
        List<ShopItem> items = this.shopManager.getSortedItems();
        int perPage = 28;
        // With 29 items, ceil(29/28) gives 2 pages. An empty list still gets one page.
        int totalPages = Math.max(1, (int) Math.ceil((double) items.size() / (double) perPage));
        // Clamps any requested page into range, which lets arrow clicks ask for -1 or for one past
        // the last page without error.
        int safePage = Math.max(0, Math.min(totalPages - 1, page));
        // Stores the clamped page, which shopItemAt and the editor's back button read later.
        this.shopPages.put(player.getUniqueId(), safePage);

        Inventory inventory = Bukkit.createInventory(null, 54, titleShop);
        fillBorder(inventory, (short)8);
        inventory.setItem(4, ItemBuilder.create(Material.CHEST, "&aLoja da Sala", new String[]{
            "&7Pagina: &f" + (safePage + 1) + "/" + totalPages,
            "&7Clique em um item para editar"
        }));
        inventory.setItem(45, ItemBuilder.create(Material.BARRIER, "&cVoltar"));
        if (safePage > 0) {
            inventory.setItem(46, ItemBuilder.create(Material.ARROW, "&ePagina anterior"));
        }
        if (safePage < totalPages - 1) {
            inventory.setItem(53, ItemBuilder.create(Material.ARROW, "&eProxima pagina"));
        }

        List<Integer> contentSlots = contentSlots();
        int start = safePage * perPage;
        for (int i = 0; i < contentSlots.size(); i++) {
            if (start + i >= items.size()) {
                break;
            }
            ShopItem base = items.get(start + i);
            ShopItem override = this.shopManager.getItemForArena(arena, base.getId());
            // A null override means the item is disabled in this arena.
            boolean active = override != null;
            int cost = active ? override.getCusto() : base.getCusto();
            Material currency = active ? override.getMoeda() : base.getMoeda();
            int quantity = active ? override.getQuantidade() : base.getQuantidade();

            inventory.setItem(contentSlots.get(i), ItemBuilder.create(base.getMaterial(), 1, base.getData(), base.getNome(), new String[]{
                "&7Categoria: &f" + base.getCategoria(),
                "&7Status: " + (active ? "&aAtivo" : "&cDesativado"),
                "&7Quantidade: &f" + quantity,
                "&7Custo: &f" + cost,
                "&7Moeda: &f" + currencyName(currency),
                "&aClique para editar"
            }));
        }

        player.openInventory(inventory);
    }

    /**
     * Does nothing if the item id no longer resolves to a global item. The slots used here match
     * the editor branches in handleClick.
     */
    private void openShopItemMenu(Player player, Arena arena, String itemId) {
        ShopItem base = this.shopManager.getItem(itemId);
        if (base == null) {
            return;
        }

        ShopItem override = this.shopManager.getItemForArena(arena, itemId);
        boolean active = override != null;
        int cost = active ? override.getCusto() : base.getCusto();
        Material currency = active ? override.getMoeda() : base.getMoeda();
        int quantity = active ? override.getQuantidade() : base.getQuantidade();

        Inventory inventory = Bukkit.createInventory(null, 36, titleEditItem);
        fillBorder(inventory, (short)15);
        inventory.setItem(4, ItemBuilder.create(base.getMaterial(), 1, base.getData(), base.getNome(), new String[]{
            "&7Categoria: &f" + base.getCategoria(),
            "&7Status: " + (active ? "&aAtivo" : "&cDesativado"),
            "&7Quantidade atual: &f" + quantity,
            "&7Custo atual: &f" + cost,
            "&7Moeda atual: &f" + currencyName(currency)
        }));
        inventory.setItem(11, ItemBuilder.create(Material.LEVER, "&eAtivar / Desativar", "&7Status atual: " + (active ? "&aAtivo" : "&cDesativado")));
        inventory.setItem(13, ItemBuilder.create(Material.REDSTONE, "&cDiminuir Custo", new String[]{"&7Click: &f-1", "&7Shift + Click: &f-4"}));
        inventory.setItem(15, ItemBuilder.create(Material.EMERALD, "&aAumentar Custo", new String[]{"&7Click: &f+1", "&7Shift + Click: &f+4"}));
        inventory.setItem(20, ItemBuilder.create(Material.CLAY_BALL, "&eDiminuir Quantidade", new String[]{"&7Click: &f-1", "&7Shift + Click: &f-8"}));
        inventory.setItem(22, ItemBuilder.create(Material.GOLD_NUGGET, "&eGratis / Restaurar", new String[]{"&7Alterna entre custo 0", "&7e o custo padrao do item"}));
        inventory.setItem(24, ItemBuilder.create(Material.DIAMOND, "&bTrocar Moeda", new String[]{"&7Atual: &f" + currencyName(currency), "&7Cicla entre ferro, ouro, diamante e esmeralda"}));
        inventory.setItem(26, ItemBuilder.create(Material.CLAY, "&aAumentar Quantidade", new String[]{"&7Click: &f+1", "&7Shift + Click: &f+8", "&7Maximo: &f64"}));
        inventory.setItem(31, ItemBuilder.create(Material.BARRIER, "&cVoltar"));

        player.openInventory(inventory);
    }

    /**
     * Upgrades sorted by slot, followed by traps sorted by slot, form one combined list paged 28
     * at a time. upgradeAt and trapAt rebuild the same order to decode clicks.
     */
    private void openUpgradeMenu(Player player, Arena arena, int page) {
        List<UpgradeDef> upgradeDefs = sortUpgrades(this.upgradeShop.getUpgrades());
        List<TipoTrap> traps = sortTraps(this.upgradeShop.getTraps());
        int perPage = 28;
        int totalItems = upgradeDefs.size() + traps.size();
        // With 6 upgrades and 25 traps, the 31 entries give 2 pages, and page 1 holds the last 3
        // traps.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / (double) perPage));
        int safePage = Math.max(0, Math.min(totalPages - 1, page));
        this.upgradePages.put(player.getUniqueId(), safePage);

        Inventory inventory = Bukkit.createInventory(null, 54, titleUpgrades);
        fillBorder(inventory, (short)3);
        inventory.setItem(4, ItemBuilder.create(Material.ENCHANTED_BOOK, "&bUpgrades da Sala", new String[]{
            "&7Pagina: &f" + (safePage + 1) + "/" + totalPages,
            "&7Clique em um upgrade ou trap"
        }));
        inventory.setItem(45, ItemBuilder.create(Material.BARRIER, "&cVoltar"));
        if (safePage > 0) {
            inventory.setItem(46, ItemBuilder.create(Material.ARROW, "&ePagina anterior"));
        }
        if (safePage < totalPages - 1) {
            inventory.setItem(53, ItemBuilder.create(Material.ARROW, "&eProxima pagina"));
        }

        List<Integer> contentSlots = contentSlots();
        List<Object> entries = new ArrayList<Object>();
        entries.addAll(upgradeDefs);
        entries.addAll(traps);
        int start = safePage * perPage;
        for (int i = 0; i < contentSlots.size(); i++) {
            if (start + i >= entries.size()) {
                break;
            }
            Object entry = entries.get(start + i);
            // The combined list holds two types, so each entry is drawn according to its class.
            if (entry instanceof UpgradeDef) {
                UpgradeDef base = (UpgradeDef) entry;
                UpgradeDef override = this.upgradeShop.getUpgrade(arena, base.getTipo());
                boolean active = override != null;
                int maxLevel = active ? override.getMaxNivel() : base.getMaxNivel();
                inventory.setItem(contentSlots.get(i), ItemBuilder.create(upgradeIcon(base.getTipo()), "&a" + ChatUtil.strip(base.getNome()), new String[]{
                    "&7Status: " + (active ? "&aAtivo" : "&cDesativado"),
                    "&7Max nivel: &f" + maxLevel,
                    "&7Clique para editar"
                }));
            } else if (entry instanceof TipoTrap) {
                TipoTrap trap = (TipoTrap) entry;
                TrapDef override = this.upgradeShop.getTrap(arena, trap);
                TrapDef fallback = findTrapDef(trap);
                boolean active = override != null;
                // The cost comes from the arena's trap when it is active, otherwise from the
                // global definition, and is 0 when neither exists.
                int cost = active && override != null ? override.getCusto() : fallback == null ? 0 : fallback.getCusto();
                inventory.setItem(contentSlots.get(i), ItemBuilder.create(trapIcon(trap), "&e" + trap.name(), new String[]{
                    "&7Status: " + (active ? "&aAtiva" : "&cDesativada"),
                    "&7Custo: &f" + cost,
                    "&7Clique para editar"
                }));
            }
        }

        player.openInventory(inventory);
    }

    /**
     * Opens nothing if the type has no global definition. The max level and level costs come from
     * the arena's copy when one exists, otherwise from the global one.
     */
    private void openUpgradeEditMenu(Player player, Arena arena, UpgradeTipo tipo) {
        UpgradeDef fallback = findUpgradeDef(tipo);
        if (fallback == null) {
            return;
        }
        UpgradeDef override = this.upgradeShop.getUpgrade(arena, tipo);
        boolean active = override != null;
        UpgradeDef effective = active ? override : fallback;

        Inventory inventory = Bukkit.createInventory(null, 45, titleEditUpgrade);
        fillBorder(inventory, (short)5);
        inventory.setItem(4, ItemBuilder.create(upgradeIcon(tipo), fallback.getNome(), new String[]{
            "&7Status: " + (active ? "&aAtivo" : "&cDesativado"),
            "&7Max nivel: &f" + effective.getMaxNivel()
        }));
        inventory.setItem(11, ItemBuilder.create(Material.LEVER, "&eAtivar / Desativar"));
        inventory.setItem(13, ItemBuilder.create(Material.REDSTONE, "&cMax nivel -1"));
        inventory.setItem(15, ItemBuilder.create(Material.EMERALD, "&aMax nivel +1"));

        // The level items fill slots 28 to 32, which is the range that handleClick decodes into
        // levels.
        for (int nivel = 1; nivel <= 5; nivel++) {
            inventory.setItem(27 + nivel, ItemBuilder.create(Material.DIAMOND, "&bNivel " + nivel, new String[]{
                "&7Custo atual: &f" + effective.custoNivel(nivel),
                "&7Click esquerdo: &f+1",
                "&7Click direito: &f-1",
                "&7Shift: &f+/-4"
            }));
        }

        // The back button sits in the bottom row, below the five level items.
        inventory.setItem(40, ItemBuilder.create(Material.BARRIER, "&cVoltar"));
        player.openInventory(inventory);
    }

    /**
     * Opens nothing when neither the arena nor the global list defines the trap. The arena's copy
     * decides both whether the trap is active and which cost is shown.
     */
    private void openTrapEditMenu(Player player, Arena arena, TipoTrap trap) {
        TrapDef override = this.upgradeShop.getTrap(arena, trap);
        TrapDef effective = override == null ? findTrapDef(trap) : override;
        if (effective == null) {
            return;
        }
        boolean active = override != null;

        Inventory inventory = Bukkit.createInventory(null, 36, titleEditTrap);
        fillBorder(inventory, (short)1);
        inventory.setItem(4, ItemBuilder.create(trapIcon(trap), "&e" + trap.name(), new String[]{
            "&7Status: " + (active ? "&aAtiva" : "&cDesativada"),
            "&7Custo: &f" + effective.getCusto()
        }));
        inventory.setItem(11, ItemBuilder.create(Material.LEVER, "&eAtivar / Desativar"));
        inventory.setItem(13, ItemBuilder.create(Material.REDSTONE, "&cDiminuir custo"));
        inventory.setItem(15, ItemBuilder.create(Material.EMERALD, "&aAumentar custo"));
        inventory.setItem(31, ItemBuilder.create(Material.BARRIER, "&cVoltar"));

        player.openInventory(inventory);
    }

    /**
     * Uses the same lookup order as openRoom: the custom room the player is in, then the room the
     * player owns.
     */
    private Arena findCustomRoom(Player player) {
        Arena arena = this.arenaManager.findPlayerArena(player);
        if (arena != null && arena.isSalaCustom()) {
            return arena;
        }
        return this.arenaManager.getCustomRoomByOwner(player.getUniqueId());
    }

    private boolean isRoomOwner(Player player, Arena arena) {
        // Returns false for a room without an owner, because equals against null is false.
        return player != null && arena != null && player.getUniqueId().equals(arena.getDonoSalaCustom());
    }

    /**
     * Templates are configured arenas that are not custom rooms themselves, sorted by name
     * ignoring case. Both the create menu and its click handler call this, and they rely on
     * getting the same order.
     */
    private List<Arena> listTemplates() {
        List<Arena> out = new ArrayList<Arena>();
        for (Arena arena : this.arenaManager.getAllArenas()) {
            if (arena.configurada() && !arena.isSalaCustom()) {
                out.add(arena);
            }
        }
        Collections.sort(out, new Comparator<Arena>() {
            public int compareByName(Arena a, Arena b) {
                return a.getNome().compareToIgnoreCase(b.getNome());
            }

            @Override
            public int compare(Arena o1, Arena o2) {
                return compareByName(o1, o2);
            }
        });
        return out;
    }

    /**
     * Finds the current template by name, ignoring case, and steps from there with wraparound. If
     * the name is not found the start is index 0, so with 4 templates a step of +1 returns index 1
     * and a step of -1 returns index 3.
     */
    private Arena nextTemplate(List<Arena> templates, String currentName, int step) {
        if (templates.isEmpty()) {
            return null;
        }
        int index = 0;
        for (int i = 0; i < templates.size(); i++) {
            // orDash turns a null or blank name into a dash before comparing.
            if (templates.get(i).getNome().equalsIgnoreCase(orDash(currentName))) {
                index = i;
                break;
            }
        }

        int next = index + step;
        if (next < 0) {
            next = templates.size() - 1;
        }
        if (next >= templates.size()) {
            next = 0;
        }
        return templates.get(next);
    }

    /**
     * Maps a slot to its position among the 28 content slots in row order, or -1 for any other
     * slot. Slot 19 gives 7 and slot 43 gives 27. The table matches the order that contentSlots
     * produces.
     */
    private int slotIndex(int slot) {
        int[] allowed = new int[]{10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes slots 10 to 43 and drops columns 0 and 8, which leaves 28 slots in four rows of seven.
     * That count is the same as perPage in the paged menus.
     */
    private List<Integer> contentSlots() {
        List<Integer> out = new ArrayList<Integer>();
        for (int slot = 10; slot <= 43; slot++) {
            int mod = slot % 9;
            if (mod != 0 && mod != 8) {
                out.add(slot);
            }
        }
        return out;
    }

    /**
     * Defaults to page 0 when no menu has been opened yet or the state was cleared.
     */
    private int currentShopPage(Player player) {
        Integer page = this.shopPages.get(player.getUniqueId());
        return page == null ? 0 : page;
    }

    private int currentUpgradePage(Player player) {
        Integer page = this.upgradePages.get(player.getUniqueId());
        return page == null ? 0 : page;
    }

    /**
     * Slot 20 on page 1 has local index 9, so it resolves to item 28 + 9 = 37. Border slots, and
     * positions past the end of the list, give null.
     */
    private ShopItem shopItemAt(int slot, int page) {
        List<ShopItem> items = this.shopManager.getSortedItems();
        List<Integer> contentSlots = contentSlots();
        int local = contentSlots.indexOf(slot);
        if (local < 0) {
            return null;
        }
        int index = page * contentSlots.size() + local;
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    private UpgradeDef upgradeAt(int slot, int page) {
        List<UpgradeDef> upgradeDefs = sortUpgrades(this.upgradeShop.getUpgrades());
        List<Integer> contentSlots = contentSlots();
        int local = contentSlots.indexOf(slot);
        if (local < 0) {
            return null;
        }
        int index = page * contentSlots.size() + local;
        return index >= 0 && index < upgradeDefs.size() ? upgradeDefs.get(index) : null;
    }

    /**
     * Traps follow the upgrades in the combined list, so their index is offset by the number of
     * upgrades. With 5 upgrades, slot 16 on page 0 is local index 6, which gives trap index 1. A
     * negative result means the slot holds an upgrade.
     */
    private TipoTrap trapAt(int slot, int page) {
        List<UpgradeDef> upgradeDefs = sortUpgrades(this.upgradeShop.getUpgrades());
        List<TipoTrap> traps = sortTraps(this.upgradeShop.getTraps());
        List<Integer> contentSlots = contentSlots();
        int local = contentSlots.indexOf(slot);
        if (local < 0) {
            return null;
        }
        int index = page * contentSlots.size() + local - upgradeDefs.size();
        return index >= 0 && index < traps.size() ? traps.get(index) : null;
    }

    /**
     * Sorts the given list in place by each definition's slot value and returns that same list.
     */
    private List<UpgradeDef> sortUpgrades(List<UpgradeDef> list) {
        Collections.sort(list, new Comparator<UpgradeDef>() {
            public int compareBySlot(UpgradeDef a, UpgradeDef b) {
                return Integer.compare(a.getSlot(), b.getSlot());
            }

            @Override
            public int compare(UpgradeDef o1, UpgradeDef o2) {
                return compareBySlot(o1, o2);
            }
        });
        return list;
    }

    /**
     * Sorts the given definitions in place by slot, then returns only their trap types, in that
     * order.
     */
    private List<TipoTrap> sortTraps(List<TrapDef> defs) {
        List<TipoTrap> out = new ArrayList<TipoTrap>();
        Collections.sort(defs, new Comparator<TrapDef>() {
            public int compareBySlot(TrapDef a, TrapDef b) {
                return Integer.compare(a.getSlot(), b.getSlot());
            }

            @Override
            public int compare(TrapDef o1, TrapDef o2) {
                return compareBySlot(o1, o2);
            }
        });
        for (TrapDef trapDef : defs) {
            out.add(trapDef.getTipo());
        }
        return out;
    }

    /**
     * Linear search that returns the first definition of the type, or null.
     */
    private UpgradeDef findUpgradeDef(UpgradeTipo tipo) {
        for (UpgradeDef definition : this.upgradeShop.getUpgrades()) {
            if (definition.getTipo() == tipo) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Linear search over the global traps that returns the first match, or null.
     */
    private TrapDef findTrapDef(TipoTrap tipo) {
        for (TrapDef definition : this.upgradeShop.getTraps()) {
            if (definition.getTipo() == tipo) {
                return definition;
            }
        }
        return null;
    }

    /**
     * Puts stained glass of the given color on the outer ring: the top and bottom rows and the
     * first and last columns. Occupied slots are left alone. Each menu calls this before placing
     * its items, so headers and navigation buttons placed in border slots replace the glass.
     */
    private void fillBorder(Inventory inventory, short color) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            boolean border = slot < 9
                || slot >= inventory.getSize() - 9
                || slot % 9 == 0
                || slot % 9 == 8;
            if (border && inventory.getItem(slot) == null) {
                inventory.setItem(slot, ItemBuilder.create(Material.STAINED_GLASS_PANE, 1, color, "&8 ", new String[0]));
            }
        }
    }

    private String orDash(String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    /**
     * Formats to two decimals with trailing zeros trimmed: 2.00 becomes 2, 1.50 becomes 1.5, and
     * 1.25 stays 1.25. Locale.US keeps a dot as the separator.
     */
    private String formatDouble(double value) {
        String s = String.format(Locale.US, "%.2f", value);
        // Removing three characters drops the ".00" of a whole value.
        if (s.endsWith("00")) {
            return s.substring(0, s.length() - 3);
        }
        if (s.endsWith("0")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Gives display names for the four shop currencies. Any other material shows its enum name.
     */
    private String currencyName(Material material) {
        if (material == Material.IRON_INGOT) return "Ferro";
        if (material == Material.GOLD_INGOT) return "Ouro";
        if (material == Material.DIAMOND) return "Diamante";
        if (material == Material.EMERALD) return "Esmeralda";
        return material.name();
    }

    /**
     * Gives an icon for each listed upgrade type; any other type uses a diamond.
     */
    private Material upgradeIcon(UpgradeTipo tipo) {
        switch (tipo) {
            case PROTECAO:
                return Material.IRON_CHESTPLATE;
            case AFIADA:
                return Material.IRON_SWORD;
            case FORJA:
                return Material.FURNACE;
            case MANIACO:
                return Material.GOLD_PICKAXE;
            case REGENERACAO:
                return Material.GOLDEN_APPLE;
            default:
                return Material.DIAMOND;
        }
    }

    /**
     * Gives an icon for each listed trap type; any other type uses a tripwire hook.
     */
    private Material trapIcon(TipoTrap tipo) {
        switch (tipo) {
            case ALARME:
                return Material.REDSTONE_TORCH_ON;
            case LENTIDAO:
                return Material.WEB;
            case FRAQUEZA:
                return Material.FERMENTED_SPIDER_EYE;
            case DIE:
                return Material.SKULL_ITEM;
            default:
                return Material.TRIPWIRE_HOOK;
        }
    }
}
