/*
 * Runs an in-game item shop built from 54-slot chest inventories. reload reads categories,
 * quick-buy slots and items from configuration, plus each player's saved favourites, into maps
 * keyed by normalized ids. openCategory draws a fresh inventory and records which category the
 * player is viewing, and handleShopClick sends later clicks on any inventory whose title starts
 * with titlePrefix to tab switching, quick buy or category handling. A purchase goes through the
 * per-arena overrides in resolveItem, the tier checks in PlayerState, and payment from the
 * inventory. It ends either in a kit rebuild through applyKit or in a plain stack added to the
 * inventory.
 */
package br.quatalix.arena;

import br.quatalix.core.PluginConfigManager;
import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.CorTime;
import br.quatalix.model.ShopCategoria;
import br.quatalix.model.ShopItem;
import br.quatalix.model.TimeArena;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;
import br.quatalix.util.MaterialUtil;
import br.quatalix.util.NmsPackets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;

/**
 * All state sits in plain HashMaps keyed by normalized ids or player UUIDs. reload rebuilds the
 * catalogue maps, while player states, open categories, cooldowns and arena overrides are left as
 * they are.
 */
public class ShopManager {

    /**
     * Shop inventories are recognised by this prefix. handleShopClick, refreshOpenShops and
     * refreshPlayerShop compare the color-stripped title against the stripped prefix, and
     * categoryFromTitle reads the category name that follows it.
     */
    public static final String titlePrefix = ChatUtil.colorize("&8Loja de Itens: ");
    /**
     * Id of the favourites category. loadCategories adds it at slot 0 when the configuration does
     * not define it, and openCategory falls back to it whenever the requested id is unknown.
     */
    public static final String quickBuyCategory = "compra_rapida";
    /**
     * Minimum gap between two purchase attempts by the same player. After an attempt at t=1000, a
     * click at t=1050 is dropped silently (50 < 90), and a click at t=1090 goes through.
     */
    private static final long purchaseCooldownMs = 90L;

    private final RNBWPlugin plugin;
    private final PluginConfigManager configManager;
    private final Map<String, ShopCategoria> categories = new HashMap<String, ShopCategoria>();
    private final Map<String, ShopItem> items = new HashMap<String, ShopItem>();
    private final Map<String, List<ShopItem>> itemsByCategory = new HashMap<String, List<ShopItem>>();
    /**
     * Maps an inventory slot to the id of the category tab drawn there. If two categories share a
     * slot, the one loaded later replaces the earlier mapping.
     */
    private final Map<Integer, String> categoryBySlot = new HashMap<Integer, String>();
    /**
     * Category each player last opened. handleShopClick uses it to route clicks, and the refresh
     * methods use it to redraw the same view. forgetPlayer removes the entry.
     */
    private final Map<UUID, String> openCategory = new HashMap<UUID, String>();
    /**
     * Holds favourites and kit tiers per player. forgetPlayer leaves these untouched, and
     * resetPlayerState clears the tiers but keeps the favourites.
     */
    private final Map<UUID, PlayerState> playerStates = new HashMap<UUID, PlayerState>();
    private final Map<UUID, Long> lastPurchaseTime = new HashMap<UUID, Long>();
    /**
     * Marks players currently inside purchase. Set.add returns false for a player already marked,
     * which makes a nested purchase return at once.
     */
    private final Set<UUID> purchasing = new HashSet<UUID>();
    /**
     * Outer key is the lowercased arena name from arenaKey, inner key the normalized item id. An
     * entry here changes what resolveItem returns for that arena only.
     */
    private final Map<String, Map<String, ItemOverride>> arenaOverrides = new HashMap<String, Map<String, ItemOverride>>();
    /**
     * Maps "MATERIAL|lowercased stripped name" to an uppercased special type. registerSpecialItem
     * fills it, and getSpecialFromStack reads it before scanning all items.
     */
    private final Map<String, String> specialByKey = new HashMap<String, String>();
    /**
     * Index i holds the inventory slot where favourite i is drawn. Its size also caps how many
     * favourites toggleFavorite accepts.
     */
    private final List<Integer> quickBuySlots = new ArrayList<Integer>();

    /**
     * Together with swordMaterials, toolMaterials and shears, this defines what isKitItem treats
     * as kit. removeKitItems strips every such item before applyKit gives out the current tier
     * set.
     */
    private static final Set<Material> armorMaterials = EnumSet.of(
            Material.LEATHER_BOOTS, Material.LEATHER_LEGGINGS, Material.LEATHER_CHESTPLATE, Material.LEATHER_HELMET,
            Material.CHAINMAIL_BOOTS, Material.CHAINMAIL_LEGGINGS, Material.CHAINMAIL_CHESTPLATE, Material.CHAINMAIL_HELMET,
            Material.IRON_BOOTS, Material.IRON_LEGGINGS, Material.IRON_CHESTPLATE, Material.IRON_HELMET,
            Material.DIAMOND_BOOTS, Material.DIAMOND_LEGGINGS, Material.DIAMOND_CHESTPLATE, Material.DIAMOND_HELMET
    );

    private static final Set<Material> swordMaterials = EnumSet.of(
            Material.WOOD_SWORD, Material.STONE_SWORD, Material.IRON_SWORD, Material.DIAMOND_SWORD
    );

    private static final Set<Material> toolMaterials = EnumSet.of(
            Material.WOOD_PICKAXE, Material.STONE_PICKAXE, Material.IRON_PICKAXE, Material.DIAMOND_PICKAXE,
            Material.WOOD_AXE, Material.STONE_AXE, Material.IRON_AXE, Material.DIAMOND_AXE
    );

    public ShopManager(RNBWPlugin plugin, PluginConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Categories must load before items, because loadItems skips items whose category has no list
     * in itemsByCategory. Items must load before favourites, because loadFavorites keeps only ids
     * present in items. The closing refresh with a null arena redraws the shop for every viewer in
     * every arena.
     */
    public void reload(FileConfiguration configuration) {
        categories.clear();
        items.clear();
        itemsByCategory.clear();
        categoryBySlot.clear();
        quickBuySlots.clear();
        specialByKey.clear();

        loadCategories(configuration.getConfigurationSection("categorias"));
        loadQuickBuySlots(configuration.getConfigurationSection("compra-rapida"));
        loadItems(configuration.getConfigurationSection("itens"));
        loadFavorites();
        refreshOpenShops(null);
    }

    /**
     * Each key becomes a normalized id. The display name defaults to "&e" plus the raw key and the
     * slot to 0, and CHEST is passed as the material fallback. Every category also gets an empty
     * item list for loadItems to fill.
     */
    private void loadCategories(ConfigurationSection section) {
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            String id = normalizeKey(key);
            String name = section.getString(key + ".nome", "&e" + key);
            int slot = section.getInt(key + ".slot", 0);
            Material icon = MaterialUtil.fromName(section.getString(key + ".material", "CHEST"), Material.CHEST);
            ShopCategoria categoria = new ShopCategoria(id, name, slot, icon);
            categories.put(id, categoria);
            categoryBySlot.put(slot, id);
            itemsByCategory.put(id, new ArrayList<ShopItem>());
        }

        // When the configuration has no compra_rapida entry, a built-in one is added at slot 0. In
        // that case it takes over the categoryBySlot mapping for slot 0 from any configured
        // category placed there.
        if (!categories.containsKey(quickBuyCategory)) {
            ShopCategoria categoria = new ShopCategoria(quickBuyCategory, "&bCompra Rapida", 0, Material.NETHER_STAR);
            categories.put(quickBuyCategory, categoria);
            categoryBySlot.put(categoria.getSlot(), categoria.getId());
            itemsByCategory.put(quickBuyCategory, new ArrayList<ShopItem>());
        }
    }

