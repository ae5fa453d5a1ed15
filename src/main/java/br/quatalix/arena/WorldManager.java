/*
 * Keeps map templates as folders under the plugin's mapas directory and makes working copies of
 * them in the server's world container. Each map has one shared preview world named with the map
 * prefix, and each match gets a fresh world named with the match prefix, the arena name and the
 * current millis. Every copy loads with fixed daytime, clear weather, no mob spawning and autosave
 * off. Unloading discards changes and then deletes the copy. Names pass through the same
 * sanitizer, and ensureFolders removes leftover match folders.
 */
package br.quatalix.arena;

import br.quatalix.model.Arena;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldManager {

    /**
     * World names of the form rnbw_mapa_<map> are previews, and extractMapName reverses this
     * prefix.
     */
    private static final String MAP_PREFIX = "rnbw_mapa_";
    private static final String MATCH_PREFIX = "rnbw_partida_";

    private final JavaPlugin plugin;
    private final File mapsFolder;

    public WorldManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.mapsFolder = new File(plugin.getDataFolder(), "mapas");
    }

    /**
     * Besides creating the maps folder, this deletes every leftover match world folder from the
     * world container.
     */
    public void ensureFolders() {
        if (!mapsFolder.exists()) mapsFolder.mkdirs();
        cleanupOldWorlds();
    }

    /**
     * Returns the lower-cased names of subdirectories only, sorted, and an empty list when the
     * folder is missing or cannot be listed.
     */
    public List<String> listMaps() {
        if (!mapsFolder.exists()) return Collections.emptyList();

        File[] files = mapsFolder.listFiles();
        if (files == null) return Collections.emptyList();

        List<String> out = new ArrayList<String>();
        for (File f : files) {
            if (f.isDirectory()) out.add(f.getName().toLowerCase(Locale.ROOT));
        }
        Collections.sort(out);
        return out;
    }

    @SneakyThrows
    public String importMap(String sourceFolder) {
        String safeName = sanitizeMapName(sourceFolder);
        if (safeName.isEmpty()) throw new IOException("Nome de mapa invalido.");

        // The source is looked up by the raw name given, while the copy uses the sanitized one; a
        // folder 'Meu Mapa' is stored as 'meumapa'.
        File src = new File(Bukkit.getWorldContainer(), sourceFolder);
        if (!src.exists() || !src.isDirectory()) {
            throw new IOException("A pasta '" + sourceFolder + "' nao existe no diretorio do servidor.");
        }

        File dst = mapFolder(safeName);
        if (dst.exists()) throw new IOException("Ja existe um mapa interno com esse nome.");

        copyDirectory(src.toPath(), dst.toPath());
        return safeName;
    }

    @SneakyThrows
    public World loadPreview(String mapName) {
        String safeName = sanitizeMapName(mapName);
        if (safeName.isEmpty()) throw new IOException("Nome de mapa invalido.");
        if (!mapExists(safeName)) throw new IOException("Mapa interno nao encontrado: " + safeName + ".");

        // A preview that is already loaded is returned as is; otherwise any stale folder is
        // deleted and a fresh copy of the template is loaded.
        String worldName = worldNameFor(safeName);
        World existing = Bukkit.getWorld(worldName);
        if (existing != null) return existing;

        File target = new File(Bukkit.getWorldContainer(), worldName);
        if (target.exists()) deleteDirectory(target.toPath());
        copyDirectory(mapFolder(safeName).toPath(), target.toPath());

        World world = Bukkit.createWorld(new WorldCreator(worldName));
        if (world == null) throw new IOException("Falha ao carregar o mundo de preview.");

        applyWorldRules(world);
        world.setAutoSave(false);
        return world;
    }

    @SneakyThrows
    public void unloadPreview(String mapName) {
        String safeName = sanitizeMapName(mapName);
        if (safeName.isEmpty()) throw new IOException("Nome de mapa invalido.");

        String worldName = worldNameFor(safeName);
        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            // Players are sent to the spawn of the server's first world so the preview is empty
            // before it is unloaded without saving.
            for (Player player : new ArrayList<Player>(world.getPlayers())) {
                player.teleport(player.getServer().getWorlds().get(0).getSpawnLocation());
            }
            Bukkit.unloadWorld(world, false);
        }

        // The folder is deleted even when no world of that name was loaded.
        File temp = new File(Bukkit.getWorldContainer(), worldName);
        if (temp.exists()) deleteDirectory(temp.toPath());
    }

    public void deleteMap(String mapName) throws IOException {
        String safeName = sanitizeMapName(mapName);
        if (safeName.isEmpty()) throw new IOException("Nome de mapa invalido.");

        // The preview copy is unloaded and deleted before the template, even when the template
        // turns out to be missing.
        unloadPreview(safeName);
        File dir = mapFolder(safeName);
        if (!dir.exists()) throw new IOException("Mapa interno nao encontrado.");

        deleteDirectory(dir.toPath());
    }

    public boolean mapExists(String mapName) {
        String safeName = sanitizeMapName(mapName);
        return mapFolder(safeName).exists() && mapFolder(safeName).isDirectory();
    }

    /**
     * Case-insensitive inverse of worldNameFor: 'RNBW_MAPA_castelo' gives 'castelo', and names
     * without the prefix give null.
     */
    public String extractMapName(String worldName) {
        if (worldName == null) return null;
        String lower = worldName.toLowerCase(Locale.ROOT);
        if (!lower.startsWith(MAP_PREFIX)) return null;
        return lower.substring(MAP_PREFIX.length());
    }

    @SneakyThrows
    public World createMatchWorld(Arena arena) {
        if (arena == null || arena.getMapaNome() == null || arena.getMapaNome().trim().isEmpty()) {
            throw new IOException("Arena sem mapa vinculado.");
        }

        String safeMap = sanitizeMapName(arena.getMapaNome());
        if (safeMap.isEmpty()) throw new IOException("Nome de mapa invalido na arena.");
        if (!mapExists(safeMap)) throw new IOException("Mapa '" + safeMap + "' nao encontrado na pasta interna.");

        // Arena 'Solo-1' yields 'rnbw_partida_solo-1_' plus the current millis, so each match gets
        // a new folder; a null arena name becomes 'arena'.
        String worldName = MATCH_PREFIX
                + sanitizeArenaName(arena.getNome())
                + "_"
                + System.currentTimeMillis();
        File target = new File(Bukkit.getWorldContainer(), worldName);
        copyDirectory(mapFolder(safeMap).toPath(), target.toPath());

        World world = Bukkit.createWorld(new WorldCreator(worldName));
        if (world == null) throw new IOException("Falha ao criar mundo da partida.");

        applyWorldRules(world);
        world.setAutoSave(false);
        return world;
    }

    /**
     * Blank names are ignored, and unlike unloadPreview, a failed delete is logged instead of
     * thrown.
     */
    public void unloadTempWorld(String worldName) {
        if (worldName == null || worldName.trim().isEmpty()) return;

        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            for (Player player : new ArrayList<Player>(world.getPlayers())) {
                player.teleport(player.getServer().getWorlds().get(0).getSpawnLocation());
            }
            Bukkit.unloadWorld(world, false);
        }

        File target = new File(Bukkit.getWorldContainer(), worldName);
        if (target.exists()) {
            try {
                deleteDirectory(target.toPath());
            } catch (IOException e) {
                plugin.getLogger().warning("Falha ao remover mundo temporario '" + worldName + "': " + e.getMessage());
            }
        }
    }

    public void cleanupOldWorlds() {
        File[] files = Bukkit.getWorldContainer().listFiles();
        if (files == null) return;

        for (File file : files) {
            if (!file.isDirectory()) continue;
            // Only match-prefixed folders are handled, with the prefix compared in lower case.
            // Loaded ones are unloaded without saving before deletion, and a failed delete is
            // logged while the loop goes on.
            if (!file.getName().toLowerCase(Locale.ROOT).startsWith(MATCH_PREFIX)) continue;

            if (Bukkit.getWorld(file.getName()) != null) {
                Bukkit.unloadWorld(file.getName(), false);
            }

            try {
                deleteDirectory(file.toPath());
            } catch (IOException e) {
                plugin.getLogger().warning("Falha ao limpar mundo temporario antigo: " + file.getName());
            }
        }
    }

    public String worldNameFor(String mapName) {
        return MAP_PREFIX + sanitizeMapName(mapName);
    }

    public String getMapWorldName(String mapName) {
        return worldNameFor(mapName);
    }

    public void prepareWorld(World world) {
        applyWorldRules(world);
    }

    /**
     * Turns off monster and animal spawning and clears weather with the maximum weather duration.
     * It also fixes the time at 6000 ticks and disables the daylight cycle and mob-spawning game
     * rules, so time and spawning stay fixed.
     */
    private void applyWorldRules(World world) {
        if (world == null) return;
        world.setSpawnFlags(false, false);
        world.setStorm(false);
        world.setThundering(false);
        world.setWeatherDuration(Integer.MAX_VALUE);
        world.setThunderDuration(0);
        world.setTime(6000L);
        world.setFullTime(6000L);
        world.setGameRuleValue("doMobSpawning", "false");
        world.setGameRuleValue("doDaylightCycle", "false");
    }

    private File mapFolder(String safeName) {
        return new File(mapsFolder, safeName.toLowerCase(Locale.ROOT));
    }

    /**
     * Lower-cases the name, strips anything but a-z, 0-9, '_' and '-', then cuts it to 32 chars;
     * 'Castelo Azul!' becomes 'casteloazul' and null becomes the empty string.
     */
    private String sanitizeMapName(String name) {
        if (name == null) return "";
        String out = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "");
        if (out.length() > 32) out = out.substring(0, 32);
        return out;
    }

    /**
     * Applies the same filter with a 24-char cap and is used only in match world names.
     */
    private String sanitizeArenaName(String name) {
        String out = name == null ? "arena" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "");
        if (out.length() > 24) out = out.substring(0, 24);
        return out;
    }

    // Copies a world folder, skipping uid.dat and session.lock so the copy loads as a new world.
    private void copyDirectory(final Path source, final Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Each path is mapped to the same relative path under target, and directories are
                // created before their files are copied; existing files are overwritten.
                Path destination = target.resolve(source.relativize(dir));
                if (!Files.exists(destination)) Files.createDirectories(destination);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if ("uid.dat".equals(name) || "session.lock".equals(name)) {
                    return FileVisitResult.CONTINUE;
                }
                Path destination = target.resolve(source.relativize(file));
                Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Files are deleted as they are visited and each directory after its contents, so directories
     * are empty when removed; a missing target does nothing.
     */
    private void deleteDirectory(Path target) throws IOException {
        if (!Files.exists(target)) return;
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
