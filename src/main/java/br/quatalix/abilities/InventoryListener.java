/*
 * Routes inventory clicks to the plugin's menus and locks protected items. Every click first
 * passes two guards that apply in any inventory view. In a running arena, armour slots and kit
 * items cannot be moved, and a player under monitoring cannot move moderation items. Only after
 * that is the click checked against the top inventory. The view title, normalised through
 * ChatUtil, is compared against each menu's title in a fixed order. The first match cancels the
 * click and passes the raw slot to that menu. Drags of kit items are blocked in running arenas,
 * and quitting clears per-player state in each manager.
 */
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

    private final BedwarsCommand bedwarsCommand;
    private final ArenaManager arenaManager;
    private final ArenaMenu arenaMenu;
    private final ShopManager shopManager;
    private final UpgradeShop upgradeShop;
    private final AdminMenuListener adminMenuListener;
    private final CustomRoomMenu customRoomMenu;
    private final StaffModerationManager staffModerationManager;

    public InventoryListener(BedwarsCommand bedwarsCommand, ArenaManager arenaManager,
                             ArenaMenu arenaMenu, ShopManager shopManager,
                             UpgradeShop upgradeShop, AdminMenuListener adminMenuListener,
                             CustomRoomMenu customRoomMenu, StaffModerationManager staffModerationManager) {
        this.bedwarsCommand = bedwarsCommand;
        this.arenaManager = arenaManager;
        this.arenaMenu = arenaMenu;
        this.shopManager = shopManager;
        this.upgradeShop = upgradeShop;
        this.adminMenuListener = adminMenuListener;
        this.customRoomMenu = customRoomMenu;
        this.staffModerationManager = staffModerationManager;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player player = (Player) e.getWhoClicked();
        // Clicks in views with no title are ignored entirely, including the item guards below.
        String title = e.getView().getTitle();
        if (title == null) return;

        Arena activeArena = arenaManager.findPlayerArena(player);
        if (activeArena != null && activeArena.getEstado() == ArenaEstado.EM_JOGO) {
            boolean clickedPlayerInventory = e.getClickedInventory() != null
                    && e.getClickedInventory().equals(player.getInventory());
            // getHotbarButton is -1 unless a number key was pressed. When one was, the item in
            // that hotbar slot is also checked, because the key swap can move it.
            ItemStack hotbarTarget = e.getHotbarButton() >= 0
                    ? player.getInventory().getItem(e.getHotbarButton())
                    : null;
            // Any armour-slot click is cancelled. Kit items on the current slot or cursor are
            // locked only when the player's own inventory was clicked, while a kit item in the
            // hotbar target is locked in any inventory.
            if (e.getSlotType() == InventoryType.SlotType.ARMOR
                    || (clickedPlayerInventory && (shopManager.isKitItem(e.getCurrentItem())
                    || shopManager.isKitItem(e.getCursor())))
                    || shopManager.isKitItem(hotbarTarget)) {
                e.setCancelled(true);
                return;
            }
        }

        // This guard runs in any view and does not depend on arena state.
        if (staffModerationManager != null && staffModerationManager.isMonitoring(player)) {
            ItemStack hotbarTarget = e.getHotbarButton() >= 0
                    ? player.getInventory().getItem(e.getHotbarButton())
                    : null;
            if (staffModerationManager.isModerationItem(e.getCurrentItem())
                    || staffModerationManager.isModerationItem(e.getCursor())
                    || staffModerationManager.isModerationItem(hotbarTarget)) {
                e.setCancelled(true);
                return;
            }
        }

        // Clicks in the bottom inventory, or outside the window where the raw slot is -999, are
        // not routed to any menu and stay uncancelled.
        if (e.getRawSlot() < 0 || e.getRawSlot() >= e.getView().getTopInventory().getSize()) return;
        // Titles are compared after normalising both sides and ignoring case. Exact-title menus
        // are checked before prefix menus, so a prefix cannot capture them.
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(BedwarsCommand.arenasMenuTitle))) {
            e.setCancelled(true);
            bedwarsCommand.handleArenasMenuClick(player, e.getRawSlot());
            return;
        }
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(BedwarsCommand.menuTitle))) {
            e.setCancelled(true);
            bedwarsCommand.handleMainMenuClick(player, e.getRawSlot());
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

        // A true return means the moderation handler consumed the click.
        if (staffModerationManager != null && staffModerationManager.handleMenuClick(player, title, e.getRawSlot())) {
            e.setCancelled(true);
            return;
        }

        // Menus administrativos.
        if (adminMenuListener != null && adminMenuListener.handleMenuClick(
                player, title, e.getRawSlot(), e.isRightClick(), e.isShiftClick())) {
            e.setCancelled(true);
            return;
        }

        // Administração de salas personalizadas.
        if (customRoomMenu != null && customRoomMenu.handleClick(player, title, e.getRawSlot(),
                e.isRightClick(), e.isShiftClick())) {
            e.setCancelled(true);
            return;
        }

        // Fila/mapas
        if (ChatUtil.normalize(title).startsWith(ChatUtil.normalize(ArenaMenu.filaTitlePrefix))
                || ChatUtil.normalize(title).startsWith(ChatUtil.normalize(ArenaMenu.mapasTitlePrefix))) {
            e.setCancelled(true);
            arenaMenu.handleClick(player, title, e.getRawSlot());
            return;
        }

        // Shop
        if (ChatUtil.normalize(title).startsWith(ChatUtil.normalize(ShopManager.titlePrefix))) {
            e.setCancelled(true);
            // With no arena the click is still cancelled but has no effect.
            Arena arena = arenaManager.findPlayerArena(player);
            if (arena != null) {
                shopManager.handleShopClick(player, arena, title, e.getRawSlot(), e.isShiftClick());
            }
            return;
        }

        // Lista de equipes/upgrades
        if (ChatUtil.normalize(title).equalsIgnoreCase(ChatUtil.normalize(UpgradeShop.inventoryTitle))) {
            e.setCancelled(true);
            Arena arena = arenaManager.findPlayerArena(player);
            if (arena != null) {
                upgradeShop.handleUpgradesListClick(player, arena, e.getRawSlot());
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
        // Only the item already on the cursor is checked, and only while the player's arena is in
        // EM_JOGO.
        if (shopManager.isKitItem(e.getOldCursor())) e.setCancelled(true);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // shopManager and upgradeShop are used without null checks. The other managers are
        // optional.
        shopManager.forgetPlayer(player);
        upgradeShop.clearViewerArena(player);
        if (adminMenuListener != null) adminMenuListener.removeSession(player);
        if (customRoomMenu != null) customRoomMenu.clearPlayerState(player);
        if (staffModerationManager != null) staffModerationManager.onPlayerQuit(player);
    }
}
