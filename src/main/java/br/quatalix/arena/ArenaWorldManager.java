/*
 * Moves an arena's configured locations into a separate match world and later puts them back.
 * prepareWorld saves a snapshot of the arena-level points, every team's points and island radius,
 * and every generator. It then gets a world from WorldManager, rebinds all those points to it with
 * the same coordinates and facing, and records the world name on the arena. restoreWorld takes the
 * snapshot out of the shared map, writes the saved values back, unloads the temporary world and
 * clears the name. A set match world name marks the arena as prepared, so each prepareWorld must
 * be followed by restoreWorld before the arena can be prepared again.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;
import br.quatalix.model.CorTime;
import br.quatalix.model.GeradorArena;
import br.quatalix.model.TimeArena;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public class ArenaWorldManager {

    private final JavaPlugin plugin;
    private final WorldManager worldManager;
    /**
     * Keyed by arenaKey. An entry exists from a successful capture until restoreWorld removes it.
     */
    private final Map<String, ArenaSnapshot> loadedSnapshots = new HashMap<String, ArenaSnapshot>();

    public ArenaWorldManager(JavaPlugin plugin, WorldManager worldManager) {
        this.plugin = plugin;
        this.worldManager = worldManager;
    }

    public boolean prepareWorld(Arena arena) {
        if (arena == null) {
            return false;
        }
        // A non-blank match world name means the arena is already relocated. Returning early keeps
        // the stored snapshot from being replaced by match-world locations.
        if (arena.getMundoPartidaNome() != null && !arena.getMundoPartidaNome().trim().isEmpty()) {
            return true;
        }
        try {
            // The capture has to come before relocateArena, which overwrites the arena's own
            // fields. If createMatchWorld returns null, the snapshot is dropped and the arena is
            // left unchanged.
            ArenaSnapshot snapshot = ArenaSnapshot.capture(arena);
            World matchWorld = worldManager.createMatchWorld(arena);
            if (matchWorld == null) {
                return false;
            }
            // The snapshot is stored before relocating, so if relocation throws, restoreWorld
            // still finds it. The world name is written last, only after every point has been
            // moved.
            loadedSnapshots.put(arenaKey(arena), snapshot);
            relocateArena(arena, matchWorld);
            arena.setMundoPartidaNome(matchWorld.getName());
            return true;
        } catch (Exception ex) {
            plugin.getLogger().warning("Falha ao preparar mapa da arena '" + arena.getNome() + "': " + ex.getMessage());
            return false;
        }
    }

    public void restoreWorld(Arena arena) {
        if (arena == null) {
            return;
        }
        // The snapshot is removed, so it is applied at most once. On a second call nothing is
        // found, and the match world name is already null, so the call does nothing.
        ArenaSnapshot snapshot = loadedSnapshots.remove(arenaKey(arena));
        if (snapshot != null) {
            snapshot.restore(arena);
        }
        // The name is cleared after unloading so the next prepareWorld creates a new world instead
        // of returning early.
        if (arena.getMundoPartidaNome() != null) {
            worldManager.unloadTempWorld(arena.getMundoPartidaNome());
            arena.setMundoPartidaNome(null);
        }
    }

    /**
     * Each arena is restored on its own. Arenas that were never prepared have no snapshot and no
     * world name, so nothing happens to them.
     */
    public void restoreAll(Iterable<Arena> arenas) {
        if (arenas == null) {
            return;
        }
        for (Arena arena : arenas) {
            restoreWorld(arena);
        }
    }

    /**
     * Rebinds the five arena-level points, the seven points of each team, and each generator to
     * target. Null points stay null.
     */
    private void relocateArena(Arena arena, World target) {
        arena.setLobbyArena(copyLocationTo(arena.getLobbyArena(), target));
        arena.setCentroMapa(copyLocationTo(arena.getCentroMapa(), target));
        arena.setDeathmatchCentro(copyLocationTo(arena.getDeathmatchCentro(), target));
        arena.setLimitePos1(copyLocationTo(arena.getLimitePos1(), target));
        arena.setLimitePos2(copyLocationTo(arena.getLimitePos2(), target));

        for (TimeArena time : arena.getTimes().values()) {
            time.setSpawn(copyLocationTo(time.getSpawn(), target));
            time.setCama(copyLocationTo(time.getCama(), target));
            time.setGeradorTime(copyLocationTo(time.getGeradorTime(), target));
            time.setLoja(copyLocationTo(time.getLoja(), target));
            time.setLojaUpgrades(copyLocationTo(time.getLojaUpgrades(), target));
            time.setIndicador(copyLocationTo(time.getIndicador(), target));
            time.setCentroIlha(copyLocationTo(time.getCentroIlha(), target));
        }

        // Copies are built first and the list is cleared only afterwards, so the list is never
        // changed while it is being iterated. Each generator is replaced by a new object with the
        // same type and owner.
        List<GeradorArena> copies = new ArrayList<GeradorArena>();
        for (GeradorArena gerador : arena.getGeradores()) {
            copies.add(new GeradorArena(gerador.getTipo(), copyLocationTo(gerador.getLocal(), target), gerador.getDono()));
        }
        arena.getGeradores().clear();
        arena.getGeradores().addAll(copies);
    }

    /**
     * Keys ignore case under Locale.ROOT, so "Ilha" and "ILHA" share one snapshot entry. A null
     * arena name throws NullPointerException here.
     */
    private String arenaKey(Arena arena) {
        return arena.getNome().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps x, y, z, yaw and pitch and changes only the world. A null source or target gives null.
     */
    private Location copyLocationTo(Location source, World target) {
        if (source == null || target == null) {
            return null;
        }
        return new Location(
                target,
                source.getX(),
                source.getY(),
                source.getZ(),
                source.getYaw(),
                source.getPitch()
        );
    }

    /**
     * Holds cloned copies of everything relocateArena changes, plus each team's island radius,
     * which is restored together with the points.
     */
    private static final class ArenaSnapshot {
        private final Location lobbyArena;
        private final Location centroMapa;
        private final Location deathmatchCenter;
        private final Location limitePos1;
        private final Location limitePos2;
        private final Map<CorTime, TeamSnapshot> teamSnapshots;
        private final List<GeradorArena> generatorSnapshots;

        private ArenaSnapshot(Location lobbyArena,
                              Location centroMapa,
                              Location deathmatchCenter,
                              Location limitePos1,
                              Location limitePos2,
                              Map<CorTime, TeamSnapshot> teamSnapshots,
                              List<GeradorArena> generatorSnapshots) {
            this.lobbyArena = lobbyArena;
            this.centroMapa = centroMapa;
            this.deathmatchCenter = deathmatchCenter;
            this.limitePos1 = limitePos1;
            this.limitePos2 = limitePos2;
            this.teamSnapshots = teamSnapshots;
            this.generatorSnapshots = generatorSnapshots;
        }

        /**
         * Every Location is cloned, so later changes to the arena's objects cannot alter the
         * snapshot. Teams are stored in an EnumMap keyed by their CorTime.
         */
        private static ArenaSnapshot capture(Arena arena) {
            Map<CorTime, TeamSnapshot> teamSnapshots = new EnumMap<CorTime, TeamSnapshot>(CorTime.class);
            for (Map.Entry<CorTime, TimeArena> entry : arena.getTimes().entrySet()) {
                TimeArena team = entry.getValue();
                teamSnapshots.put(entry.getKey(), new TeamSnapshot(
                        copyOf(team.getSpawn()),
                        copyOf(team.getCama()),
                        copyOf(team.getGeradorTime()),
                        copyOf(team.getLoja()),
                        copyOf(team.getLojaUpgrades()),
                        copyOf(team.getIndicador()),
                        copyOf(team.getCentroIlha()),
                        team.getRaioIlha()
                ));
            }

            List<GeradorArena> generators = new ArrayList<GeradorArena>();
            for (GeradorArena generator : arena.getGeradores()) {
                generators.add(new GeradorArena(generator.getTipo(), copyOf(generator.getLocal()), generator.getDono()));
            }

            return new ArenaSnapshot(
                    copyOf(arena.getLobbyArena()),
                    copyOf(arena.getCentroMapa()),
                    copyOf(arena.getDeathmatchCentro()),
                    copyOf(arena.getLimitePos1()),
                    copyOf(arena.getLimitePos2()),
                    teamSnapshots,
                    generators
            );
        }

        /**
         * Clones again on the way back, so the arena never shares Location objects with the
         * snapshot.
         */
        private void restore(Arena arena) {
            arena.setLobbyArena(copyOf(lobbyArena));
            arena.setCentroMapa(copyOf(centroMapa));
            arena.setDeathmatchCentro(copyOf(deathmatchCenter));
            arena.setLimitePos1(copyOf(limitePos1));
            arena.setLimitePos2(copyOf(limitePos2));

            for (Map.Entry<CorTime, TeamSnapshot> entry : teamSnapshots.entrySet()) {
                TimeArena team = arena.getTime(entry.getKey());
                // Teams missing from the arena are skipped. Teams present now but not at capture
                // time keep their current values.
                if (team == null) {
                    continue;
                }
                TeamSnapshot snapshot = entry.getValue();
                team.setSpawn(copyOf(snapshot.spawn));
                team.setCama(copyOf(snapshot.bed));
                team.setGeradorTime(copyOf(snapshot.generator));
                team.setLoja(copyOf(snapshot.shop));
                team.setLojaUpgrades(copyOf(snapshot.upgradeShop));
                team.setIndicador(copyOf(snapshot.indicator));
                team.setCentroIlha(copyOf(snapshot.islandCenter));
                team.setRaioIlha(snapshot.islandRadius);
            }

            // The generator list is rebuilt only from the snapshot, so generators added while in
            // the match world are dropped.
            arena.getGeradores().clear();
            for (GeradorArena generator : generatorSnapshots) {
                arena.getGeradores().add(new GeradorArena(generator.getTipo(), copyOf(generator.getLocal()), generator.getDono()));
            }
        }

        private static Location copyOf(Location source) {
            return source == null ? null : source.clone();
        }
    }

    /**
     * Saved values for one team: its seven points and its island radius.
     */
    private static final class TeamSnapshot {
        private final Location spawn;
        private final Location bed;
        private final Location generator;
        private final Location shop;
        private final Location upgradeShop;
        private final Location indicator;
        private final Location islandCenter;
        private final int islandRadius;

        private TeamSnapshot(Location spawn,
                             Location bed,
                             Location generator,
                             Location shop,
                             Location upgradeShop,
                             Location indicator,
                             Location islandCenter,
                             int islandRadius) {
            this.spawn = spawn;
            this.bed = bed;
            this.generator = generator;
            this.shop = shop;
            this.upgradeShop = upgradeShop;
            this.indicator = indicator;
            this.islandCenter = islandCenter;
            this.islandRadius = islandRadius;
        }
    }
}
