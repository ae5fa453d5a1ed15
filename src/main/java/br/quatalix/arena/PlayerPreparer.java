/*
 * Sets player state and hotbars for each phase of play. resetPlayer wipes inventories, movement,
 * health, food, experience and effects, and setAdventureMode adds adventure mode on top of that.
 * giveStartingKit equips the match kit, and giveLobbyItems and giveQueueItems fill the hotbar for
 * the arena lobby and the queue. Items tied to the config read their flags, slot, material and
 * text from PluginConfigManager, with defaults in code. The ShopManager is optional and set after
 * construction.
 */
package br.quatalix.arena;

import br.quatalix.core.PluginConfigManager;
import br.quatalix.model.Arena;
import br.quatalix.model.CorTime;
import br.quatalix.model.TimeArena;
import br.quatalix.util.ItemBuilder;
import br.quatalix.util.MaterialUtil;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.Vector;

public class PlayerPreparer {

    private final PluginConfigManager config;
    /**
     * When null, the starting kit is only the sword and the leather armor.
     */
    private ShopManager shopManager;

    public void setShopManager(ShopManager shopManager) {
        this.shopManager = shopManager;
    }

    public PlayerPreparer(PluginConfigManager config) {
        this.config = config;
    }

    public void setAdventureMode(Player p) {
        // Called before the null check because resetPlayer handles null itself.
        resetPlayer(p);
        if (p == null) return;
        p.getEnderChest().clear();
        p.setGameMode(GameMode.ADVENTURE);
        // The no-damage window is zeroed so the next hit lands at once. Later hits get a 20-tick
        // window.
        p.setNoDamageTicks(0);
        p.setMaximumNoDamageTicks(20);
    }

