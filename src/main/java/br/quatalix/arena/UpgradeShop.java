/*
 * Runs a team shop for arenas: it loads global upgrade and trap definitions and effect tuning from
 * a config, keeps optional per-arena overrides keyed by lowercase arena name, draws a 54-slot menu
 * and charges items when a slot is clicked. getUpgrade and getTrap merge the global definition
 * with any override, and both openMenu and handleUpgradesListClick go through them, so a disabled
 * entry is neither shown nor sold. The admin edit methods create an override lazily, ask the arena
 * manager to save, then redraw the open shop menus of that arena. Bought levels reach players as
 * armor and sword enchantments and a haste effect through applyTeamEffects.
 */
package br.quatalix.arena;

import br.quatalix.core.RNBWPlugin;
import br.quatalix.model.Arena;
import br.quatalix.model.CorTime;
import br.quatalix.model.TimeArena;
import br.quatalix.model.TipoTrap;
import br.quatalix.model.TrapDef;
import br.quatalix.model.UpgradeDef;
import br.quatalix.model.UpgradeTipo;
import br.quatalix.util.ChatUtil;
import br.quatalix.util.ItemBuilder;
import br.quatalix.util.NmsPackets;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class UpgradeShop {
    /**
     * refreshOpenMenus finds shop menus by comparing color-stripped titles against this one, so
     * changing it changes which open inventories are redrawn.
     */
    public static final String inventoryTitle = ChatUtil.color("&8Melhorias e Armadilhas");

    private RNBWPlugin plugin;
    /**
     * Global definitions are rebuilt on every load and iterated in enum declaration order, which
     * sets the order of menu items and of slot matching on clicks.
     */
    private final Map<UpgradeTipo, UpgradeDef> upgradeDefs = new EnumMap<UpgradeTipo, UpgradeDef>(UpgradeTipo.class);
    private final Map<TipoTrap, TrapDef> trapDefs = new EnumMap<TipoTrap, TrapDef>(TipoTrap.class);
    /**
     * An arena with no entry here, or no entry for a given type, uses the global definition
     * unchanged; entries are created only by the edit methods and loadArenaConfig.
     */
    private final Map<String, Map<UpgradeTipo, UpgradeState>> arenaUpgradeStates = new HashMap<String, Map<UpgradeTipo, UpgradeState>>();
    private final Map<String, Map<TipoTrap, TrapState>> arenaTrapStates = new HashMap<String, Map<TipoTrap, TrapState>>();
    /**
     * Holds the lowercase name of the arena whose menu each player last opened; entries are
     * removed only through clearViewerArena.
     */
    private final Map<UUID, String> viewerArenas = new HashMap<UUID, String>();
    /**
     * Caps the size of a team's trap list; loadTrapDefs resets it to 3 before reading the config.
     */
    private int maxTrapsPerTeam;

    /**
     * Fraction of damage removed per Protection level in reduceDamage.
     */
    private double protectionReduction;
    private double sharpnessBonus;
    /**
     * Entry i is the haste amplifier for level i + 1; levels past the end reuse the last entry.
     */
    private List<Integer> maniacoAmplifiers = new ArrayList<Integer>();
    private int regenRadius;
    private int regenLevel;
    private int slowDuration;
    private int slowAmplifier;
    private int weaknessDuration;
    private int weaknessAmplifier;
    private double dieDamage;

    /**
     * Without a plugin, saving and menu refreshes are skipped silently.
     */
    public void setPlugin(RNBWPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears and reloads the global definitions so removed types disappear, but existing per-arena
     * overrides are kept, along with cost lists sized from the earlier definitions.
     */
    public void load(FileConfiguration config) {
        upgradeDefs.clear();
        trapDefs.clear();
        loadUpgradeDefs(config.getConfigurationSection("upgrades"));
        loadTrapDefs(config.getConfigurationSection("traps"));

        protectionReduction = config.getDouble("efeitos.protecao.reducao-por-nivel", 0.08D);
        sharpnessBonus = config.getDouble("efeitos.afiada.bonus-dano", 1.0D);
        maniacoAmplifiers = config.getIntegerList("efeitos.maniaco.amplificador-por-nivel");
        // An empty or missing list falls back to amplifier 0 for level 1 and 1 for level 2 and
        // above.
        if (maniacoAmplifiers.isEmpty()) {
            maniacoAmplifiers.add(Integer.valueOf(0));
            maniacoAmplifiers.add(Integer.valueOf(1));
        }
        regenRadius = config.getInt("efeitos.regeneracao.raio", 7);
        regenLevel = config.getInt("efeitos.regeneracao.nivel", 0);
        slowDuration = config.getInt("efeitos.traps.lentidao.duracao-ticks", 100);
        slowAmplifier = config.getInt("efeitos.traps.lentidao.amplificador", 0);
        weaknessDuration = config.getInt("efeitos.traps.fraqueza.duracao-ticks", 100);
        weaknessAmplifier = config.getInt("efeitos.traps.fraqueza.amplificador", 0);
        dieDamage = config.getDouble("efeitos.traps.die.dano", 5.0D);
        // A null arena redraws every open shop menu in all arenas, so viewers see the reloaded
        // values.
        refreshOpenMenus(null);
    }

    /**
     * Returns a new list, so callers cannot change the definition map through it.
     */
    public List<UpgradeDef> getUpgrades() {
        return new ArrayList<UpgradeDef>(upgradeDefs.values());
    }

    public List<TrapDef> getTraps() {
        return new ArrayList<TrapDef>(trapDefs.values());
    }

    /**
     * Drops both override maps for the arena, which sends it back to the global definitions, then
     * saves.
     */
    public void clearArenaStates(Arena arena) {
        if (arena == null || arena.getNome() == null) {
            return;
        }
        String key = arena.getNome().toLowerCase();
        arenaUpgradeStates.remove(key);
        arenaTrapStates.remove(key);
        saveArenas();
    }

    /**
     * Returns null when the type has no global definition or is disabled in this arena, the global
     * definition when there is no override, and otherwise a new definition with the global name
     * and slot but the arena's max level and costs. It only reads state and never creates an
     * override.
     */
    public UpgradeDef getUpgrade(Arena arena, UpgradeTipo tipo) {
        UpgradeDef base = upgradeDefs.get(tipo);
        if (base == null) {
            return null;
        }
        UpgradeState state = findUpgradeState(arena, tipo);
        if (state == null) {
            return base;
        }
        if (!state.enabled) {
            return null;
        }
        return new UpgradeDef(tipo, base.getNome(), base.getSlot(), state.maxLevel, state.costs);
    }

    /**
     * Same resolution as getUpgrade: null when undefined or disabled, the global definition
     * without an override, else the global slot with the arena's cost.
     */
    public TrapDef getTrap(Arena arena, TipoTrap tipo) {
        TrapDef base = trapDefs.get(tipo);
        if (base == null) {
            return null;
        }
        TrapState state = findTrapState(arena, tipo);
        if (state == null) {
            return base;
        }
        if (!state.enabled) {
            return null;
        }
        return new TrapDef(tipo, base.getSlot(), state.cost);
    }

    /**
     * The override is created enabled on first use, so the first toggle in an arena disables the
     * upgrade.
     */
    public void toggleUpgrade(Arena arena, UpgradeTipo tipo) {
        if (arena == null || tipo == null || upgradeDefs.get(tipo) == null) {
            return;
        }
        UpgradeState state = getUpgradeState(arena, tipo);
        state.enabled = !state.enabled;
        saveArenas();
        refreshOpenMenus(arena);
    }

    /**
     * nivel is 1-based and clamped to the last cost entry: with costs [2, 4], nivel 5 edits index
     * 1, the last price. Prices never drop below 0, so a cost of 2 adjusted by -5 becomes 0.
     */
    public void adjustUpgradeCost(Arena arena, UpgradeTipo tipo, int nivel, int amount) {
        if (arena == null || tipo == null || nivel <= 0 || amount == 0) {
            return;
        }
        UpgradeDef base = upgradeDefs.get(tipo);
        if (base == null) {
            return;
        }
        UpgradeState state = getUpgradeState(arena, tipo);
        int index = Math.min(state.costs.size() - 1, nivel - 1);
        state.costs.set(index, Math.max(0, state.costs.get(index).intValue() + amount));
        saveArenas();
        refreshOpenMenus(arena);
    }

    /**
     * The max level stays between 1 and the cost list length: with 4 costs and max 3, +5 gives 4
     * and -10 gives 1. That length is fixed when the override is created, so this cannot raise the
     * max above the global level count.
     */
    public void adjustUpgradeMaxLevel(Arena arena, UpgradeTipo tipo, int amount) {
        if (arena == null || tipo == null || amount == 0) {
            return;
        }
        UpgradeDef base = upgradeDefs.get(tipo);
        if (base == null) {
            return;
        }
        UpgradeState state = getUpgradeState(arena, tipo);
        state.maxLevel = Math.max(1, Math.min(state.costs.size(), state.maxLevel + amount));
        saveArenas();
        refreshOpenMenus(arena);
    }

    /**
     * As with upgrades, the first toggle in an arena disables the trap, because the override
     * starts enabled.
     */
    public void toggleTrap(Arena arena, TipoTrap tipo) {
        if (arena == null || tipo == null || trapDefs.get(tipo) == null) {
            return;
        }
        TrapState state = getTrapState(arena, tipo);
        state.enabled = !state.enabled;
        saveArenas();
        refreshOpenMenus(arena);
    }

    public void adjustTrapCost(Arena arena, TipoTrap tipo, int amount) {
        if (arena == null || tipo == null || amount == 0 || trapDefs.get(tipo) == null) {
            return;
        }
        TrapState state = getTrapState(arena, tipo);
        // The price is floored at 0, so repeated decreases stop at a free trap.
        state.cost = Math.max(0, state.cost + amount);
        saveArenas();
        refreshOpenMenus(arena);
    }

    /**
     * Existing overrides for the arena are removed first, so reloading replaces them rather than
     * merging with stale values; a null section leaves the arena on the global definitions.
     */
    public void loadArenaConfig(Arena arena, ConfigurationSection section) {
        if (arena == null) {
            return;
        }
        if (arena.getNome() != null) {
            String key = arena.getNome().toLowerCase();
            arenaUpgradeStates.remove(key);
            arenaTrapStates.remove(key);
        }
        if (section == null) {
            return;
        }

        ConfigurationSection upgradesSection = section.getConfigurationSection("upgrades");
        if (upgradesSection != null) {
            for (String key : upgradesSection.getKeys(false)) {
                UpgradeTipo tipo = UpgradeTipo.fromId(key);
                ConfigurationSection child = upgradesSection.getConfigurationSection(key);
                // Keys that name no known type, are not sections, or have no global definition are
                // skipped.
                if (tipo == null || child == null || upgradeDefs.get(tipo) == null) {
                    continue;
                }
                // getUpgradeState seeds the override from the global definition, so fields missing
                // from the config keep global values.
                UpgradeState state = getUpgradeState(arena, tipo);
                state.enabled = child.getBoolean("habilitado", true);
                // Clamped to between 1 and the number of cost entries, the same range
                // adjustUpgradeMaxLevel keeps.
                state.maxLevel = Math.max(1, Math.min(state.costs.size(), child.getInt("max-nivel", state.maxLevel)));
                List<Integer> configuredCosts = child.getIntegerList("custos");
                if (!configuredCosts.isEmpty()) {
                    // Only positions that already exist are overwritten: extra configured prices
                    // are ignored, a shorter list leaves the later global prices, and negatives
                    // become 0.
                    for (int i = 0; i < state.costs.size() && i < configuredCosts.size(); i++) {
                        state.costs.set(i, Math.max(0, configuredCosts.get(i).intValue()));
                    }
                }
            }
        }

        ConfigurationSection trapsSection = section.getConfigurationSection("traps");
        if (trapsSection != null) {
            for (String key : trapsSection.getKeys(false)) {
                TipoTrap tipo = TipoTrap.fromId(key);
                ConfigurationSection child = trapsSection.getConfigurationSection(key);
                if (tipo == null || child == null || trapDefs.get(tipo) == null) {
                    continue;
                }
                TrapState state = getTrapState(arena, tipo);
                // A trap entry that lacks habilitado or custo keeps enabled, or keeps the global
                // price.
                state.enabled = child.getBoolean("habilitado", true);
                state.cost = Math.max(0, child.getInt("custo", state.cost));
            }
        }
    }

    /**
     * Both subsections are cleared before writing, so overrides that were removed or returned to
     * defaults do not remain in the file.
     */
    public void saveArenaConfig(Arena arena, ConfigurationSection section) {
        if (arena == null || section == null || arena.getNome() == null) {
            return;
        }
        section.set("upgrades", null);
        section.set("traps", null);

        Map<UpgradeTipo, UpgradeState> upgrades = arenaUpgradeStates.get(arena.getNome().toLowerCase());
        if (upgrades != null && !upgrades.isEmpty()) {
            // The section is created before filtering, so it can end up empty when every override
            // matches the defaults.
            ConfigurationSection upgradesSection = section.createSection("upgrades");
            for (Map.Entry<UpgradeTipo, UpgradeState> entry : upgrades.entrySet()) {
                UpgradeDef base = upgradeDefs.get(entry.getKey());
                UpgradeState state = entry.getValue();
                if (state == null) {
                    continue;
                }
                // States identical to the global defaults are not written
                boolean defaultState = base != null
                        && state.enabled
                        && state.maxLevel == base.getMaxNivel()
                        && costsMatch(state.costs, base);
                if (defaultState) {
                    continue;
                }
                ConfigurationSection child = upgradesSection.createSection(entry.getKey().name());
                child.set("habilitado", state.enabled);
                child.set("max-nivel", state.maxLevel);
                // A copy is stored so the saved value is not the live list that later edits
                // change.
                child.set("custos", new ArrayList<Integer>(state.costs));
            }
        }

        Map<TipoTrap, TrapState> traps = arenaTrapStates.get(arena.getNome().toLowerCase());
        if (traps != null && !traps.isEmpty()) {
            ConfigurationSection trapsSection = section.createSection("traps");
            for (Map.Entry<TipoTrap, TrapState> entry : traps.entrySet()) {
                TrapDef base = trapDefs.get(entry.getKey());
                TrapState state = entry.getValue();
                if (state == null) {
                    continue;
                }
                // A trap override counts as default only when it is enabled and its price equals
                // the global price.
                boolean defaultState = base != null
                        && state.enabled
                        && state.cost == base.getCusto();
                if (defaultState) {
                    continue;
                }
                ConfigurationSection child = trapsSection.createSection(entry.getKey().name());
                child.set("habilitado", state.enabled);
                child.set("custo", state.cost);
            }
        }
    }

    /**
     * Unknown ids are skipped; missing fields default to name "&a" plus the key, slot 10 and max
     * level 1, with the cost list taken as configured.
     */
    private void loadUpgradeDefs(ConfigurationSection upgradesSection) {
        if (upgradesSection == null) {
            return;
        }
        for (String key : upgradesSection.getKeys(false)) {
            UpgradeTipo tipo = UpgradeTipo.fromId(key);
            if (tipo == null) {
                continue;
            }
            String path = key + ".";
            String nome = upgradesSection.getString(path + "nome", "&a" + key);
            int slot = upgradesSection.getInt(path + "slot", 10);
            int maxNivel = upgradesSection.getInt(path + "max-nivel", 1);
            List<Integer> custos = upgradesSection.getIntegerList(path + "custos");
            upgradeDefs.put(tipo, new UpgradeDef(tipo, nome, slot, maxNivel, custos));
        }
    }

    private void loadTrapDefs(ConfigurationSection trapsSection) {
        // Set before the null check so a config without a traps section still yields a limit of 3.
        maxTrapsPerTeam = 3;
        if (trapsSection == null) {
            return;
        }
        maxTrapsPerTeam = trapsSection.getInt("max-por-time", 3);
        for (String key : trapsSection.getKeys(false)) {
            // The limit sits beside the trap entries in the same section, so its key must not be
            // read as a trap id.
            if ("max-por-time".equalsIgnoreCase(key)) {
                continue;
            }
            TipoTrap tipo = TipoTrap.fromId(key);
            if (tipo == null) {
                continue;
            }
            // Missing fields default to slot 30 and a price of 1.
            int slot = trapsSection.getInt(key + ".slot", 30);
            int custo = trapsSection.getInt(key + ".custo", 1);
            trapDefs.put(tipo, new TrapDef(tipo, slot, custo));
        }
    }

    /**
     * The player must be on a team in this arena, otherwise only a message is sent. The border is
     * drawn first and item slots are filled afterwards, so a configured slot on the edge replaces
     * the pane there. The viewer's arena is recorded before the inventory opens.
     */
    public void openMenu(Player player, Arena arena) {
        CorTime cor = arena.getTimeJogador().get(player.getUniqueId());
        if (cor == null) {
            NmsPackets.sendMessage(player, "&cVoce nao esta em um time.");
            return;
        }
        TimeArena team = arena.getTime(cor);
        Inventory inventory = Bukkit.createInventory(null, 54, inventoryTitle);
        fillMenuBorder(inventory);
        // Slot 4 sits in the top border row, so this header replaces the pane drawn there.
        inventory.setItem(4, ItemBuilder.create(
                Material.NETHER_STAR,
                "&bMelhorias da Equipe",
                new String[]{
                        "&7Time: " + cor.colorido(),
                        "&7Diamantes: &f" + countItems(player, Material.DIAMOND),
                        "&7Armadilhas: &f" + team.getTraps().size() + "/" + maxTrapsPerTeam}));

        for (UpgradeDef baseDef : upgradeDefs.values()) {
            UpgradeDef def = getUpgrade(arena, baseDef.getTipo());
            if (def == null) {
                continue;
            }
            int nivelAtual = team.nivel(def.getTipo());
            int proximoNivel = nivelAtual + 1;
            // With level 2 of max 2 the lore shows MAXIMO and no cost; with level 1 of max 3 it
            // shows "1/3" and the price of level 2.
            boolean maxed = nivelAtual >= def.getMaxNivel();
            List<String> lore = new ArrayList<String>();
            lore.add(getUpgradeDescription(def.getTipo()));
            lore.add("&7");
            lore.add("&7Nivel atual: &f" + nivelAtual + "/" + def.getMaxNivel());
            if (maxed) {
                lore.add("&aMAXIMO");
            } else {
                lore.add("&7Custo: &b" + def.custoNivel(proximoNivel) + " diamantes");
                lore.add("&eClique para melhorar");
            }
            inventory.setItem(def.getSlot(), ItemBuilder.createWithData(
                    getUpgradeIcon(def.getTipo()),
                    1,
                    (short) 0,
                    def.getNome(),
                    lore.toArray(new String[0])));
        }

        for (TrapDef baseTrap : trapDefs.values()) {
            TrapDef trap = getTrap(arena, baseTrap.getTipo());
            if (trap == null) {
                continue;
            }
            // DIE is priced in emeralds. handleUpgradesListClick charges the same material.
            String coin = trap.getTipo() == TipoTrap.DIE ? "esmeraldas" : "diamantes";
            inventory.setItem(trap.getSlot(), ItemBuilder.createWithData(
                    getTrapIcon(trap.getTipo()),
                    1,
                    (short) 0,
                    getTrapName(trap.getTipo()),
                    new String[]{
                            getTrapDescription(trap.getTipo()),
                            "&7",
                            "&7Custo: &b" + trap.getCusto() + " " + coin,
                            "&7Fila atual: &f" + team.getTraps().size() + "/" + maxTrapsPerTeam,
                            "&eClique para armar"}));
        }

        // Stored lowercase, the same key format as the override maps.
        viewerArenas.put(player.getUniqueId(), arena.getNome().toLowerCase());
        player.openInventory(inventory);
    }

    /**
     * Returns true whenever the slot belongs to an enabled upgrade or trap, even if the purchase
     * is refused, and false when the player has no team or the slot matches nothing. Upgrades are
     * checked before traps, and within each the first match in enum order wins, so a shared slot
     * sells only the first entry.
     */
    public boolean handleUpgradesListClick(Player player, Arena arena, int slot) {
        CorTime cor = arena.getTimeJogador().get(player.getUniqueId());
        if (cor == null) {
            return false;
        }
        TimeArena team = arena.getTime(cor);

        for (UpgradeDef baseDef : upgradeDefs.values()) {
            UpgradeDef def = getUpgrade(arena, baseDef.getTipo());
            if (def == null || def.getSlot() != slot) {
                continue;
            }
            int nivelAtual = team.nivel(def.getTipo());
            if (nivelAtual >= def.getMaxNivel()) {
                NmsPackets.sendMessage(player, "&cEsse upgrade ja esta no nivel maximo.");
                return true;
            }
            int proximoNivel = nivelAtual + 1;
            int custo = def.custoNivel(proximoNivel);
            // takeItems removes nothing unless the full amount is present, so a refused purchase
            // leaves the inventory unchanged.
            if (!takeItems(player, Material.DIAMOND, custo)) {
                NmsPackets.sendMessage(player, "&cVoce precisa de " + custo + " diamantes.");
                return true;
            }
            team.setNivel(def.getTipo(), proximoNivel);
            // Re-enchants the gear of every active member in the arena, not just the buyer.
            applyTeamEffects(arena, team);
            broadcastToTeam(arena, team, "&aUpgrade comprado: &f" + ChatUtil.strip(def.getNome()) + " &7nivel " + proximoNivel);
            // Reopening rebuilds the menu so the new level, next price and header counts are
            // shown.
            openMenu(player, arena);
            return true;
        }

        for (TrapDef baseTrap : trapDefs.values()) {
            TrapDef trap = getTrap(arena, baseTrap.getTipo());
            if (trap == null || trap.getSlot() != slot) {
                continue;
            }
            // The limit is checked before payment, so a full queue never charges the player.
            if (team.getTraps().size() >= maxTrapsPerTeam) {
                NmsPackets.sendMessage(player, "&cSeu time ja atingiu o limite de traps.");
                return true;
            }
            Material custoMaterial = trap.getTipo() == TipoTrap.DIE ? Material.EMERALD : Material.DIAMOND;
            if (!takeItems(player, custoMaterial, trap.getCusto())) {
                NmsPackets.sendMessage(player, "&cRecursos insuficientes para comprar a trap.");
                return true;
            }
            // New traps are appended to the end of the team's list.
            team.getTraps().add(trap.getTipo());
            broadcastToTeam(arena, team, "&eNova trap armada: &f" + trap.getTipo().name());
            openMenu(player, arena);
            return true;
        }

        return false;
    }

    /**
     * Levels are read once. Each active member who is online and still in the arena gets haste at
     * the MANIACO amplifier, or has haste removed at level 0, and in both cases has Protection and
     * Sharpness reapplied.
     */
    public void applyTeamEffects(Arena arena, TimeArena team) {
        int protectionLevel = team.nivel(UpgradeTipo.PROTECAO);
        boolean sharpness = team.nivel(UpgradeTipo.AFIADA) > 0;
        int maniacoLevel = team.nivel(UpgradeTipo.MANIACO);

        if (maniacoLevel > 0) {
            // With amplifiers [0, 1], level 1 gives 0 and level 3 gives min(2, 1) = index 1, so
            // amplifier 1.
            int index = Math.min(maniacoLevel - 1, maniacoAmplifiers.size() - 1);
            int amplifier = maniacoAmplifiers.get(Math.max(0, index)).intValue();
            for (UUID uuid : team.getMembrosAtivos()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !arena.getJogadores().contains(uuid)) {
                    continue;
                }
                // The duration is Integer.MAX_VALUE ticks, ambient, without particles; force
                // replaces any haste already active.
                player.addPotionEffect(new PotionEffect(PotionEffectType.FAST_DIGGING, Integer.MAX_VALUE, amplifier, true, false), true);
                applyArmorAndSwordEnchants(player, protectionLevel, sharpness);
            }
        } else {
            for (UUID uuid : team.getMembrosAtivos()) {
                Player player = Bukkit.getPlayer(uuid);
                if (player == null || !arena.getJogadores().contains(uuid)) {
                    continue;
                }
                player.removePotionEffect(PotionEffectType.FAST_DIGGING);
                applyArmorAndSwordEnchants(player, protectionLevel, sharpness);
            }
        }
    }

    /**
     * The multiplier is 1 - level * reduction, floored at 0, and the result at 0.1. Level 2 at
     * 0.08 gives 0.84, so 10 damage becomes 8.4. Level 13 drives the multiplier to 0, so 0.1 is
     * returned; once any level is bought, even zero damage comes back as 0.1.
     */
    public double reduceDamage(TimeArena time, double damage) {
        int level = time.nivel(UpgradeTipo.PROTECAO);
        if (level <= 0) {
            return damage;
        }
        double reduction = Math.max(0.0D, 1.0D - (level * protectionReduction));
        return Math.max(0.1D, damage * reduction);
    }

    /**
     * The bonus is flat: any level above 0 gives the full configured value, and higher levels add
     * nothing.
     */
    public double getSharpnessBonus(TimeArena time) {
        return time.nivel(UpgradeTipo.AFIADA) > 0 ? sharpnessBonus : 0.0D;
    }

    public int getRegenRadius() {
        return regenRadius;
    }

    public int getRegenLevel() {
        return regenLevel;
    }

    public int getSlowDuration() {
        return slowDuration;
    }

    public int getSlowAmplifier() {
        return slowAmplifier;
    }

    public int getWeaknessDuration() {
        return weaknessDuration;
    }

    public int getWeaknessAmplifier() {
        return weaknessAmplifier;
    }

    public double getDieDamage() {
        return dieDamage;
    }

    /**
     * Returns the lowercase arena name recorded by openMenu, or null.
     */
    public String getViewerArena(Player player) {
        return viewerArenas.get(player.getUniqueId());
    }

    public void clearViewerArena(Player player) {
        viewerArenas.remove(player.getUniqueId());
    }

    /**
     * Only members who are online and still listed as arena players get the message.
     */
    private void broadcastToTeam(Arena arena, TimeArena team, String message) {
        for (UUID uuid : team.getMembrosAtivos()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && arena.getJogadores().contains(uuid)) {
                NmsPackets.sendMessage(player, message);
            }
        }
    }

    /**
     * Counts first, so nothing is taken unless the whole amount is present. It then walks slots in
     * order, deleting stacks that fit into the remainder and trimming the one that does not. With
     * stacks of 3 and 5 and an amount of 4, the first is removed and the second drops to 4. The
     * edited array is written back with setContents. An amount of 0 succeeds and takes nothing.
     */
    private boolean takeItems(Player player, Material material, int amount) {
        int available = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                available += item.getAmount();
            }
        }
        if (available < amount) {
            return false;
        }

        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() != material) {
                continue;
            }
            if (item.getAmount() <= remaining) {
                remaining -= item.getAmount();
                contents[i] = null;
            } else {
                item.setAmount(item.getAmount() - remaining);
                remaining = 0;
            }
            if (remaining <= 0) {
                break;
            }
        }
        player.getInventory().setContents(contents);
        player.updateInventory();
        return true;
    }

    /**
     * Reapplies the team's enchantments to one player; haste is left as it is.
     */
    public void applyUpgrades(Player player, TimeArena time) {
        if (player == null || time == null) {
            return;
        }
        applyArmorAndSwordEnchants(player,
                time.nivel(UpgradeTipo.PROTECAO),
                time.nivel(UpgradeTipo.AFIADA) > 0);
    }

    /**
     * The existing enchantment is removed before the current level is added, so repeated calls do
     * not stack and level 0 strips it. Slots 0 to 35 cover the hotbar and main storage.
     */
    private void applyArmorAndSwordEnchants(Player player, int protectionLevel, boolean sharpness) {
        PlayerInventory inventory = player.getInventory();

        ItemStack[] armor = inventory.getArmorContents();
        for (int i = 0; i < armor.length; i++) {
            armor[i] = applyArmorEnchant(armor[i], protectionLevel);
        }
        inventory.setArmorContents(armor);

        for (int i = 0; i < 36; i++) {
            inventory.setItem(i, applySwordEnchant(inventory.getItem(i), sharpness));
        }
        player.updateInventory();
    }

    /**
     * Armor is matched by material name suffix, so every helmet, chestplate, leggings and boots
     * material qualifies. The unsafe variant allows Protection levels above the vanilla maximum.
     */
    private ItemStack applyArmorEnchant(ItemStack item, int protectionLevel) {
        if (item == null) {
            return null;
        }
        String type = item.getType().name();
        if (!type.endsWith("_HELMET")
                && !type.endsWith("_CHESTPLATE")
                && !type.endsWith("_LEGGINGS")
                && !type.endsWith("_BOOTS")) {
            return item;
        }
        item.removeEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL);
        if (protectionLevel > 0) {
            item.addUnsafeEnchantment(Enchantment.PROTECTION_ENVIRONMENTAL, protectionLevel);
        }
        return item;
    }

    /**
     * Only the five sword materials are affected, and Sharpness is always level 1 whatever the
     * team level.
     */
    private ItemStack applySwordEnchant(ItemStack item, boolean sharpness) {
        if (item == null) {
            return null;
        }
        Material type = item.getType();
        if (type != Material.WOOD_SWORD
                && type != Material.STONE_SWORD
                && type != Material.IRON_SWORD
                && type != Material.DIAMOND_SWORD
                && type != Material.GOLD_SWORD) {
            return item;
        }
        item.removeEnchantment(Enchantment.DAMAGE_ALL);
        if (sharpness) {
            item.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 1);
        }
        return item;
    }

    private void fillMenuBorder(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            // A slot is on the edge when it is in the top row (0 to 8), the bottom row (45 to 53
            // in a 54-slot menu) or the first or last column; slot 18 has 18 % 9 = 0, so it is
            // edged.
            boolean edge = i < 9 || i >= inventory.getSize() - 9 || i % 9 == 0 || i % 9 == 8;
            if (edge && inventory.getItem(i) == null) {
                inventory.setItem(i, ItemBuilder.createWithData(Material.STAINED_GLASS_PANE, 1, (short) 3, "&8 ", new String[0]));
            }
        }
        // Slot 49 is the middle of the bottom row, so this item replaces the pane placed there.
        inventory.setItem(49, ItemBuilder.create(Material.DIAMOND, "&bDiamantes",
                new String[]{"&7Os upgrades da equipe usam", "&7diamantes como moeda principal"}));
    }

    /**
     * Any type not listed falls back to a diamond icon.
     */
    private Material getUpgradeIcon(UpgradeTipo tipo) {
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

    private Material getTrapIcon(TipoTrap tipo) {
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

    private String getUpgradeDescription(UpgradeTipo tipo) {
        switch (tipo) {
            case PROTECAO:
                return "&7Reduz o dano recebido por toda a equipe.";
            case AFIADA:
                return "&7Aumenta o dano das espadas do time.";
            case FORJA:
                return "&7Melhora os geradores da sua base.";
            case MANIACO:
                return "&7Acelera picareta e machado do time.";
            case REGENERACAO:
                return "&7Regenera vida proximo da sua base.";
            default:
                return "&7Upgrade da equipe.";
        }
    }

    private String getTrapName(TipoTrap tipo) {
        switch (tipo) {
            case ALARME:
                return "&eTrap de Alarme";
            case LENTIDAO:
                return "&eTrap de Lentidao";
            case FRAQUEZA:
                return "&eTrap de Fraqueza";
            case DIE:
                return "&4Trap DIE";
            default:
                return "&eTrap";
        }
    }

    private String getTrapDescription(TipoTrap tipo) {
        switch (tipo) {
            case ALARME:
                return "&7Avisa o time quando um inimigo entra na base.";
            case LENTIDAO:
                return "&7Aplica lentidao no inimigo invasor.";
            case FRAQUEZA:
                return "&7Aplica fraqueza em quem entrar na base.";
            case DIE:
                return "&7Causa dano em massa no time inimigo.";
            default:
                return "&7Trap defensiva da equipe.";
        }
    }

    /**
     * The same total as the first pass of takeItems, used only for the menu header.
     */
    private int countItems(Player player, Material material) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Read-only lookup: it never creates an override, so opening the shop or resolving definitions
     * leaves the arena state unchanged.
     */
    private UpgradeState findUpgradeState(Arena arena, UpgradeTipo tipo) {
        if (arena == null || tipo == null || arena.getNome() == null) {
            return null;
        }
        Map<UpgradeTipo, UpgradeState> arenaStates = arenaUpgradeStates.get(arena.getNome().toLowerCase());
        return arenaStates == null ? null : arenaStates.get(tipo);
    }

    /**
     * Creates the override on first use, seeded from the global definition: enabled, the global
     * max level and one price per level. Callers must pass an arena with a non-null name.
     */
    private UpgradeState getUpgradeState(Arena arena, UpgradeTipo tipo) {
        String key = arena.getNome().toLowerCase();
        Map<UpgradeTipo, UpgradeState> arenaStates = arenaUpgradeStates.get(key);
        if (arenaStates == null) {
            arenaStates = new EnumMap<UpgradeTipo, UpgradeState>(UpgradeTipo.class);
            arenaUpgradeStates.put(key, arenaStates);
        }
        UpgradeState state = arenaStates.get(tipo);
        if (state == null) {
            UpgradeDef base = upgradeDefs.get(tipo);
            state = new UpgradeState();
            state.enabled = true;
            state.maxLevel = base == null ? 1 : base.getMaxNivel();
            state.costs = new ArrayList<Integer>();
            if (base != null) {
                // Max(1, ...) guarantees at least one entry even when the global max level is 0 or
                // below; a global max of 3 yields three prices, and that length later caps the
                // arena's max level.
                for (int nivel = 1; nivel <= Math.max(1, base.getMaxNivel()); nivel++) {
                    state.costs.add(Integer.valueOf(base.custoNivel(nivel)));
                }
            } else {
                // Without a global definition the override gets a single price of 1.
                state.costs.add(Integer.valueOf(1));
            }
            arenaStates.put(tipo, state);
        }
        return state;
    }

    private TrapState findTrapState(Arena arena, TipoTrap tipo) {
        if (arena == null || tipo == null || arena.getNome() == null) {
            return null;
        }
        Map<TipoTrap, TrapState> arenaStates = arenaTrapStates.get(arena.getNome().toLowerCase());
        return arenaStates == null ? null : arenaStates.get(tipo);
    }

    /**
     * Creates the trap override on first use, enabled and priced like the global definition, or at
     * 1 without one; the arena name must be non-null.
     */
    private TrapState getTrapState(Arena arena, TipoTrap tipo) {
        String key = arena.getNome().toLowerCase();
        Map<TipoTrap, TrapState> arenaStates = arenaTrapStates.get(key);
        if (arenaStates == null) {
            arenaStates = new EnumMap<TipoTrap, TrapState>(TipoTrap.class);
            arenaTrapStates.put(key, arenaStates);
        }
        TrapState state = arenaStates.get(tipo);
        if (state == null) {
            TrapDef base = trapDefs.get(tipo);
            state = new TrapState();
            state.enabled = true;
            state.cost = base == null ? 1 : base.getCusto();
            arenaStates.put(tipo, state);
        }
        return state;
    }

    /**
     * A null arena redraws every open shop menu; otherwise only viewers the arena manager places
     * in the same arena. Each match gets a freshly built menu through openMenu, using the arena
     * from the arena manager rather than viewerArenas.
     */
    private void refreshOpenMenus(Arena arena) {
        if (plugin == null || plugin.getArenaManager() == null) {
            return;
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getOpenInventory() == null || viewer.getOpenInventory().getTopInventory() == null) {
                continue;
            }
            String title = viewer.getOpenInventory().getTopInventory().getTitle();
            if (title == null) {
                continue;
            }
            if (!ChatUtil.strip(title).equalsIgnoreCase(ChatUtil.strip(inventoryTitle))) {
                continue;
            }
            Arena viewerArena = plugin.getArenaManager().getArena(viewer);
            if (arena != null && !plugin.getArenaManager().isSameArena(viewerArena, arena)) {
                continue;
            }
            // A viewer with no current arena is skipped; this applies mainly when arena is null,
            // since the check above does not filter on it then.
            if (viewerArena == null) {
                continue;
            }
            openMenu(viewer, viewerArena);
        }
    }

    /**
     * True only when the list has at least max(1, maxNivel) entries and those first entries equal
     * the global prices; extra entries are ignored. With global prices [2, 4], the list [2, 4, 9]
     * matches.
     */
    private boolean costsMatch(List<Integer> custos, UpgradeDef base) {
        if (custos == null || base == null) {
            return false;
        }
        int maxNivel = Math.max(1, base.getMaxNivel());
        if (custos.size() < maxNivel) {
            return false;
        }
        for (int nivel = 1; nivel <= maxNivel; nivel++) {
            if (custos.get(nivel - 1).intValue() != base.custoNivel(nivel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saving all arenas is left to the arena manager; without a plugin or manager the change stays
     * in memory only.
     */
    private void saveArenas() {
        if (plugin == null || plugin.getArenaManager() == null) {
            return;
        }
        plugin.getArenaManager().saveArenas();
    }

    /**
     * Per-arena override of one upgrade. maxLevel is the highest level buyable in that arena, not a
     * team's current level. costs.get(i) is the price of level i + 1.
     */
    private static final class UpgradeState {
        private boolean enabled;
        private int maxLevel;
        private List<Integer> costs;

        /**
         * These defaults are overwritten by getUpgradeState as soon as an override is created.
         */
        private UpgradeState() {
            this.enabled = true;
            this.maxLevel = 1;
            this.costs = new ArrayList<Integer>();
        }
    }

    /**
     * Per-arena override of one trap. cost holds the trap's price in diamonds, or emeralds for
     * DIE.
     */
    private static final class TrapState {
        private boolean enabled;
        private int cost;

        /**
         * These defaults are overwritten by getTrapState from the global definition.
         */
        private TrapState() {
            this.enabled = true;
            this.cost = 1;
        }
    }
}
