package br.quatalix.abilities;

import br.quatalix.arena.AdminMenuListener;
import br.quatalix.arena.ArenaManager;
import br.quatalix.arena.ArenaMenu;
import br.quatalix.arena.CustomRoomMenu;
import br.quatalix.arena.LevelManager;
import br.quatalix.arena.ShopManager;
import br.quatalix.arena.StaffModerationManager;
import br.quatalix.arena.UpgradeShop;
import br.quatalix.core.BedwarsCommand;
import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.util.ChatUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/** Centraliza cliques de inventário para o menu principal, seletor, fila, loja e upgrades. */
public class InventoryListener implements Listener {

    private final BedwarsCommand menuManager;
    private final ArenaManager arenaManager;
    private final ArenaMenu kitMenu;
    private final ShopManager itemGuard;
    private final UpgradeShop teamSelector;
    private final AdminMenuListener inventoryActions;
    private final CustomRoomMenu gameMenu;
    private final StaffModerationManager restrictionManager;

    public InventoryListener(BedwarsCommand menuManager, ArenaManager am,
                             ArenaMenu menu, ShopManager guard,
                             UpgradeShop selector, AdminMenuListener actions,
                             CustomRoomMenu cMenu, StaffModerationManager restrictions) {
        this.menuManager = menuManager;
        this.arenaManager = am;
        this.kitMenu = menu;
        this.itemGuard = guard;
        this.teamSelector = selector;
        this.inventoryActions = actions;
        this.gameMenu = cMenu;
        this.restrictionManager = restrictions;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        String title = e.getView().getTitle();
        // Views without a title are ignored.
        if (title == null) return;

        Arena activeArena = arenaManager.findPlayerArena(player);
        // During a game, armour slots are locked. Kit items cannot be moved within the player's
        // own inventory, picked up on the cursor or swapped in by a number key.
        if (activeArena != null && activeArena.getEstado() == ArenaEstado.EM_JOGO) {
            boolean clickedPlayerInventory = e.getClickedInventory() != null
                    && e.getClickedInventory().equals(player.getInventory());
            // getHotbarButton is -1 when no number key was pressed, leaving no hotbar target.
            ItemStack hotbarTarget = e.getHotbarButton() >= 0
                    ? player.getInventory().getItem(e.getHotbarButton())
                    : null;
            if (e.getSlotType() == InventoryType.SlotType.ARMOR
                    || (clickedPlayerInventory && (itemGuard.isKitItem(e.getCurrentItem())
                    || itemGuard.isKitItem(e.getCursor())))
                    || itemGuard.isKitItem(hotbarTarget)) {
                e.setCancelled(true);
                return;
            }
        }

        // Monitored players cannot move moderation items in any inventory. This is checked before
        // the top-inventory slot filter.
        if (restrictionManager != null && restrictionManager.isMonitoring(player)) {
            ItemStack hotbarTarget = e.getHotbarButton() >= 0
                    ? player.getInventory().getItem(e.getHotbarButton())
                    : null;
            if (restrictionManager.isModerationItem(e.getCurrentItem())
                    || restrictionManager.isModerationItem(e.getCursor())
                    || restrictionManager.isModerationItem(hotbarTarget)) {
                e.setCancelled(true);
                return;
            }
        }

        // Only raw slots 0 to size-1 of the top inventory reach menu handling. Clicks in the
        // player's own inventory or outside the window pass uncancelled.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        // Titles are normalized and compared case-insensitively. Order matters: exact titles come
        // first, then handlers that claim a click by returning true, then prefix matches. An
        // earlier match hides later ones.
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(BedwarsCommand.arenasMenuTitle))) {
            e.setCancelled(true);
            menuManager.handleArenasMenuClick(player, e.getRawSlot());
            return;
        }
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(BedwarsCommand.menuTitle))) {
            e.setCancelled(true);
            menuManager.handleMainMenuClick(player, e.getRawSlot());
            return;
        }

        // Perfil do jogador: apenas leitura.
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(LevelManager.profileTitle))) {
            e.setCancelled(true);
            return;
        }

        // Seletor de arena/fila
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(ArenaManager.SELECTOR_TITLE))) {
            e.setCancelled(true);
            arenaManager.handleSlotClick(player, e.getRawSlot());
            return;
        }

        // A true return means the restriction handler consumed the click.
        if (restrictionManager != null && restrictionManager.handleMenuClick(player, title, e.getRawSlot())) {
            e.setCancelled(true);
            return;
        }

        // Menus administrativos.
        if (inventoryActions != null && inventoryActions.handleMenuClick(
                player, title, e.getRawSlot(), e.isRightClick(), e.isShiftClick())) {
            e.setCancelled(true);
            return;
        }

        // Administração de salas personalizadas.
        if (gameMenu != null && gameMenu.handleClick(player, title, e.getRawSlot(),
                e.isRightClick(), e.isShiftClick())) {
            e.setCancelled(true);
            return;
        }

        // Fila/mapas
        if (ChatUtil.normalize(title).startsWith(ChatUtil.normalize(ArenaMenu.filaTitlePrefix))
                || ChatUtil.normalize(title).startsWith(ChatUtil.normalize(ArenaMenu.mapasTitlePrefix))) {
            e.setCancelled(true);
            kitMenu.handleClick(player, title, e.getRawSlot());
            return;
        }

        // Shop
        if (ChatUtil.normalize(title).startsWith(ChatUtil.normalize(ShopManager.titlePrefix))) {
            // The click is cancelled even when the player is in no arena. No purchase happens
            // then.
            e.setCancelled(true);
            Arena arena = arenaManager.findPlayerArena(player);
            if (arena != null) {
                itemGuard.handleShopClick(player, arena, title, e.getRawSlot(), e.isShiftClick());
            }
            return;
        }

        // Lista de equipes/upgrades
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(UpgradeShop.inventoryTitle))) {
            // Same rule as the shop: always cancelled, handled only inside an arena.
            e.setCancelled(true);
            Arena arena = arenaManager.findPlayerArena(player);
            if (arena != null) {
                teamSelector.handleUpgradesListClick(player, arena, e.getRawSlot());
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) { /* nada a fazer ao fechar */ }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        Arena arena = arenaManager.findPlayerArena(player);
        if (arena == null || arena.getEstado() != ArenaEstado.EM_JOGO) return;
        // Drags are blocked only when the dragged item is a kit item during a game.
        if (itemGuard.isKitItem(e.getOldCursor())) e.setCancelled(true);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // itemGuard and teamSelector are used without null checks. The other managers are
        // optional.
        itemGuard.forgetPlayer(player);
        teamSelector.clearViewerArena(player);
        if (inventoryActions != null) inventoryActions.removeSession(player);
        if (gameMenu != null) gameMenu.clearPlayerState(player);
        if (restrictionManager != null) restrictionManager.onPlayerQuit(player);
    }
}
