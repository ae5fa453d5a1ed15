/*
 * Builds two chest menus for a game mode and routes their clicks: a three-row queue menu and a
 * six-row list of maps. Both titles are a fixed prefix plus the mode's display name, and
 * handleClick recovers the mode from the colour-stripped title, so the menu's identity rests on
 * its title text. The queue menu leads to a random join, the custom room command or the map list.
 * The map list joins the arena named by the clicked item's display name once that arena's mode
 * matches. Slot numbers used while filling the menus must match the ones handleClick tests.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.ModoArena;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public class ArenaMenu {

    private final ArenaManager arenaManager;

    /**
     * Both prefixes are compared in stripped form in handleClick, and whatever follows them in a
     * title is read as the mode's display name.
     */
    public static final String filaTitlePrefix = ChatUtil.colorize("&8Fila: ");
    public static final String mapasTitlePrefix = ChatUtil.colorize("&8Mapas: ");

    public ArenaMenu(ArenaManager arenaManager) {
        this.arenaManager = arenaManager;
    }

    public void openQueueMenu(Player player, ModoArena modo) {
        // 27 slots make three rows of nine; the clickable items sit at 11, 13, 15 and 22, which
        // handleClick maps to actions.
        Inventory inventory = Bukkit.createInventory(null, 27, filaTitlePrefix + modo.nomeExibicao());
        // The border is laid first and only fills empty slots, so the items set next at 4 and 22
        // replace the glass panes there.
        fillBorder(inventory, (short) 15);

        // The two counts come from the same lookup with the flag false and true; the lore labels
        // them available and configured.
        inventory.setItem(4, ItemBuilder.create(
                Material.PAPER,
                "&eFila " + modo.nomeExibicao(),
                new String[]{
                        "&7Arenas disponiveis: &f" + arenaManager.getArenasByMode(modo, false).size(),
                        "&7Arenas configuradas: &f" + arenaManager.getArenasByMode(modo, true).size(),
                        "&7Escolha como deseja entrar"
                }
        ));

        inventory.setItem(11, ItemBuilder.create(
                Material.ENDER_PEARL,
                "&aPartida Aleatoria",
                new String[]{
                        "&7Entrar na melhor arena disponivel do modo",
                        "&f" + modo.nomeExibicao()
                }
        ));
        inventory.setItem(13, ItemBuilder.create(
                Material.REDSTONE_COMPARATOR,
                "&6Sala Custom",
                new String[]{
                        "&7Criar uma sala personalizada",
                        "&7usando mapas e regras proprias"
                }
        ));
        inventory.setItem(15, ItemBuilder.create(
                Material.MAP,
                "&6Escolher Mapa",
                new String[]{
                        "&7Ver lista de mapas do modo",
                        "&f" + modo.nomeExibicao()
                }
        ));
        inventory.setItem(22, ItemBuilder.create(
                Material.BARRIER,
                "&cVoltar",
                "&7Retornar ao menu BEDWARS"
        ));

        player.openInventory(inventory);
    }

    public void openMapsMenu(Player player, ModoArena modo) {
        // 54 slots make six rows; arenaSlots leaves 4 inner rows of 7, so at most 28 arenas are
        // listed and the loop stops when those run out.
        Inventory inventory = Bukkit.createInventory(null, 54, mapasTitlePrefix + modo.nomeExibicao());
        fillBorder(inventory, (short) 7);

        inventory.setItem(4, ItemBuilder.create(
                Material.PAPER,
                "&eMapas " + modo.nomeExibicao(),
                new String[]{
                        "&7Arenas disponiveis: &f" + arenaManager.getArenasByMode(modo, false).size(),
                        "&7Clique em uma arena para entrar"
                }
        ));

        // Indexes the inner-slot list, not the inventory, so the n-th arena goes to the n-th inner
        // slot.
        int slot = 0;
        List<Integer> slots = arenaSlots(inventory.getSize());
        List<Arena> arenas = arenaManager.getArenasByMode(modo, false);
        for (Arena arena : arenas) {
            if (slot >= slots.size()) {
                break;
            }

            // Only these two states are shown as available; any other state is labelled
            // unavailable, but the item is still placed and clickable.
            String status = arena.getEstado() == ArenaEstado.AGUARDANDO || arena.getEstado() == ArenaEstado.INICIANDO
                    ? "&aDisponivel"
                    : "&cIndisponivel";

            // The display name is the arena name with only a colour prefix, which handleClick
            // strips to look the arena up again.
            inventory.setItem(slots.get(slot++), ItemBuilder.create(
                    Material.PAPER,
                    "&f" + arena.getNome(),
                    new String[]{
                            "&7Mapa: &f" + (arena.getMapaNome() == null ? "-" : arena.getMapaNome()),
                            "&7Modo: &f" + arena.getModo().nomeExibicao(),
                            "&7Status: " + status,
                            "&7Jogadores: &f" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima(),
                            "&aClique para entrar"
                    }
            ));
        }

        // Slot 22 lies in the inner area (row 2, column 4), so the notice appears in the middle of
        // the empty list.
        if (arenas.isEmpty()) {
            inventory.setItem(22, ItemBuilder.create(
                    Material.BARRIER,
                    "&cNenhuma arena disponivel",
                    "&7Nao ha arenas prontas nesse modo agora."
            ));
        }

        // Slot 49 is the middle of the bottom row; handleClick sends it back to the queue menu.
        inventory.setItem(49, ItemBuilder.create(Material.BARRIER, "&cVoltar"));
        player.openInventory(inventory);
    }

    /**
     * Returns true when the click was consumed as part of one of these menus and false when the
     * title matches neither. A negative raw slot returns true before any title check, whatever the
     * menu.
     */
    public boolean handleClick(Player player, String title, int rawSlot) {
        String plainTitle = ChatUtil.strip(title);
        if (rawSlot < 0) {
            return true;
        }

        if (plainTitle.startsWith(ChatUtil.strip(filaTitlePrefix))) {
            // For a title made of the prefix plus a mode name, dropping the prefix length and
            // trimming leaves just that name for the lookup.
            ModoArena modo = ModoArena.fromNomeExibicao(plainTitle.substring(ChatUtil.strip(filaTitlePrefix).length()).trim());
            // An unrecognised mode name still counts as handled, so the click is consumed without
            // any action.
            if (modo == null) {
                return true;
            }

            // The inventory is closed only after the join call, so the join runs while the menu is
            // still open.
            if (rawSlot == 11) {
                arenaManager.joinArenaByMode(player, modo);
                player.closeInventory();
                return true;
            }
            if (rawSlot == 15) {
                openMapsMenu(player, modo);
                return true;
            }
            if (rawSlot == 13) {
                player.closeInventory();
                // The custom room is opened by running the command as the player, so it follows
                // that command's normal permission and handling.
                player.performCommand("sala custom");
                return true;
            }
            if (rawSlot == 22) {
                player.closeInventory();
                return true;
            }
            // Any other slot, border panes included, is consumed with no action.
            return true;
        }

        if (plainTitle.startsWith(ChatUtil.strip(mapasTitlePrefix))) {
            ModoArena modo = ModoArena.fromNomeExibicao(plainTitle.substring(ChatUtil.strip(mapasTitlePrefix).length()).trim());
            if (modo == null) {
                return true;
            }
            if (rawSlot == 49) {
                openQueueMenu(player, modo);
                return true;
            }
            // Raw slots at or above the top inventory's size belong to the player's own inventory
            // and are ignored here.
            if (rawSlot >= player.getOpenInventory().getTopInventory().getSize()) {
                return true;
            }
            if (player.getOpenInventory().getTopInventory().getItem(rawSlot) == null) {
                return true;
            }

            // The clicked item's display name is the arena name
            if (player.getOpenInventory().getTopInventory().getItem(rawSlot).hasItemMeta()
                    && player.getOpenInventory().getTopInventory().getItem(rawSlot).getItemMeta().hasDisplayName()) {
                // Stripping removes the colour prefix added in openMapsMenu and leaves the bare
                // arena name.
                String arenaName = ChatUtil.strip(player.getOpenInventory().getTopInventory().getItem(rawSlot).getItemMeta().getDisplayName());
                Arena arena = arenaManager.getArenaByName(arenaName);
                // The mode check rejects a name that resolves to an arena of a different mode than
                // the one in the title.
                if (arena != null && arena.getModo() == modo) {
                    player.closeInventory();
                    arenaManager.join(player, arena);
                    return true;
                }
                player.sendMessage(ChatUtil.colorize("&cArena invalida para esse modo."));
                return true;
            }
            return true;
        }

        return false;
    }

    /**
     * A slot is border if it is in the first or last row or the first or last column; for 27 slots
     * that is every slot except 10 to 16. The colour is passed as the pane's data value.
     */
    private void fillBorder(Inventory inventory, short color) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= inventory.getSize() - 9 || slot % 9 == 0 || slot % 9 == 8) {
                if (inventory.getItem(slot) == null) {
                    inventory.setItem(slot, ItemBuilder.create(
                            Material.STAINED_GLASS_PANE,
                            1,
                            color,
                            "&8 ",
                            new String[]{"&7BEDWARS"}
                    ));
                }
            }
        }
    }

    // Inner slots of the inventory, leaving out the border
    private List<Integer> arenaSlots(int size) {
        // For 54 slots this yields 10–16, 19–25, 28–34 and 37–43 in ascending order, so arenas
        // fill left to right, top to bottom.
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) {
            if (slot < 9 || slot >= size - 9 || slot % 9 == 0 || slot % 9 == 8) {
                continue;
            }
            slots.add(slot);
        }
        return slots;
    }
}
