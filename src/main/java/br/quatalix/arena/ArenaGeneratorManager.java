/*
 * Runs arena resource generators one step per tick call. Team iron and gold generators add
 * fractional progress each tick and turn whole units into pending items. Diamond and emerald
 * generators count calls up to an interval that depends on the arena's level for that type. Match
 * time passing configured marks raises those levels, capped at 3. loadConfig must run before tick,
 * because intervals stays empty until then and the interval lookups would throw. Items drop only
 * into loaded chunks, and only while fewer than the configured amount of the same material lies
 * nearby; refused team drops stay pending for later ticks.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.ArenaEstado;
import br.quatalix.model.GeradorArena;
import br.quatalix.model.TimeArena;
import br.quatalix.model.TipoGerador;
import br.quatalix.model.UpgradeTipo;
import br.quatalix.util.NmsPackets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ArenaGeneratorManager {
    /**
     * Three intervals per generator type, indexed by level minus one. Only loadConfig fills this
     * map.
     */
    private final Map<TipoGerador, int[]> intervals = new EnumMap<TipoGerador, int[]>(TipoGerador.class);

    /**
     * Match-time marks at which the diamond level goes up. loadConfig replaces this list and sorts
     * it ascending; the emerald list below works the same way.
     */
    private List<Integer> diamondUpgradeTimes = new ArrayList<Integer>();
    private List<Integer> emeraldUpgradeTimes = new ArrayList<Integer>();

    private int maxItemsOnGround;
    private double itemRadius;
    private int ironForgeReduction;
    private int goldForgeReduction;

    public void loadConfig(FileConfiguration config) {
        // Each value has a floor. There is always room for at least one item, and the search
        // radius is at least half a block. Forge reductions can't be negative, so forge never
        // lengthens an interval.
        this.maxItemsOnGround = Math.max(1, config.getInt("geradores.limite-itens-chao", 8));
        this.itemRadius = Math.max(0.5D, config.getDouble("geradores.raio-limite-itens", 2.0D));
        this.ironForgeReduction = Math.max(0, config.getInt("geradores.forja.reducao-ferro-por-nivel", 1));
        this.goldForgeReduction = Math.max(0, config.getInt("geradores.forja.reducao-ouro-por-nivel", 1));

        intervals.put(TipoGerador.FERRO, readIntervals(config, "geradores.intervalos.ferro", new int[]{1, 1, 1}));
        intervals.put(TipoGerador.OURO, readIntervals(config, "geradores.intervalos.ouro", new int[]{6, 5, 4}));
        intervals.put(TipoGerador.DIAMANTE, readIntervals(config, "geradores.intervalos.diamante", new int[]{30, 23, 15}));
        intervals.put(TipoGerador.ESMERALDA, readIntervals(config, "geradores.intervalos.esmeralda", new int[]{65, 50, 35}));

        this.diamondUpgradeTimes = config.getIntegerList("geradores.evolucao.diamante.segundos");
        this.emeraldUpgradeTimes = config.getIntegerList("geradores.evolucao.esmeralda.segundos");

        // Default marks are used only when the config gives none: 1320 and 2040 for diamond, 960
        // and 1680 for emerald, in the same unit as getTempoPartida.
        if (diamondUpgradeTimes.isEmpty()) {
            diamondUpgradeTimes.add(22 * 60);
            diamondUpgradeTimes.add(34 * 60);
        }
        if (emeraldUpgradeTimes.isEmpty()) {
            emeraldUpgradeTimes.add(16 * 60);
            emeraldUpgradeTimes.add(28 * 60);
        }

        // Sorting keeps the level-up broadcasts in ascending order when one tick passes several
        // marks.
        Collections.sort(diamondUpgradeTimes);
        Collections.sort(emeraldUpgradeTimes);
    }

    /**
     * Missing nivel1..nivel3 keys take the matching fallback entry. The floor of 1 keeps
     * getSpawnRate from dividing by zero.
     */
    private int[] readIntervals(FileConfiguration config, String path, int[] fallback) {
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            values[i] = Math.max(1, config.getInt(path + ".nivel" + (i + 1), fallback[i]));
        }
        return values;
    }

    public void tick(Arena arena) {
        // Finishing and resetting arenas are skipped, so their counters, progress and pending
        // items stay frozen.
        if (arena == null || arena.getEstado() == ArenaEstado.FINALIZANDO || arena.getEstado() == ArenaEstado.RESETANDO) {
            return;
        }

        // Level-ups are only checked once match time is positive.
        if (arena.getTempoPartida() > 0) {
            upgradeByTime(arena);
        }

        tickTeamGenerators(arena);
        tickWorldGenerators(arena);
    }

    public void resetGenerators(Arena arena) {
        if (arena == null) {
            return;
        }

        for (TimeArena time : arena.timesConfigurados()) {
            if (time == null) {
                continue;
            }
            // Clears each team's counters, fractional progress and pending items, then every world
            // generator's counter, so a new match carries nothing over.
            time.setContadorGeradorFerro(0);
            time.setContadorGeradorOuro(0);
            time.setProgressoGerador(TipoGerador.FERRO, 0D);
            time.setProgressoGerador(TipoGerador.OURO, 0D);
            time.consumirItensPendentesGerador(TipoGerador.FERRO, Integer.MAX_VALUE);
            time.consumirItensPendentesGerador(TipoGerador.OURO, Integer.MAX_VALUE);
        }

        for (GeradorArena generator : arena.getGeradores()) {
            if (generator == null) {
                continue;
            }
            generator.setContador(0);
        }
    }

    private void tickTeamGenerators(Arena arena) {
        for (TimeArena time : arena.timesConfigurados()) {
            Location generatorLocation = time.getGeradorTime();
            if (generatorLocation == null || generatorLocation.getWorld() == null) {
                continue;
            }

            // Each tick adds multiplier divided by the forged interval to the team's progress.
            // Example: gold base 6, forge level 2, reduction 1 and multiplier 1 give 1/4, which is
            // one gold every 4 ticks.
            accumulateProgress(time, TipoGerador.FERRO, getSpawnRate(TipoGerador.FERRO, time, arena));
            accumulateProgress(time, TipoGerador.OURO, getSpawnRate(TipoGerador.OURO, time, arena));
            dropTeamItems(arena, time, generatorLocation);
        }
    }

    private void tickWorldGenerators(Arena arena) {
        for (GeradorArena generator : arena.getGeradores()) {
            // Only diamond and emerald are handled here; iron and gold come from the team
            // generators.
            if (generator.getTipo() != TipoGerador.DIAMANTE && generator.getTipo() != TipoGerador.ESMERALDA) {
                continue;
            }
            if (generator.getLocal() == null || generator.getLocal().getWorld() == null) {
                continue;
            }

            // The counter goes up before the comparison, so with interval 30 the drop comes on the
            // 30th call. The counter resets even if spawnItemIfRoom refuses, so that drop is not
            // retried.
            int interval = getInterval(arena, generator);
            generator.setContador(generator.getContador() + 1);
            if (generator.getContador() < interval) {
                continue;
            }

            generator.setContador(0);
            spawnItemIfRoom(generator.getLocal(), generator.getTipo());
        }
    }

    private void addPendingItem(TimeArena team, TipoGerador generator) {
        if (team == null || (generator != TipoGerador.FERRO && generator != TipoGerador.OURO)) {
            return;
        }
        team.adicionarItensPendentesGerador(generator, 1);
    }

    private void accumulateProgress(TimeArena team, TipoGerador generator, double gain) {
        if (team == null || gain <= 0D) {
            return;
        }
        // The fractional remainder is kept across ticks. Example: 0.75 plus 0.5 makes 1.25, which
        // adds 1 pending item and stores 0.25.
        double progress = team.getProgressoGerador(generator) + gain;
        int whole = (int) Math.floor(progress);
        if (whole > 0) {
            team.adicionarItensPendentesGerador(generator, whole);
            progress -= whole;
        }
        team.setProgressoGerador(generator, progress);
    }

    private void dropTeamItems(Arena arena, TimeArena timeArena, Location location) {
        if (arena == null || timeArena == null || location == null || location.getWorld() == null) {
            return;
        }
        dropPendingItems(timeArena, location, TipoGerador.FERRO);
        dropPendingItems(timeArena, location, TipoGerador.OURO);
    }

    private void dropPendingItems(TimeArena team, Location location, TipoGerador generator) {
        // A pending item is consumed only after it actually spawns. The loop stops at the first
        // refusal and leaves the rest queued.
        while (team.getItensPendentesGerador(generator) > 0) {
            if (!spawnItemIfRoom(location, generator)) {
                return;
            }
            team.consumirItensPendentesGerador(generator, 1);
        }
    }

    private void upgradeByTime(Arena arena) {
        int time = arena.getTempoPartida();

        // Each mark applies once per arena because it is recorded in the arena's mark set. Past
        // level 3 the level stays capped, but the mark is still recorded and the broadcast still
        // sent.
        for (Integer mark : diamondUpgradeTimes) {
            if (time >= mark && !arena.getMarcosDiamante().contains(mark)) {
                arena.getMarcosDiamante().add(mark);
                arena.setNivelDiamante(Math.min(3, arena.getNivelDiamante() + 1));
                broadcast(arena, "&bGeradores de diamante evoluiram para nivel " + arena.getNivelDiamante() + "!");
            }
        }

        for (Integer mark : emeraldUpgradeTimes) {
            if (time >= mark && !arena.getMarcosEsmeralda().contains(mark)) {
                arena.getMarcosEsmeralda().add(mark);
                arena.setNivelEsmeralda(Math.min(3, arena.getNivelEsmeralda() + 1));
                broadcast(arena, "&aGeradores de esmeralda evoluiram para nivel " + arena.getNivelEsmeralda() + "!");
            }
        }
    }

    private int getInterval(Arena arena, GeradorArena generator) {
        int level = 1;
        if (generator.getTipo() == TipoGerador.DIAMANTE) {
            level = arena.getNivelDiamante();
        } else if (generator.getTipo() == TipoGerador.ESMERALDA) {
            level = arena.getNivelEsmeralda();
        }
        int[] values = intervals.get(generator.getTipo());
        // The level is clamped to an index of 0 to 2. A level of 0 or less uses the first entry,
        // and a level above 3 uses the last.
        return Math.max(1, values[Math.max(0, Math.min(level - 1, values.length - 1))]);
    }

    private int getForgedInterval(TipoGerador generator, TimeArena time) {
        // Forge only shortens the level-1 interval. Example: iron base 1 minus any reduction stays
        // at the floor of 1.
        int base = intervals.get(generator)[0];
        int forge = time.nivel(UpgradeTipo.FORJA);
        if (generator == TipoGerador.FERRO) {
            base -= forge * ironForgeReduction;
        } else if (generator == TipoGerador.OURO) {
            base -= forge * goldForgeReduction;
        }
        return Math.max(1, base);
    }

    private double getSpawnRate(TipoGerador generator, TimeArena time, Arena arena) {
        int interval = getForgedInterval(generator, time);
        if (interval <= 0) {
            return 0D;
        }
        // Example: interval 4 with multiplier 2 gives 0.5 per tick.
        return getForgeMultiplier(arena) / interval;
    }

    private boolean spawnItemIfRoom(Location location, TipoGerador generator) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // An unloaded chunk refuses the drop, and for team generators the item stays pending.
        if (!location.getChunk().isLoaded()) {
            return false;
        }

        Material type = getMaterial(generator);
        int nearbyAmount = 0;
        // Stack amounts are counted within a cube of itemRadius, not entities. Example: one stack
        // of 5 plus three single items makes 8, which reaches the default limit.
        for (Entity entity : location.getWorld().getNearbyEntities(location, itemRadius, itemRadius, itemRadius)) {
            if (!(entity instanceof Item)) {
                continue;
            }
            Item item = (Item) entity;
            ItemStack stack = item.getItemStack();
            if (stack != null && stack.getType() == type) {
                nearbyAmount += stack.getAmount();
            }
        }

        if (nearbyAmount >= maxItemsOnGround) {
            return false;
        }

        // The item spawns half a block above the generator location.
        location.getWorld().dropItem(location.clone().add(0D, 0.5D, 0D), new ItemStack(type, 1));
        return true;
    }

    private Material getMaterial(TipoGerador generator) {
        switch (generator) {
            case FERRO:
                return Material.IRON_INGOT;
            case OURO:
                return Material.GOLD_INGOT;
            case DIAMANTE:
                return Material.DIAMOND;
            case ESMERALDA:
                return Material.EMERALD;
            default:
                return Material.IRON_INGOT;
        }
    }

    private void broadcast(Arena arena, String message) {
        // Both players and spectators get the message; UUIDs with no online player are skipped.
        for (UUID uuid : arena.getJogadores()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                NmsPackets.sendMessage(player, message);
            }
        }
        for (UUID uuid : arena.getEspectadores()) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                NmsPackets.sendMessage(player, message);
            }
        }
    }

    /**
     * Example: DIAMANTE gives "diamante", the same form used in config paths such as
     * geradores.intervalos.diamante.
     */
    public String typeKey(TipoGerador type) {
        return type.name().toLowerCase(Locale.ROOT);
    }

    public double getForgeMultiplier(Arena arena) {
        if (arena == null) {
            return 1D;
        }
        double multiplier = arena.getMultiplicadorForja();
        // NaN or infinite values fall back to 1. The 0.05 floor keeps every spawn rate positive,
        // so accumulateProgress never skips a team.
        if (Double.isNaN(multiplier) || Double.isInfinite(multiplier)) {
            return 1D;
        }
        return Math.max(0.05D, multiplier);
    }

    public void setForgeMultiplier(Arena arena, double multiplier) {
        if (arena == null) {
            return;
        }
        // A NaN passed in survives Math.max here and is caught by getForgeMultiplier when read.
        arena.setMultiplicadorForja(Math.max(0.05D, multiplier));
    }

    public void resetForgeMultiplier(Arena arena) {
        if (arena == null) {
            return;
        }
        arena.setMultiplicadorForja(1D);
    }

    public int getRemainingTicks(Arena arena, GeradorArena generator) {
        if (arena == null || generator == null) {
            return 0;
        }
        // Example: interval 30 with counter 12 gives 18. A negative counter counts as 0.
        return Math.max(0, getInterval(arena, generator) - Math.max(0, generator.getContador()));
    }
}