    /**
     * Walk speed 0.2 is Bukkit's normal value. Health is set to the player's current maximum,
     * whatever it is.
     */
    public void resetPlayer(Player p) {
        if (p == null) return;
        p.getInventory().clear();
        p.getEnderChest().clear();
        p.getInventory().setArmorContents(null);
        p.setVelocity(new Vector(0, 0, 0));
        p.setFlying(false);
        p.setAllowFlight(false);
        p.setWalkSpeed(0.2f);
        p.setFoodLevel(20);
        p.setHealth(p.getMaxHealth());
        p.setExp(0f);
        p.setLevel(0);
        p.setFireTicks(0);
        p.setFallDistance(0f);
        p.setNoDamageTicks(0);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }
        // Sends the wiped inventory to the client.
        p.updateInventory();
    }

    /**
     * Unlike resetPlayer, this keeps health, experience and the ender chest. The base sword and
     * the team-colored armor go in before the shop manager's kit, so the kit can add to them or
     * replace them.
     */
    @SuppressWarnings("deprecation")
    public void giveStartingKit(Player p, TimeArena time) {
        if (p == null || time == null) return;
        p.getInventory().clear();
        p.setVelocity(new Vector(0, 0, 0));
        p.setFlying(false);
        p.setAllowFlight(false);
        p.setWalkSpeed(0.2f);
        p.setFireTicks(0);
        p.setFoodLevel(20);
        p.setFallDistance(0f);
        p.setNoDamageTicks(0);
        for (PotionEffect effect : p.getActivePotionEffects()) {
            p.removePotionEffect(effect.getType());
        }

        p.getInventory().setItem(0, ItemBuilder.create(Material.WOOD_SWORD, "&fEspada Inicial"));
        // The armor order is boots, leggings, chestplate, helmet, matching the index order of
        // setArmorContents.
        p.getInventory().setArmorContents(leatherArmorSet(time.getCor()));

        if (shopManager != null) {
            shopManager.applyKit(p, time);
        }

        // Sent last so the client also sees the items placed by the shop manager.
        p.updateInventory();
    }

    @SuppressWarnings("deprecation")
    public void giveLobbyItems(Player p, Arena arena) {
        if (p == null || arena == null) return;
        p.getInventory().clear();
        p.setVelocity(new Vector(0, 0, 0));
        // Slot layout: team selector 0, room info 4, custom room menu 7, exit item 8.
        p.getInventory().setItem(0, ItemBuilder.create(Material.NETHER_STAR, "&bSelecionar Time",
                new String[]{"&7Clique para escolher a cor", "&7do seu time antes da partida"}));
        // The player count is taken when the items are given and does not update unless this
        // method runs again.
        p.getInventory().setItem(4, ItemBuilder.create(Material.PAPER, "&eSala da Arena",
                new String[]{"&7Modo: &f" + arena.getModo().nomeExibicao(),
                "&7Jogadores: &f" + arena.getJogadores().size() + "/" + arena.capacidadeMaxima(),
                "&7Minimo para iniciar: &f" + arena.minimoParaIniciar(),
                "&7Saida rapida: &f/l"}));
        if (arena.isSalaCustom()) {
            // If the room has no owner, equals fails and the player is treated as a non-owner.
            boolean dono = p.getUniqueId().equals(arena.getDonoSalaCustom());
            String donoNome = arena.getDonoSalaCustom() == null ? "-" : Bukkit.getOfflinePlayer(arena.getDonoSalaCustom()).getName();
            p.getInventory().setItem(7, ItemBuilder.create(Material.REDSTONE_COMPARATOR, "&6Menu da Sala",
                    new String[]{"&7Tipo: &fSala personalizada",
                    "&7Dono: &f" + donoNome,
                    "&7Auto inicio: &f" + (arena.isAutoInicioPausado() ? "Pausado" : "Liberado"),
                    dono ? "&aClique ou use /menu para configurar" : "&7Apenas o dono pode configurar"}));
        }
        // Both config flags must be true. giveConfigurableItem can still skip the item through the
        // section's own habilitado key.
        if (isExitItemEnabled()) {
            giveConfigurableItem(p, "arena-lobby.itens.sair", 8, Material.BED, 1, (short) 0,
                    "&cVoltar ao Lobby", new String[]{"&7Clique para sair da arena", "&7Ou use /l"});
        }
        p.updateInventory();
    }

    @SuppressWarnings("deprecation")
    public void giveQueueItems(Player p) {
        // Unlike the other methods, this one adds its items without clearing the inventory first.
        if (p == null || !isLobbyItemsEnabled()) return;
        giveConfigurableItem(p, "lobby.itens-automaticos.menu", 0, Material.COMPASS, 1, (short) 0,
                "&aMenu BEDWARS", new String[]{"&7Clique para abrir os modos", "&7e as arenas disponiveis"});
        giveConfigurableItem(p, "lobby.itens-automaticos.sair", 8, Material.BED, 1, (short) 0,
                "&cSair da fila", new String[]{"&7Use /bw sair dentro da partida"});
        p.updateInventory();
    }

    /**
     * Both keys default to false, so queue items stay off unless the config sets both.
     */
    public boolean isLobbyItemsEnabled() {
        FileConfiguration cfg = config.getConfig();
        return cfg != null
                && cfg.getBoolean("lobby.itens-automaticos.habilitado", false)
                && cfg.getBoolean("lobby.itens-automaticos.ativar", false);
    }

    private boolean isExitItemEnabled() {
        FileConfiguration cfg = config.getConfig();
        return cfg != null
                && cfg.getBoolean("arena-lobby.itens.sair.habilitado", false)
                && cfg.getBoolean("arena-lobby.itens.atalho-sair", false);
    }

    @SuppressWarnings("deprecation")
    private void giveConfigurableItem(Player p, String path, int slotPadrao, Material materialPadrao, int amountPadrao,
                                      short dataPadrao, String nomePadrao, String[] lorePadrao) {
        // With no section at path, every default argument is used as given.
        FileConfiguration cfg = config.getConfig();
        ConfigurationSection section = cfg == null ? null : cfg.getConfigurationSection(path);
        // A missing habilitado key counts as true, so only an explicit false skips the item.
        if (section != null && !section.getBoolean("habilitado", true)) {
            return;
        }
        int slot = section == null ? slotPadrao : section.getInt("slot", slotPadrao);
        Material material = MaterialUtil.parseMaterial(section == null ? materialPadrao.name() : section.getString("material", materialPadrao.name()), materialPadrao);
        // The configured amount is raised to at least 1.
        int amount = section == null ? amountPadrao : Math.max(1, section.getInt("quantidade", amountPadrao));
        // The int from config is cast to short, so values outside the short range wrap.
        short data = (short) (section == null ? dataPadrao : section.getInt("data", dataPadrao));
        String nome = section == null ? nomePadrao : section.getString("nome", nomePadrao);
        // Once the section exists, the lore is only the configured list. A missing lore key gives
        // an empty list, not the default lore.
        String[] lore = section == null ? lorePadrao : section.getStringList("lore").toArray(new String[0]);
        p.getInventory().setItem(slot, ItemBuilder.create(material, amount, data, nome, lore));
    }

    private ItemStack[] leatherArmorSet(CorTime cor) {
        return new ItemStack[]{
                coloredArmor(Material.LEATHER_BOOTS, cor),
                coloredArmor(Material.LEATHER_LEGGINGS, cor),
                coloredArmor(Material.LEATHER_CHESTPLATE, cor),
                coloredArmor(Material.LEATHER_HELMET, cor)
        };
    }

    private ItemStack coloredArmor(Material material, CorTime cor) {
        ItemStack item = new ItemStack(material);
        // Only leather items are colored. The meta is a copy, so it has to be set back on the item
        // for the color to apply.
        if (item.getItemMeta() instanceof LeatherArmorMeta) {
            LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
            meta.setColor(cor.getCorArmadura());
            item.setItemMeta(meta);
        }
        return item;
    }
}