    /**
     * A missing section and an empty "slots" list both fall back to the 21 default slots.
     */
    private void loadQuickBuySlots(ConfigurationSection section) {
        List<Integer> defaults = defaultQuickBuySlots();
        if (section == null) {
            quickBuySlots.addAll(defaults);
            return;
        }

        List<Integer> slots = section.getIntegerList("slots");
        if (slots.isEmpty()) {
            quickBuySlots.addAll(defaults);
            return;
        }

        quickBuySlots.addAll(slots);
    }

    /**
     * Items whose normalized "categoria" does not match a loaded category are skipped. Defaults
     * are slot 19, STONE, quantity 1 and currency FERRO. Quantity and cost are raised to at least
     * 1, so "quantidade: 0" becomes 1. Only arena overrides can make an item free.
     */
    private void loadItems(ConfigurationSection section) {
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            String prefix = key + ".";
            String categoryId = normalizeKey(section.getString(prefix + "categoria", ""));
            if (!itemsByCategory.containsKey(categoryId)) continue;

            int slot = section.getInt(prefix + "slot", 19);
            Material material = MaterialUtil.fromName(section.getString(prefix + "material", "STONE"), Material.STONE);
            int quantity = Math.max(1, section.getInt(prefix + "quantidade", 1));
            // The cast to short truncates values outside its range. For example, 70000 becomes
            // 4464.
            short data = (short) section.getInt(prefix + "data", 0);
            String name = section.getString(prefix + "nome", "&fItem");
            List<String> lore = section.getStringList(prefix + "lore");
            Material currency = parseCurrency(section.getString(prefix + "custo.moeda", "FERRO"));
            int cost = Math.max(1, section.getInt(prefix + "custo.valor", 1));
            String especial = section.getString(prefix + "especial", "NORMAL").toUpperCase(Locale.ROOT);

            ShopItem item = new ShopItem(
                    normalizeKey(key),
                    categoryId,
                    slot,
                    material,
                    quantity,
                    data,
                    name,
                    lore,
                    currency,
                    cost,
                    especial
            );
            // A later key that normalizes to the same id replaces the earlier one in items, but
            // both remain in the category list.
            items.put(item.getId(), item);
            itemsByCategory.get(categoryId).add(item);
            registerSpecialItem(item);
        }
    }

    /**
     * Keys under "jogadores" must be UUID strings. For any other key, UUID.fromString throws
     * IllegalArgumentException, which is caught so the key is skipped. Favourites are normalized,
     * filtered to known items and deduplicated, keeping their saved order.
     */
    private void loadFavorites() {
        FileConfiguration configuration = configManager.getQuickBuy();
        ConfigurationSection configurationSection = configuration.getConfigurationSection("jogadores");
        if (configurationSection == null) return;

        for (String key : configurationSection.getKeys(false)) {
            try {
                PlayerState state = getPlayerState(UUID.fromString(key));
                List<String> favorites = configuration.getStringList("jogadores." + key + ".favoritos");
                // Clearing first makes a reload replace the list instead of appending to what was
                // loaded before.
                state.favorites.clear();
                for (String favorite : favorites) {
                    String id = normalizeKey(favorite);
                    if (!items.containsKey(id)) continue;
                    if (!state.favorites.contains(id)) {
                        state.favorites.add(id);
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Passing no arena means no overrides apply, and purchase refuses every buy with the message
     * asking the player to join a match.
     */
    public void openShop(Player player) {
        openShopInArena(player, null);
    }

    /**
     * The category opened is quick buy when the player has favourites, otherwise "blocos" if it
     * exists, otherwise the non-quick-buy category with the lowest slot.
     */
    public void openShopInArena(Player player, Arena arena) {
        openCategory(player, arena, defaultCategory(player));
    }

    /**
     * A null or unknown id falls back to quick buy, since normalizeKey(null) is an empty string.
     * The draw order matters: tabs, items and wallet come first, and fillBackground fills only
     * slots that are still empty, so it never covers them.
     */
    public void openCategory(Player player, Arena arena, String categoryId) {
        String id = categories.containsKey(normalizeKey(categoryId)) ? normalizeKey(categoryId) : quickBuyCategory;
        Inventory inventory = Bukkit.createInventory(null, 54, titlePrefix + ChatUtil.colorize(categories.get(id).getNome()));

        renderCategoryTabs(inventory, id);
        renderItems(player, arena, inventory, id);
        renderWallet(player, inventory, id);
        fillBackground(inventory);

        // This recorded id is what handleShopClick and the refresh methods use to know which view
        // the player is in.
        openCategory.put(player.getUniqueId(), id);
        player.openInventory(inventory);
    }

    /**
     * Returns false only when the title is not a shop title; every click inside a shop returns
     * true. Tab slots are checked first, then the back button at 49, then the quick-buy or
     * category handler. For example, clicking slot 49 while viewing "armas" reopens
     * defaultCategory.
     */
    public boolean handleShopClick(Player player, Arena arena, String title, int slot, boolean shift) {
        if (title == null || !ChatUtil.stripColors(title).startsWith(ChatUtil.stripColors(titlePrefix))) {
            return false;
        }

        String categoryId = openCategory.get(player.getUniqueId());
        // When no category is recorded, for example after forgetPlayer, the category is recovered
        // from the visible title.
        if (categoryId == null) {
            categoryId = categoryFromTitle(title);
        }

        // Because tabs are checked before items, an item configured on a tab slot cannot be bought
        // by clicking there.
        String tabCategory = categoryBySlot.get(slot);
        if (tabCategory != null) {
            openCategory(player, arena, tabCategory);
            return true;
        }

        // This opens defaultCategory, which is quick buy only when the player has favourites.
        if (slot == 49) {
            openShopInArena(player, arena);
            return true;
        }

        if (quickBuyCategory.equals(categoryId)) {
            return handleQuickBuyClick(player, arena, slot, shift);
        }

        return handleCategoryClick(player, arena, categoryId, slot, shift);
    }

    /**
     * Drops per-session data only; PlayerState with its tiers and favourites stays.
     */
    public void forgetPlayer(Player player) {
        openCategory.remove(player.getUniqueId());
        lastPurchaseTime.remove(player.getUniqueId());
        purchasing.remove(player.getUniqueId());
    }

    /**
     * Sets every tier to zero and removes shears; favourites are kept.
     */
    public void resetPlayerState(Player player) {
        if (player == null) return;
        getPlayerState(player.getUniqueId()).reset();
    }

    /**
     * Sorts a new list by category id (case-insensitive), then by slot, then by id. The entries
     * are base items with no arena overrides applied.
     */
    public List<ShopItem> getSortedItems() {
        List<ShopItem> sorted = new ArrayList<ShopItem>(items.values());
        Collections.sort(sorted, new Comparator<ShopItem>() {
            @Override
            public int compare(ShopItem first, ShopItem second) {
                int categoryCompare = first.getCategoria().compareToIgnoreCase(second.getCategoria());
                if (categoryCompare != 0) return categoryCompare;
                int slotCompare = Integer.compare(first.getSlot(), second.getSlot());
                if (slotCompare != 0) return slotCompare;
                return first.getId().compareToIgnoreCase(second.getId());
            }
        });
        return sorted;
    }

    public ShopItem getItem(String id) {
        return items.get(normalizeKey(id));
    }

    /**
     * Returns null when the id is unknown or the item is disabled in this arena. Otherwise it
     * returns the base item, or a copy carrying the override's quantity, currency and cost.
     */
    public ShopItem getItemForArena(Arena arena, String id) {
        ShopItem item = getItem(id);
        return item == null ? null : resolveItem(arena, item);
    }

    /**
     * Persists through the arena manager, but shops that are already open are not redrawn.
     */
    public void clearArenaOverrides(Arena arena) {
        if (arena == null) return;
        arenaOverrides.remove(arenaKey(arena));
        saveArenas();
    }

    public boolean isItemAvailable(Arena arena, String id) {
        return getItemForArena(arena, id) != null;
    }

    /**
     * The override is seeded from the base item when created, so the first toggle changes only the
     * enabled flag.
     */
    public void toggleItemEnabled(Arena arena, String id) {
        ShopItem item = getItem(id);
        if (arena == null || item == null) return;
        ItemOverride override = getOrCreateOverride(arena, item.getId());
        override.enabled = !override.enabled;
        saveArenas();
        refreshOpenShops(arena);
    }

    /**
     * The cost never drops below 0; for example, cost 3 with delta -5 becomes 0. Cost 0 makes the
     * item free: purchase skips the balance check, and takeItems with amount 0 returns true
     * without removing anything.
     */
    public void adjustItemCost(Arena arena, String id, int delta) {
        ShopItem item = getItem(id);
        if (arena == null || item == null || delta == 0) return;
        ItemOverride override = getOrCreateOverride(arena, item.getId());
        override.cost = Math.max(0, override.cost + delta);
        saveArenas();
        refreshOpenShops(arena);
    }

    /**
     * Flips between free and the base cost, which is raised to at least 1. An override cost of 0
     * with base 4 becomes 4, and any non-zero cost, such as 7, becomes 0.
     */
    public void toggleCustomCost(Arena arena, String id) {
        ShopItem item = getItem(id);
        if (arena == null || item == null) return;
        ItemOverride override = getOrCreateOverride(arena, item.getId());
        override.cost = override.cost == 0 ? Math.max(1, item.getCusto()) : 0;
        saveArenas();
        refreshOpenShops(arena);
    }

    /**
     * Cycles iron, gold, diamond, emerald and back to iron. Any other currency jumps to iron.
     */
    public void cycleCurrency(Arena arena, String id) {
        ShopItem item = getItem(id);
        if (arena == null || item == null) return;
        ItemOverride override = getOrCreateOverride(arena, item.getId());
        override.currency = nextCurrency(override.currency);
        saveArenas();
        refreshOpenShops(arena);
    }

    /**
     * Keeps the quantity within 1 to 64; for example, 60 + 10 gives 64 and 2 - 5 gives 1.
     */
    public void adjustItemQuantity(Arena arena, String id, int delta) {
        ShopItem item = getItem(id);
        if (arena == null || item == null || delta == 0) return;
        ItemOverride override = getOrCreateOverride(arena, item.getId());
        override.quantity = Math.max(1, Math.min(64, override.quantity + delta));
        saveArenas();
        refreshOpenShops(arena);
    }

    /**
     * Existing overrides for the arena are dropped first, so a null section or one without "itens"
     * leaves the arena with none. Each entry starts from the values seeded by getOrCreateOverride,
     * so keys missing from the section keep the base item's values. Ids with no matching item are
     * seeded with cost 1, iron and quantity 1.
     */
    public void loadArenaOverrides(Arena arena, ConfigurationSection section) {
        if (arena == null) return;
        arenaOverrides.remove(arenaKey(arena));
        if (section == null) return;

        ConfigurationSection itemsSection = section.getConfigurationSection("itens");
        if (itemsSection == null) return;

        for (String key : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
            if (itemSection == null) continue;
            ItemOverride override = getOrCreateOverride(arena, key);
            override.enabled = itemSection.getBoolean("habilitado", true);
            override.cost = Math.max(0, itemSection.getInt("custo", override.cost));
            override.quantity = Math.max(1, Math.min(64, itemSection.getInt("quantidade", override.quantity)));
            override.currency = parseCurrency(itemSection.getString("moeda", override.currency == null ? "FERRO" : override.currency.name()));
        }
    }

    /**
     * Rewrites "itens" from scratch and writes only overrides that differ from their base item. An
     * enabled override whose cost, quantity and currency all equal the base is skipped. Entries
     * whose id has no loaded item are always written.
     */
    public void saveArenaOverrides(Arena arena, ConfigurationSection section) {
        if (arena == null || section == null) return;
        section.set("itens", null);
        Map<String, ItemOverride> map = arenaOverrides.get(arenaKey(arena));
        if (map == null || map.isEmpty()) return;

        ConfigurationSection itemsSection = section.createSection("itens");
        for (Map.Entry<String, ItemOverride> entry : map.entrySet()) {
            ShopItem item = items.get(entry.getKey());
            ItemOverride value = entry.getValue();
            if (value == null) continue;
            if (item != null && value.enabled && value.cost == item.getCusto()
                    && value.quantity == item.getQuantidade()
                    && value.currency == item.getMoeda()) continue;

            ConfigurationSection itemSection = itemsSection.createSection(entry.getKey());
            itemSection.set("habilitado", value.enabled);
            itemSection.set("custo", value.cost);
            itemSection.set("quantidade", value.quantity);
            itemSection.set("moeda", value.currency == null ? "FERRO" : value.currency.name());
        }
    }

    /**
     * Pickaxe and axe each drop one tier, never below 0, and shears are lost; sword and armor
     * tiers stay. For example, pickaxe tier 3 becomes 2.
     */
    public void onPlayerDeath(Player player) {
        if (player == null) return;
        PlayerState state = getPlayerState(player.getUniqueId());
        if (state.pickaxeTier > 0) state.pickaxeTier--;
        if (state.axeTier > 0) state.axeTier--;
        if (state.hasShears) state.hasShears = false;
    }

    /**
     * Every kit item anywhere in the inventory is removed. The current set is then placed in fixed
     * hotbar slots, overwriting whatever is there: sword at 0 (wooden at tier 0), pickaxe at 1,
     * axe at 2 and shears at 3, each tool only when owned. Team-coloured armor and team upgrades
     * are applied after that.
     */
    public void applyKit(Player player, TimeArena team) {
        if (player == null || team == null) return;
        PlayerState state = getPlayerState(player.getUniqueId());
        removeKitItems(player);

        player.getInventory().setItem(0, swordForTier(state.swordTier));
        if (state.pickaxeTier > 0) {
            player.getInventory().setItem(1, pickaxeForTier(state.pickaxeTier));
        }
        if (state.axeTier > 0) {
            player.getInventory().setItem(2, axeForTier(state.axeTier));
        }
        if (state.hasShears) {
            player.getInventory().setItem(3, ItemBuilder.build(Material.SHEARS, "&fTesoura Permanente"));
        }

        player.getInventory().setArmorContents(buildArmorSet(team.getCor(), state.armorTier));
        if (plugin.getUpgradeManager() != null) {
            plugin.getUpgradeManager().applyUpgrades(player, team);
        }
        player.updateInventory();
    }

    /**
     * Matches by material alone, so a bought sword or tool that is not part of the kit counts too
     * and is stripped by removeKitItems.
     */
    public boolean isKitItem(ItemStack stack) {
        if (stack == null) return false;
        Material type = stack.getType();
        return armorMaterials.contains(type)
                || swordMaterials.contains(type)
                || toolMaterials.contains(type)
                || type == Material.SHEARS;
    }

    /**
     * Returns an empty string for null, air, a stack with no meta or display name, or a blank
     * stripped name. Lookups go through the cache first and compare names in lowercase, so case
     * differences still match. NORMAL and TEAM_WOOL are never returned.
     */
    public String getSpecialFromStack(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR || !stack.hasItemMeta()) return "";
        ItemMeta meta = stack.getItemMeta();
        if (!meta.hasDisplayName()) return "";
        String name = ChatUtil.stripColors(meta.getDisplayName()).trim();
        if (name.isEmpty()) return "";

        String cached = specialByKey.get(specialKey(stack.getType(), name));
        if (cached != null) {
            return cached;
        }

        // This linear fallback applies the same filters as registerSpecialItem: same material and
        // the same stripped name, ignoring case.
        for (ShopItem item : items.values()) {
            if (item == null) continue;
            String especial = item.getEspecial();
            if (especial == null || especial.trim().isEmpty() || "NORMAL".equalsIgnoreCase(especial) || "TEAM_WOOL".equalsIgnoreCase(especial)) {
                continue;
            }
            if (item.getMaterial() != stack.getType()) continue;
            if (!ChatUtil.stripColors(item.getNome()).equalsIgnoreCase(name)) continue;
            return especial.toUpperCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * Categories are drawn in HashMap order, so when two share a slot the one drawn last is shown.
     * The selected tab is matched case-insensitively, and the back button always sits at slot 49.
     */
    private void renderCategoryTabs(Inventory inventory, String categoryId) {
        for (ShopCategoria categoria : categories.values()) {
            boolean selected = categoria.getId().equalsIgnoreCase(categoryId);
            List<String> lore = new ArrayList<String>();
            lore.add("&8" + ChatUtil.stripColors(categoria.getNome()));
            lore.add("&7");
            lore.add(selected ? "&aCategoria selecionada" : "&eClique para abrir");

            inventory.setItem(categoria.getSlot(), ItemBuilder.build(
                    categoria.getIcone(),
                    categoria.getNome(),
                    lore.toArray(new String[0])
            ));
        }

        inventory.setItem(49, ItemBuilder.build(
                Material.BARRIER,
                "&cVoltar para Compra Rapida",
                "&7Retorna ao menu rapido da loja"
        ));
    }

    /**
     * Balances are counted across the whole inventory at every redraw, so the wallet at slot 48 is
     * only as current as the last open. The help book at slot 50 changes text depending on whether
     * quick buy is open.
     */
    private void renderWallet(Player player, Inventory inventory, String categoryId) {
        inventory.setItem(48, ItemBuilder.build(
                Material.GOLD_INGOT,
                "&eCarteira da Partida",
                "&fFerro: &7" + countItems(player, Material.IRON_INGOT),
                "&6Ouro: &7" + countItems(player, Material.GOLD_INGOT),
                "&bDiamante: &7" + countItems(player, Material.DIAMOND),
                "&aEsmeralda: &7" + countItems(player, Material.EMERALD)
        ));

        if (quickBuyCategory.equals(categoryId)) {
            inventory.setItem(50, ItemBuilder.build(
                    Material.BOOK,
                    "&bAjuda do Quick Buy",
                    "&7Click: compra o item favorito",
                    "&7Shift + Click: remove do menu rapido",
                    "&7Use apenas se quiser montar",
                    "&7uma compra rapida personalizada."
            ));
        } else {
            inventory.setItem(50, ItemBuilder.build(
                    Material.BOOK,
                    "&bAjuda da Loja",
                    "&eClick: comprar item",
                    "&bShift + Click: favoritar",
                    "&7Os custos e descricoes ficam",
                    "&7visiveis em cada item."
            ));
        }
    }

    /**
     * For example, slot 8 passes the first test and is kept by the top-row rule, slot 3 ends
     * false, and slots 17, 26, 35, 44 and 45 to 53 are filled. Slots 48 to 50 already hold the
     * wallet, back button and help book, so they are skipped.
     */
    private void fillBackground(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            // Border panes: bottom row and right column, plus only the last slot of the top row
            boolean filler = false;
            if (i >= 45 || i % 9 == 8) {
                filler = true;
            }
            // The top-row rule replaces the earlier result, so only slot 8 of slots 0 to 8 is
            // filled.
            if (i < 9) {
                filler = i == 8;
            }
            if (!filler) continue;
            if (inventory.getItem(i) != null) continue;
            inventory.setItem(i, ItemBuilder.build(
                    Material.STAINED_GLASS_PANE,
                    1,
                    (short) 7,
                    "&8 "
            ));
        }
    }

    /**
     * Disabled items leave their slot empty, or filled with glass if it is a border slot. When two
     * items share a slot, the later one in the list is the one drawn. The favourite check uses the
     * base id, the same id that toggleFavorite stores.
     */
    private void renderItems(Player player, Arena arena, Inventory inventory, String categoryId) {
        if (quickBuyCategory.equals(categoryId)) {
            renderQuickBuy(player, arena, inventory);
            return;
        }

        // Gives the team colour used for wool. It is null without an arena or when the player has
        // no team entry.
        CorTime time = getPlayerTime(arena, player);
        for (ShopItem item : itemsByCategory.get(categoryId)) {
            ShopItem resolved = resolveItem(arena, item);
            if (resolved == null) continue;
            inventory.setItem(resolved.getSlot(), buildShopIcon(resolved, time, isFavorite(player.getUniqueId(), item.getId())));
        }
    }

    /**
     * Favourite i is drawn at quickBuySlots.get(i). Positions past the end of the favourites list
     * get a placeholder with help text, and favourites disabled in this arena get a shorter
     * placeholder. Favourites beyond the number of slots are not shown.
     */
    private void renderQuickBuy(Player player, Arena arena, Inventory inventory) {
        PlayerState state = getPlayerState(player.getUniqueId());
        CorTime time = getPlayerTime(arena, player);

        for (int i = 0; i < quickBuySlots.size(); i++) {
            int inventorySlot = quickBuySlots.get(i);
            if (i >= state.favorites.size()) {
                inventory.setItem(inventorySlot, ItemBuilder.build(
                        Material.STAINED_GLASS_PANE,
                        1,
                        (short) 7,
                        "&7Slot Vazio",
                        "&7Quick Buy e opcional.",
                        "&7Abra outra categoria e use",
                        "&fSHIFT + CLICK &7se quiser favoritar."
                ));
                continue;
            }

            ShopItem item = getItemForArena(arena, state.favorites.get(i));
            if (item == null) {
                inventory.setItem(inventorySlot, ItemBuilder.build(
                        Material.STAINED_GLASS_PANE,
                        1,
                        (short) 7,
                        "&7Slot Vazio"
                ));
                continue;
            }
            inventory.setItem(inventorySlot, buildShopIcon(item, time, true));
        }
    }

    /**
     * The clicked slot is turned into a favourite index with indexOf. Clicks outside the quick-buy
     * slots or on empty positions do nothing. Shift-click removes the favourite even when it is
     * disabled here, because only a plain click is stopped by the null check. The change is saved
     * and the view redrawn.
     */
    private boolean handleQuickBuyClick(Player player, Arena arena, int slot, boolean shift) {
        PlayerState state = getPlayerState(player.getUniqueId());
        int index = quickBuySlots.indexOf(slot);
        if (index < 0) return true;
        if (index >= state.favorites.size()) return true;

        ShopItem item = getItemForArena(arena, state.favorites.get(index));
        if (item == null && !shift) {
            playErrorSound(player);
            NmsPackets.sendMessage(player, "&cEsse item esta desativado nesta sala.");
            return true;
        }

        if (shift) {
            state.favorites.remove(index);
            saveFavorites(player.getUniqueId());
            openCategory(player, arena, quickBuyCategory);
            NmsPackets.sendMessage(player, "&eItem removido do menu rapido.");
            return true;
        }

        purchase(player, arena, item);
        return true;
    }

    /**
     * The first item in the list with the clicked slot is used. A disabled item blocks both buying
     * and favouriting. Shift toggles the favourite by base id and redraws, and a plain click buys
     * the resolved copy so overrides decide price and quantity.
     */
    private boolean handleCategoryClick(Player player, Arena arena, String categoryId, int slot, boolean shift) {
        List<ShopItem> list = itemsByCategory.get(categoryId);
        if (list == null) return true;

        for (ShopItem item : list) {
            if (item.getSlot() != slot) continue;
            ShopItem resolved = resolveItem(arena, item);
            if (resolved == null) {
                playErrorSound(player);
                NmsPackets.sendMessage(player, "&cEsse item esta desativado nesta sala.");
                return true;
            }
            if (shift) {
                toggleFavorite(player.getUniqueId(), item.getId());
                openCategory(player, arena, categoryId);
                return true;
            }

            purchase(player, arena, resolved);
            return true;
        }
        return true;
    }

    /**
     * An id already present is removed; otherwise it is added only while there is room, which is
     * 21 with the default slots. Every change is saved at once, and the chat feedback is sent only
     * if the player is online.
     */
    private void toggleFavorite(UUID uuid, String id) {
        PlayerState state = getPlayerState(uuid);
        if (state.favorites.contains(id)) {
            state.favorites.remove(id);
            saveFavorites(uuid);
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                NmsPackets.sendMessage(player, "&eItem removido do Quick Buy.");
            }
            return;
        }

        if (state.favorites.size() >= quickBuySlots.size()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                playErrorSound(player);
                NmsPackets.sendMessage(player, "&cSeu Quick Buy esta cheio.");
            }
            return;
        }

        state.favorites.add(id);
        saveFavorites(uuid);
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            NmsPackets.sendMessage(player, "&aItem adicionado ao Quick Buy.");
        }
    }

    private boolean isFavorite(UUID uuid, String id) {
        return getPlayerState(uuid).favorites.contains(id);
    }

    /**
     * Steps run in this order: arena check, re-entry guard, cooldown, tier check, balance check,
     * payment, grant, redraw, sound and message. The timestamp is recorded before validation, so a
     * refused attempt also starts the 90 ms window.
     */
    private void purchase(Player player, Arena arena, ShopItem item) {
        if (arena == null) {
            playErrorSound(player);
            NmsPackets.sendMessage(player, "&cVoce precisa estar em uma partida para comprar.");
            return;
        }

        if (player == null || item == null) return;
        // The finally block clears the mark on every early return and on exceptions, so the next
        // purchase is not blocked.
        if (!purchasing.add(player.getUniqueId())) return;
        try {
            long now = System.currentTimeMillis();
            Long last = lastPurchaseTime.get(player.getUniqueId());
            if (last != null && now - last < purchaseCooldownMs) return;
            lastPurchaseTime.put(player.getUniqueId(), now);

            String error = getPurchaseError(player, item);
            if (error != null) {
                playErrorSound(player);
                NmsPackets.sendMessage(player, error);
                return;
            }

            // Items with cost 0 skip this check entirely.
            if (item.getCusto() > 0 && countItems(player, item.getMoeda()) < item.getCusto()) {
                playErrorSound(player);
                NmsPackets.sendMessage(player, "&cVoce nao tem recursos suficientes.");
                return;
            }

            if (!takeItems(player, item.getMoeda(), item.getCusto())) {
                playErrorSound(player);
                NmsPackets.sendMessage(player, "&cVoce nao tem recursos suficientes.");
                return;
            }

            grantItem(player, arena, item);
            refreshPlayerShop(player, arena);
            playPurchaseSound(player);
            NmsPackets.sendMessage(player, "&aVoce comprou &f" + ChatUtil.stripColors(item.getNome()) + "&a.");
        } finally {
            purchasing.remove(player.getUniqueId());
        }
    }

    /**
     * The tier is taken from the suffix of the special type, and buying an equal or lower tier is
     * refused. Swords compare against the higher of the recorded tier and the best sword in the
     * inventory. For example, ESPADA_FERRO (tier 2) is refused while a diamond sword (tier 3) is
     * held. An unrecognized sword suffix gives tier 0, so that item is refused.
     */
    private String getPurchaseError(Player player, ShopItem item) {
        PlayerState state = getPlayerState(player.getUniqueId());
        String especial = item.getEspecial().toUpperCase(Locale.ROOT);

        if (especial.startsWith("ESPADA_") && swordTierFromId(especial) <= Math.max(state.swordTier, bestSwordTier(player))) {
            return "&cVoce ja possui essa espada ou uma melhor.";
        }
        if (especial.startsWith("ARMADURA_") && armorTierFromId(especial) <= state.armorTier) {
            return "&cVoce ja possui essa armadura ou uma melhor.";
        }
        if (especial.startsWith("PICARETA_") && toolTierFromId(especial) <= state.pickaxeTier) {
            return "&cVoce ja possui essa picareta ou uma melhor.";
        }
        if (especial.startsWith("MACHADO_") && toolTierFromId(especial) <= state.axeTier) {
            return "&cVoce ja possui esse machado ou um melhor.";
        }
        if ("TESOURA".equals(especial) && state.hasShears) {
            return "&cVoce ja possui tesoura.";
        }
        return null;
    }

    /**
     * Kit specials only update the tier and rebuild the kit through applyKit, which does nothing
     * when the team is null. Any other item is built as a stack, coloured for the team when one is
     * known, and added to the inventory.
     */
    private void grantItem(Player player, Arena arena, ShopItem item) {
        PlayerState state = getPlayerState(player.getUniqueId());
        String especial = item.getEspecial().toUpperCase(Locale.ROOT);
        TimeArena time = arena.getTime(arena.getTimeJogador().get(player.getUniqueId()));

        if (especial.startsWith("ESPADA_")) {
            state.swordTier = swordTierFromId(especial);
            applyKit(player, time);
            return;
        }
        if (especial.startsWith("ARMADURA_")) {
            state.armorTier = armorTierFromId(especial);
            applyKit(player, time);
            return;
        }
        if (especial.startsWith("PICARETA_")) {
            state.pickaxeTier = toolTierFromId(especial);
            applyKit(player, time);
            return;
        }
        if (especial.startsWith("MACHADO_")) {
            state.axeTier = toolTierFromId(especial);
            applyKit(player, time);
            return;
        }
        if ("TESOURA".equals(especial)) {
            state.hasShears = true;
            applyKit(player, time);
            return;
        }

        ItemStack stack = buildItemStack(item, time == null ? null : time.getCor());
        // addItem returns whatever did not fit, and that is dropped at the player's feet instead
        // of being lost.
        for (ItemStack leftover : player.getInventory().addItem(stack).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
        player.updateInventory();
    }

    /**
     * The lore lists the category name, the item's own lore, the formatted cost, the buy hint and
     * the favourite hint.
     */
    private ItemStack buildShopIcon(ShopItem item, CorTime time, boolean inQuickBuy) {
        List<String> list = new ArrayList<String>();
        list.add("&8" + categoryName(item.getCategoria()));
        list.add("&7");
        list.addAll(item.getLore());
        list.add("&7");
        list.add(formatCost(item.getCusto(), item.getMoeda()));
        list.add("&eClique para comprar");
        // Quick buy passes true for every icon; category views pass it only for items the player
        // has favourited.
        list.add(inQuickBuy ? "&aJa esta no Quick Buy" : "&bShift + Click para favoritar");
        return buildStackWithLore(item, time, list);
    }

    /**
     * TEAM_WOOL stacks get no name or lore, only the team's wool data value, or the configured
     * data when there is no team. Every other item goes through buildStackWithLore with its own
     * lore.
     */
    private ItemStack buildItemStack(ShopItem item, CorTime time) {
        if (item == null) return null;
        if ("TEAM_WOOL".equalsIgnoreCase(item.getEspecial())) {
            short data = time == null ? item.getData() : time.getDataLa();
            return new ItemStack(item.getMaterial(), item.getQuantidade(), data);
        }
        return buildStackWithLore(item, time, item.getLore());
    }

    private ItemStack buildPlainItem(ShopItem item, CorTime time) {
        return buildStackWithLore(item, time, item.getLore());
    }

    /**
     * Special types are matched ignoring case, and at most one branch applies. Each branch appends
     * its fixed hint lines to a copy of the list, so the lore list passed in is not modified.
     */
    private ItemStack buildStackWithLore(ShopItem item, CorTime time, List<String> list) {
        short data = item.getData();
        if ("TEAM_WOOL".equalsIgnoreCase(item.getEspecial()) && time != null) {
            data = time.getDataLa();
        }
        if ("ESTILINGUE".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para impulsionar");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("OVO_PONTE".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Arremesse para criar uma ponte");
            extended.add("&7automaticamente pelo caminho");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("FIREBALL_JUMP".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para gerar impulso");
            extended.add("&7muito forte na explosao");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("GANCHO_RETORNO".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para voltar");
            extended.add("&7o ultimo ponto seguro");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("BARREIRA_INSTANTANEA".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Cria uma parede curta");
            extended.add("&7por poucos segundos");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("CARGA_VENTO".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para impulsionar");
            extended.add("&7ao redor do jogador");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("ANCORA".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para ativar");
            extended.add("&7recebido por poucos segundos");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("MINA_IMPACTO".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique em um bloco para armar");
            extended.add("&7uma mina de empurrao");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("BASTAO_PONTE".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para criar");
            extended.add("&7de blocos a frente");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        if ("PEROLA_INSTAVEL".equalsIgnoreCase(item.getEspecial())) {
            List<String> extended = new ArrayList<String>(list);
            extended.add("&7Clique direito para teleportar");
            extended.add("&7para um ponto seguro");
            return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(),
                    extended.toArray(new String[0]));
        }
        return ItemBuilder.build(item.getMaterial(), item.getQuantidade(), data, item.getNome(), list.toArray(new String[0]));
    }

    /**
     * Sets every kit entry to null in the array from getContents, then writes the whole array back
     * with setContents.
     */
    private void removeKitItems(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            if (isKitItem(contents[i])) {
                contents[i] = null;
            }
        }
        player.getInventory().setContents(contents);
    }

    /**
     * Tiers 1 to 3 give stone, iron and diamond. Any other value, including negatives, gives the
     * wooden starting sword.
     */
    private ItemStack swordForTier(int tier) {
        switch (tier) {
            case 1: return ItemBuilder.build(Material.STONE_SWORD, "&7Espada de Pedra");
            case 2: return ItemBuilder.build(Material.IRON_SWORD, "&fEspada de Ferro");
            case 3: return ItemBuilder.build(Material.DIAMOND_SWORD, "&bEspada de Diamante");
            case 0:
            default:
                return ItemBuilder.build(Material.WOOD_SWORD, "&fEspada Inicial");
        }
    }

    /**
     * Tiers 1 to 3 give wood, stone and iron. Tier 4 and any other value give diamond, which is
     * why applyKit calls this only for tiers above 0.
     */
    private ItemStack pickaxeForTier(int tier) {
        switch (tier) {
            case 1: return ItemBuilder.build(Material.WOOD_PICKAXE, "&fPicareta Nivel 1");
            case 2: return ItemBuilder.build(Material.STONE_PICKAXE, "&7Picareta Nivel 2");
            case 3: return ItemBuilder.build(Material.IRON_PICKAXE, "&fPicareta Nivel 3");
            case 4:
            default:
                return ItemBuilder.build(Material.DIAMOND_PICKAXE, "&bPicareta Nivel 4");
        }
    }

    /**
     * Same tier mapping as pickaxeForTier, applied to axes.
     */
    private ItemStack axeForTier(int tier) {
        switch (tier) {
            case 1: return ItemBuilder.build(Material.WOOD_AXE, "&fMachado Nivel 1");
            case 2: return ItemBuilder.build(Material.STONE_AXE, "&7Machado Nivel 2");
            case 3: return ItemBuilder.build(Material.IRON_AXE, "&fMachado Nivel 3");
            case 4:
            default:
                return ItemBuilder.build(Material.DIAMOND_AXE, "&bMachado Nivel 4");
        }
    }

    /**
     * Only boots and leggings upgrade with the tier; chestplate and helmet stay leather and take
     * the team colour. Tier 0 and negatives give full leather, and any tier from 3 up gives
     * diamond. The array is ordered boots first, as setArmorContents expects.
     */
    private ItemStack[] buildArmorSet(CorTime time, int tier) {
        Material boots = Material.LEATHER_BOOTS;
        Material leggings = Material.LEATHER_LEGGINGS;
        if (tier == 1) {
            boots = Material.CHAINMAIL_BOOTS;
            leggings = Material.CHAINMAIL_LEGGINGS;
        } else if (tier == 2) {
            boots = Material.IRON_BOOTS;
            leggings = Material.IRON_LEGGINGS;
        } else if (tier >= 3) {
            boots = Material.DIAMOND_BOOTS;
            leggings = Material.DIAMOND_LEGGINGS;
        }
        return new ItemStack[] {
                buildArmorPiece(boots, time),
                buildArmorPiece(leggings, time),
                buildArmorPiece(Material.LEATHER_CHESTPLATE, time),
                buildArmorPiece(Material.LEATHER_HELMET, time)
        };
    }

    /**
     * Only pieces whose meta is leather armor meta get the team colour. Other materials, or a null
     * team, leave the stack as created.
     */
    private ItemStack buildArmorPiece(Material material, CorTime time) {
        ItemStack stack = new ItemStack(material);
        if (stack.getItemMeta() instanceof LeatherArmorMeta && time != null) {
            LeatherArmorMeta meta = (LeatherArmorMeta) stack.getItemMeta();
            meta.setColor(time.getCorArmadura());
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private CorTime getPlayerTime(Arena arena, Player player) {
        if (arena == null || player == null) return null;
        return arena.getTimeJogador().get(player.getUniqueId());
    }

    /**
     * The Portuguese names map to the four currencies, ignoring case. Any other name is tried as a
     * material name with iron as the fallback, and null gives iron.
     */
    private Material parseCurrency(String name) {
        if (name == null) return Material.IRON_INGOT;
        String upper = name.toUpperCase(Locale.ROOT);
        if ("FERRO".equals(upper)) return Material.IRON_INGOT;
        if ("OURO".equals(upper)) return Material.GOLD_INGOT;
        if ("DIAMANTE".equals(upper)) return Material.DIAMOND;
        if ("ESMERALDA".equals(upper)) return Material.EMERALD;
        return MaterialUtil.fromName(upper, Material.IRON_INGOT);
    }

    /**
     * The total is checked before anything is touched, so a shortfall removes nothing. Stacks are
     * then taken in slot order: whole stacks are emptied and the last one is trimmed. For example,
     * paying 5 from stacks of 3 and 4 empties the first stack and leaves 2 in the second.
     */
    private boolean takeItems(Player player, Material material, int amount) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null || stack.getType() != material) continue;
            total += stack.getAmount();
        }
        if (total < amount) return false;

        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack stack = contents[slot];
            if (stack == null || stack.getType() != material) continue;
            if (stack.getAmount() <= remaining) {
                remaining -= stack.getAmount();
                contents[slot] = null;
            } else {
                stack.setAmount(stack.getAmount() - remaining);
                remaining = 0;
            }
            if (remaining <= 0) break;
        }
        player.getInventory().setContents(contents);
        player.updateInventory();
        return true;
    }

    /**
     * Writes a fresh list under jogadores.<uuid>.favoritos and saves the file on every change.
     */
    private void saveFavorites(UUID uuid) {
        PlayerState state = getPlayerState(uuid);
        configManager.getQuickBuy().set("jogadores." + uuid.toString() + ".favoritos", new ArrayList<String>(state.favorites));
        configManager.saveQuickBuy();
    }

    /**
     * Creates state lazily, so every UUID looked up, including ones read from the favourites file,
     * gets an entry that stays.
     */
    private PlayerState getPlayerState(UUID uuid) {
        PlayerState state = playerStates.get(uuid);
        if (state == null) {
            state = new PlayerState();
            playerStates.put(uuid, state);
        }
        return state;
    }

    /**
     * Suffixes PEDRA, FERRO and DIAMANTE give tiers 1 to 3; any other suffix gives 0.
     */
    private int swordTierFromId(String id) {
        if (id.endsWith("PEDRA")) return 1;
        if (id.endsWith("FERRO")) return 2;
        if (id.endsWith("DIAMANTE")) return 3;
        return 0;
    }

    /**
     * Returns 3 as soon as a diamond sword is found. Wooden swords count as 0, the same as having
     * no sword.
     */
    private int bestSwordTier(Player player) {
        if (player == null) return 0;
        int best = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null) continue;
            if (stack.getType() == Material.DIAMOND_SWORD) return 3;
            if (stack.getType() == Material.IRON_SWORD) best = Math.max(best, 2);
            else if (stack.getType() == Material.STONE_SWORD) best = Math.max(best, 1);
        }
        return best;
    }

    /**
     * Suffixes CHAINMAIL, FERRO and DIAMANTE give tiers 1 to 3, matching buildArmorSet; any other
     * suffix gives 0.
     */
    private int armorTierFromId(String id) {
        if (id.endsWith("CHAINMAIL")) return 1;
        if (id.endsWith("FERRO")) return 2;
        if (id.endsWith("DIAMANTE")) return 3;
        return 0;
    }

    /**
     * Suffixes _1 to _3 give those tiers, and any other suffix gives tier 4.
     */
    private int toolTierFromId(String id) {
        if (id.endsWith("_1")) return 1;
        if (id.endsWith("_2")) return 2;
        if (id.endsWith("_3")) return 3;
        return 4;
    }

    private String currencyPluralName(Material material) {
        if (material == Material.IRON_INGOT) return "ferros";
        if (material == Material.GOLD_INGOT) return "ouros";
        if (material == Material.DIAMOND) return "diamantes";
        if (material == Material.EMERALD) return "esmeraldas";
        return material.name().toLowerCase(Locale.ROOT);
    }

    private String currencySingularName(Material material) {
        if (material == Material.IRON_INGOT) return "ferro";
        if (material == Material.GOLD_INGOT) return "ouro";
        if (material == Material.DIAMOND) return "diamante";
        if (material == Material.EMERALD) return "esmeralda";
        return material.name().toLowerCase(Locale.ROOT);
    }

    private String currencyColor(Material material) {
        if (material == Material.IRON_INGOT) return "&f";
        if (material == Material.GOLD_INGOT) return "&6";
        if (material == Material.DIAMOND) return "&b";
        if (material == Material.EMERALD) return "&a";
        return "&7";
    }

    /**
     * Amount 1 uses the singular and every other amount, including 0, uses the plural. For
     * example, formatCost(1, GOLD_INGOT) gives "&7Custo: &61 ouro" and formatCost(3, IRON_INGOT)
     * gives "&7Custo: &f3 ferros".
     */
    private String formatCost(int amount, Material material) {
        String name = amount == 1 ? currencySingularName(material) : currencyPluralName(material);
        return "&7Custo: " + currencyColor(material) + amount + " " + name;
    }

    /**
     * Falls back to the raw id when no category matches.
     */
    private String categoryName(String id) {
        ShopCategoria categoria = categories.get(normalizeKey(id));
        return categoria == null ? id : ChatUtil.stripColors(categoria.getNome());
    }

    private int countItems(Player player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack == null) continue;
            if (stack.getType() != material) continue;
            total += stack.getAmount();
        }
        return total;
    }

    private void playPurchaseSound(Player player) {
        player.playSound(player.getLocation(), Sound.ORB_PICKUP, 1.0F, 1.4F);
    }

    private void playErrorSound(Player player) {
        player.playSound(player.getLocation(), Sound.NOTE_BASS, 1.0F, 0.8F);
    }

    /**
     * Trims, lowercases and turns spaces into underscores, so " Blocos Extra " becomes
     * "blocos_extra". Other whitespace inside the text is kept.
     */
    private String normalizeKey(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Quick buy never wins the lowest-slot search; it is returned only when nothing else exists. A
     * later category replaces the current best only when its slot is strictly smaller, so among
     * equal slots the first in HashMap order wins.
     */
    private String defaultCategory(Player player) {
        if (player != null && !getPlayerState(player.getUniqueId()).favorites.isEmpty()) {
            return quickBuyCategory;
        }
        if (categories.containsKey("blocos")) return "blocos";

        String best = quickBuyCategory;
        int bestSlot = Integer.MAX_VALUE;
        for (ShopCategoria categoria : categories.values()) {
            if (quickBuyCategory.equals(categoria.getId())) continue;
            if (categoria.getSlot() >= bestSlot) continue;
            bestSlot = categoria.getSlot();
            best = categoria.getId();
        }
        return best;
    }

    /**
     * Matches the text after the prefix against stripped category names, ignoring case, and falls
     * back to quick buy when nothing matches.
     */
    private String categoryFromTitle(String title) {
        String plainTitle = ChatUtil.stripColors(title);
        String plainPrefix = ChatUtil.stripColors(titlePrefix);
        if (!plainTitle.startsWith(plainPrefix)) return quickBuyCategory;
        String name = plainTitle.substring(plainPrefix.length()).trim();
        for (ShopCategoria categoria : categories.values()) {
            if (ChatUtil.stripColors(categoria.getNome()).equalsIgnoreCase(name)) {
                return categoria.getId();
            }
        }
        return quickBuyCategory;
    }

    /**
     * Blank, NORMAL and TEAM_WOOL types are not cached. When two items share a material and
     * stripped name, the one registered later replaces the earlier entry.
     */
    private void registerSpecialItem(ShopItem item) {
        if (item == null) return;
        String especial = item.getEspecial();
        if (especial == null) return;
        String key = especial.trim().toUpperCase(Locale.ROOT);
        if (key.isEmpty() || "NORMAL".equals(key) || "TEAM_WOOL".equals(key)) return;
        specialByKey.put(specialKey(item.getMaterial(), ChatUtil.stripColors(item.getNome())), key);
    }

    /**
     * For example, EGG with name " Ovo Ponte" gives "EGG|ovo ponte". A null material is written as
     * AIR and a null name as empty text.
     */
    private String specialKey(Material material, String name) {
        String materialName = material == null ? "AIR" : material.name();
        String normalized = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return materialName + "|" + normalized;
    }

    /**
     * Three rows of seven slots in the middle of the 54-slot inventory, 21 slots in total.
     */
    private List<Integer> defaultQuickBuySlots() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        Collections.addAll(list, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43);
        return list;
    }

    /**
     * Without an override the same instance is returned; a null arena always gets this. A disabled
     * override gives null. Otherwise a copy is returned with the override's quantity, currency and
     * cost and everything else from the base item.
     */
    private ShopItem resolveItem(Arena arena, ShopItem item) {
        if (item == null) return null;
        ItemOverride override = findOverride(arena, item.getId());
        if (override == null) return item;
        if (!override.enabled) return null;
        return new ShopItem(
                item.getId(),
                item.getCategoria(),
                item.getSlot(),
                item.getMaterial(),
                override.quantity,
                item.getData(),
                item.getNome(),
                item.getLore(),
                override.currency,
                override.cost,
                item.getEspecial()
        );
    }

    /**
     * Both lookup keys are normalized the same way as on write, so arena names match ignoring case
     * and item ids match after normalizeKey.
     */
    private ItemOverride findOverride(Arena arena, String id) {
        if (arena == null || id == null) return null;
        Map<String, ItemOverride> overrides = arenaOverrides.get(arenaKey(arena));
        if (overrides == null) return null;
        return overrides.get(normalizeKey(id));
    }

    /**
     * A new override is seeded from the base item, so it behaves like the base until changed. For
     * an id with no item, it is seeded with cost 1, iron and quantity 1.
     */
    private ItemOverride getOrCreateOverride(Arena arena, String id) {
        String key = arenaKey(arena);
        Map<String, ItemOverride> overrides = arenaOverrides.get(key);
        if (overrides == null) {
            overrides = new HashMap<String, ItemOverride>();
            arenaOverrides.put(key, overrides);
        }
        String normalized = normalizeKey(id);
        ItemOverride override = overrides.get(normalized);
        if (override == null) {
            ShopItem item = items.get(normalized);
            override = new ItemOverride();
            override.enabled = true;
            override.cost = item == null ? 1 : item.getCusto();
            override.currency = item == null ? Material.IRON_INGOT : item.getMoeda();
            override.quantity = item == null ? 1 : item.getQuantidade();
            overrides.put(normalized, override);
        }
        return override;
    }

    /**
     * Arenas are told apart by lowercased name only. A null arena or name gives an empty key.
     */
    private String arenaKey(Arena arena) {
        return arena == null || arena.getNome() == null ? "" : arena.getNome().toLowerCase(Locale.ROOT);
    }

    private Material nextCurrency(Material material) {
        if (material == Material.IRON_INGOT) return Material.GOLD_INGOT;
        if (material == Material.GOLD_INGOT) return Material.DIAMOND;
        if (material == Material.DIAMOND) return Material.EMERALD;
        return Material.IRON_INGOT;
    }

    /**
     * A null arena refreshes every player viewing a shop; otherwise only viewers the arena manager
     * places in the same arena are refreshed. Each viewer reopens their recorded category, or
     * defaultCategory if none is recorded, using the arena the manager finds for them.
     */
    private void refreshOpenShops(Arena arena) {
        if (plugin.getArenaManager() == null) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory() == null || player.getOpenInventory().getTopInventory() == null) continue;
            String title = player.getOpenInventory().getTopInventory().getTitle();
            if (title == null || !ChatUtil.stripColors(title).startsWith(ChatUtil.stripColors(titlePrefix))) continue;
            Arena playerArena = plugin.getArenaManager().findPlayerArena(player);
            if (arena != null && !plugin.getArenaManager().isSameArena(playerArena, arena)) continue;
            String category = openCategory.get(player.getUniqueId());
            openCategory(player, playerArena, category == null ? defaultCategory(player) : category);
        }
    }

    /**
     * Applies the same shop-title and same-arena filters as refreshOpenShops for one player. When
     * no category is recorded, it falls back to the one named in the title.
     */
    private void refreshPlayerShop(Player player, Arena arena) {
        if (player == null || plugin.getArenaManager() == null || player.getOpenInventory() == null || player.getOpenInventory().getTopInventory() == null) {
            return;
        }
        String title = player.getOpenInventory().getTopInventory().getTitle();
        if (title == null || !ChatUtil.stripColors(title).startsWith(ChatUtil.stripColors(titlePrefix))) {
            return;
        }
        Arena playerArena = plugin.getArenaManager().findPlayerArena(player);
        if (arena != null && !plugin.getArenaManager().isSameArena(playerArena, arena)) {
            return;
        }
        String category = openCategory.get(player.getUniqueId());
        openCategory(player, playerArena, category == null ? categoryFromTitle(title) : category);
    }

    private void saveArenas() {
        if (plugin == null || plugin.getArenaManager() == null) return;
        plugin.getArenaManager().saveArenas();
    }

    /**
     * Sword and armor tiers run 0 to 3. Pickaxe and axe tiers run 0 (none) to 4. favourites holds
     * normalized item ids in display order.
     */
    private static final class PlayerState {
        private final List<String> favorites = new ArrayList<String>();
        private int swordTier;
        private boolean hasShears;
        private int armorTier;
        private int pickaxeTier;
        private int axeTier;

        private void reset() {
            swordTier = 0;
            armorTier = 0;
            pickaxeTier = 0;
            axeTier = 0;
            hasShears = false;
        }
    }

    /**
     * Defaults apply only when not seeded by getOrCreateOverride. A cost of 0 makes the item free,
     * and enabled false hides it in that arena.
     */
    private static final class ItemOverride {
        private boolean enabled = true;
        private int cost = 1;
        private Material currency = Material.IRON_INGOT;
        private int quantity = 1;
    }
}
