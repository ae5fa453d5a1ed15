/*
 * Keeps the plugin's YAML files on disk and in memory. loadAll recovers missing data from an
 * external mirror folder, older folder names, a renamed file and .bak copies, fills remaining gaps
 * from the jar, loads every file into a FileConfiguration, then adds new default keys and rewrites
 * a few settings. Callers read the loaded configurations through the getters and persist edits
 * through saveConfig or the named save methods. A successful save writes a temporary file, keeps
 * the previous version as .bak, replaces the file and copies it into the mirror folder, so the
 * next loadAll can recover from either copy. Saves are serialized on one shared lock.
 */
package br.quatalix.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns every YAML file of the plugin. All config fields stay null until loadAll runs, so
 * getters called earlier return null.
 */
public class PluginConfigManager {

    private final JavaPlugin plugin;
    /**
     * Mirror folder outside the plugin's own data folder. restoreExternalData, extractDefaultFile
     * and createEmptyFile read from it; exportExternalData and mirrorToExternal write to it.
     */
    private final File externalDataFolder;
    /**
     * Set from plugin.getConfig() rather than loaded here, so it is the same object the plugin
     * itself saves and reloads.
     */
    private FileConfiguration mainConfig;
    private FileConfiguration arenasConfig;
    private FileConfiguration shopConfig;
    private FileConfiguration upgradesConfig;
    private FileConfiguration npcsConfig;
    /**
     * Loaded without jar defaults, so getters on it return only what is stored in quickbuy.yml.
     */
    private FileConfiguration quickBuyConfig;
    private FileConfiguration progressionConfig;

    /**
     * Loaded without jar defaults, like quickBuyConfig.
     */
    private FileConfiguration playersConfig;
    private FileConfiguration hologramsConfig;
    private FileConfiguration kbConfig;
    private FileConfiguration messagesConfig;

    private FileConfiguration visualConfig;

    /**
     * Guards only the write-backup-replace-mirror sequence in saveConfig. Two saves of the same
     * file cannot interleave their temp and .bak steps, but reads of the FileConfiguration objects
     * are not guarded.
     */
    private final Object lock = new Object();

    public PluginConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The mirror is placed beside the data folder, under its parent. When the data folder has
        // no parent it falls back to a subfolder inside the data folder.
        File root = plugin.getDataFolder().getParentFile();
        this.externalDataFolder = root == null
                ? new File(plugin.getDataFolder(), "_persistencia-externa")
                : new File(new File(root, "RN-DATA"), "RNBEDWARS");
    }

    /**
     * Order matters. Data is recovered first (mirror, legacy folders, renamed files), then missing
     * files are filled from the jar, then from .bak. Only after that are files loaded, exported
     * and finally upgraded.
     */
    public void loadAll() {
        // Runs only when the data folder holds none of the marker files that hasDataFiles checks.
        // Because it runs first, a restored folder makes migrateLegacyData return early on its own
        // hasDataFiles test.
        restoreExternalData();
        migrateLegacyData();
        // Must run before extractDefaultFile("npcs.yml"). Otherwise the jar copy would create
        // npcs.yml and migrateLegacyFile would skip the legacy content.
        migrateLegacyFile("npc.yml", "npcs.yml");
        // saveDefaultConfig writes the jar config.yml only when none exists, so the backup step
        // below only acts on a config.yml that exists but is zero bytes long.
        plugin.saveDefaultConfig();
        restoreFromBackup("config.yml");
        // Reloads after the possible backup restore so that getConfig below returns the repaired
        // file instead of a copy cached earlier.
        plugin.reloadConfig();

        // These files ship in the jar. A missing file is taken from the mirror if it is there,
        // otherwise from the jar.
        this.extractDefaultFile("arenas.yml");
        this.extractDefaultFile("shop.yml");
        this.extractDefaultFile("upgrades.yml");
        this.extractDefaultFile("npcs.yml");
        this.extractDefaultFile("progressao.yml");

        this.extractDefaultFile("hologramas.yml");
        this.extractDefaultFile("kb.yml");
        this.extractDefaultFile("messages.yml");
        this.extractDefaultFile("visual.yml");

        // These two have no jar copy. A missing file comes from the mirror or is created with zero
        // bytes.
        this.createEmptyFile("quickbuy.yml");
        this.createEmptyFile("jogadores.yml");

        // Runs after extraction, so a file that was missing now has jar content and is not
        // replaced. A backup is restored only over a zero-byte file, which includes a quickbuy.yml
        // or jogadores.yml that createEmptyFile just created.
        restoreFromBackup("arenas.yml");
        restoreFromBackup("shop.yml");
        restoreFromBackup("upgrades.yml");
        restoreFromBackup("npcs.yml");
        restoreFromBackup("quickbuy.yml");
        restoreFromBackup("progressao.yml");
        restoreFromBackup("jogadores.yml");
        restoreFromBackup("hologramas.yml");
        restoreFromBackup("kb.yml");
        restoreFromBackup("messages.yml");
        restoreFromBackup("visual.yml");

        mainConfig = plugin.getConfig();
        // The jar copy is attached as defaults and answers getters for absent keys without being
        // written to arenas.yml.
        arenasConfig = loadConfigWithDefaults("arenas.yml");
        shopConfig = loadConfigWithDefaults("shop.yml");
        upgradesConfig = loadConfigWithDefaults("upgrades.yml");
        npcsConfig = loadConfigWithDefaults("npcs.yml");
        quickBuyConfig = loadConfigWithoutDefaults("quickbuy.yml");
        progressionConfig = loadConfigWithDefaults("progressao.yml");
        playersConfig = loadConfigWithoutDefaults("jogadores.yml");
        hologramsConfig = loadConfigWithDefaults("hologramas.yml");
        kbConfig = loadConfigWithDefaults("kb.yml");
        messagesConfig = loadConfigWithDefaults("messages.yml");
        visualConfig = loadConfigWithDefaults("visual.yml");

        // Only seeds an empty mirror, before any save below copies a single file into it. Later
        // changes reach it file by file through saveConfig.
        exportExternalData();

        // Only these four files get missing default keys written into them; the other files with
        // defaults rely on the attached defaults at read time.
        mergeDefaults("config.yml", mainConfig);
        mergeDefaults("shop.yml", shopConfig);
        mergeDefaults("messages.yml", messagesConfig);
        mergeDefaults("visual.yml", visualConfig);

        // The steps from here on may edit and save a configuration, and each save also mirrors
        // that single file.
        applyLobbyDefaults();
        updateWaitingRoomVisuals();

        // Runs after updateWaitingRoomVisuals. When the marker in scoreboard.modelo is absent, the
        // template replaces the waiting and starting lines that the previous step may just have
        // written.
        applyScoreboardTemplate();

        removeFireballItem();
    }

    private void applyScoreboardTemplate() {
        if (visualConfig == null) return;
        // The marker doubles as a run-once flag. Once it is stored, later loads skip the whole
        // rewrite, so later edits to these keys survive until the marker value is changed or
        // removed.
        if ("referencia-2026-05".equalsIgnoreCase(visualConfig.getString("scoreboard.modelo", ""))) return;

        // Sets the marker before the lists so that the single save at the end stores both
        // together.
        visualConfig.set("scoreboard.modelo", "referencia-2026-05");
        visualConfig.set("scoreboard.titulo", "&e✦ &6&lBED WARS &e✦");
        visualConfig.set("scoreboard.separador", "&8&m----------------");
        // Overwrites existing lists of the same path without checking their content, unlike
        // updateWaitingRoomVisuals.
        visualConfig.set("scoreboard.aguardando.linhas", Arrays.asList(
                "&7Mapa: &f{mapa}",
                "&7",
                "&fJogadores: &a{jogadores}&7/&a{max}",
                "{separador}",
                "&fInicio em: &e{inicio}",
                "&fModo: &d{modo}",
                "{separador}",
                "&fSua stats:",
                "&fVitorias: &6{vitorias}",
                "&fF.Kills: &e{final_kills}",
                "&fWinrate: &b{winrate}%",
                "{separador}",
                "&7{dominio}"
        ));
        visualConfig.set("scoreboard.iniciando.linhas", Arrays.asList(
                "&7Mapa: &f{mapa}",
                "&7",
                "&fJogadores: &a{jogadores}&7/&a{max}",
                "{separador}",
                "&fInicio em: &e{inicio}",
                "&fModo: &d{modo}",
                "{separador}",
                "&fSua stats:",
                "&fVitorias: &6{vitorias}",
                "&fF.Kills: &e{final_kills}",
                "&fWinrate: &b{winrate}%",
                "{separador}",
                "&7{dominio}"
        ));
        visualConfig.set("scoreboard.partida.linhas", Arrays.asList(
                "&7{data}",
                "&7",
                "&fCama: {cama}",
                "&fKills: &a{kills}",
                "&fMortes: &c{mortes}",
                "&fF.Kills: &b{final_kills}",
                "{separador}",
                "{times}",
                "{separador}",
                "&7{dominio}"
        ));
        visualConfig.set("scoreboard.respawn.linhas", Arrays.asList(
                "&7{data}",
                "&7",
                "&cRespawn: &f{respawn}",
                "&fCama: {cama}",
                "{separador}",
                "{times}",
                "{separador}",
                "&7{dominio}"
        ));
        visualConfig.set("scoreboard.espectador.linhas", Arrays.asList(
                "&7{data}",
                "&7",
                "&fEstado: &7Espectador",
                "&fCama: {cama}",
                "{separador}",
                "{times}",
                "{separador}",
                "&7{dominio}"
        ));
        // saveConfig also refreshes visual.yml.bak and the mirrored copy.
        saveConfig("visual.yml", visualConfig);
        plugin.getLogger().info("Scoreboard visual atualizada para o modelo de referencia 2026-05.");
    }

    private void updateWaitingRoomVisuals() {
        if (visualConfig == null) return;
        // Collects every rewrite below so that visual.yml is saved once at most, not once per
        // path.
        boolean changed = false;
        if (needsLinesUpdate("scoreboard.aguardando.linhas")) {
            visualConfig.set("scoreboard.aguardando.linhas", Arrays.asList(
                    "{separador}",
                    "&fModo: &b{modo}",
                    "&fArena: &a{arena}",
                    "&fJogadores: &b{jogadores}&7/&b{max}",
                    "&fStatus: {status}",
                    "&fInicio: {inicio}",
                    "&7",
                    "&fTime: {time}",
                    "{separador}",
                    "&f{dominio}"
            ));
            changed = true;
        }
        if (needsLinesUpdate("scoreboard.iniciando.linhas")) {
            visualConfig.set("scoreboard.iniciando.linhas", Arrays.asList(
                    "{separador}",
                    "&fModo: &b{modo}",
                    "&fArena: &a{arena}",
                    "&fJogadores: &b{jogadores}&7/&b{max}",
                    "&fStatus: {status}",
                    "&fInicio: {inicio}",
                    "&7",
                    "&fTime: {time}",
                    "{separador}",
                    "&f{dominio}"
            ));
            changed = true;
        } if (needsHeaderUpdate("tab.aguardando.header")) {
            visualConfig.set("tab.aguardando.header", Arrays.asList(
                    "&b&lBEDWARS",
                    "&fSala de Espera &7- {status}"
            ));
            // The footer is replaced together with the header, even though only the header is
            // checked.
            visualConfig.set("tab.aguardando.footer", Arrays.asList(
                    "&fMapa: &e{mapa} &8| &fModo: &b{modo}",
                    "&fJogadores: &b{jogadores}&7/&b{max} &8| &fInicio: {inicio}",
                    "&fTime: {time} &8| &fUse &e/l &fpara sair"
            ));
            changed = true;
        } if (needsHeaderUpdate("tab.iniciando.header")) {
            visualConfig.set("tab.iniciando.header", Arrays.asList(
                    "&b&lBEDWARS",
                    "&fPartida Iniciando"
            ));
            visualConfig.set("tab.iniciando.footer", Arrays.asList(
                    "&fMapa: &e{mapa} &8| &fInicio: {inicio}",
                    "&fTime: {time} &8| &fModo: &b{modo}",
                    "&fJogadores: &b{jogadores}&7/&b{max} &8| &fArena: &a{arena}"
            ));
            changed = true;
        }
        // Nothing is saved or logged when no path matched, so an unchanged file keeps its
        // timestamp and its .bak.
        if (changed) {
            saveConfig("visual.yml", visualConfig);
            plugin.getLogger().info("Scoreboard da sala de espera foi atualizada para o modelo visual corrigido.");
        }
    }

    /**
     * Returns true when the path is missing or holds an empty list. Otherwise it returns true only
     * when the list holds both of the two exact entries checked below. For example, a list holding
     * just "&7{data}" returns false and is left as it is.
     */
    private boolean needsLinesUpdate(String path) {
        if (visualConfig == null || !visualConfig.contains(path)) return true;
        List<String> lines = visualConfig.getStringList(path);
        if (lines == null || lines.isEmpty()) return true;
        // Matching whole entries means a line with even one changed colour code no longer counts
        // as a match.
        return lines.contains("&7{data}") && lines.contains("&fMapa: &e{mapa}");
    }

    /**
     * Same pattern as needsLinesUpdate, but a single exact entry is enough to trigger the rewrite.
     */
    private boolean needsHeaderUpdate(String path) {
        if (visualConfig == null || !visualConfig.contains(path)) return true;
        List<String> lines = visualConfig.getStringList(path);
        if (lines == null || lines.isEmpty()) return true;
        return lines.contains("&6&lBEDWARS");
    }

    /**
     * Acts only when lobby.global.mundo holds a non-blank world name. It then switches off four
     * lobby flags and switches on arena-lobby.itens.atalho-sair, saving config.yml only if one of
     * them actually changed.
     */
    private void applyLobbyDefaults() {
        if (mainConfig == null) return;
        String worldName = mainConfig.getString("lobby.global.mundo", "");
        // The null check covers a key stored as an explicit null, since the "" fallback only
        // applies when the key is absent.
        boolean hasLobby = worldName != null && !worldName.trim().isEmpty();
        if (!hasLobby) return;
        boolean changed = false;

        if (mainConfig.getBoolean("lobby.teleportar-ao-entrar", false)) {
            mainConfig.set("lobby.teleportar-ao-entrar", false);
            changed = true;
        }
        if (mainConfig.getBoolean("lobby.itens-automaticos.ativar", false)) {
            mainConfig.set("lobby.itens-automaticos.ativar", false);
            changed = true;
        }
        if (mainConfig.getBoolean("lobby.itens-automaticos.habilitado", false)) {
            mainConfig.set("lobby.itens-automaticos.habilitado", false);
            changed = true;
        }
        if (mainConfig.getBoolean("lobby.itens-automaticos.sair.habilitado", false)) {
            mainConfig.set("lobby.itens-automaticos.sair.habilitado", false);
            changed = true;
        }
        // Inverted test: here the wanted value is true, and an absent key reads as true, so it is
        // not written.
        if (!mainConfig.getBoolean("arena-lobby.itens.atalho-sair", true)) {
            mainConfig.set("arena-lobby.itens.atalho-sair", true);
            changed = true;
        }

        if (changed) {
            saveConfig("config.yml", mainConfig);
            plugin.getLogger().info("Lobby BedWars configurado detectado: hotbar global desativada e saida movida para o lobby de espera da arena.");
        }
    }

    /**
     * Copies data from the first sibling folder, in the order listed, that has data files.
     * Existing files in the current folder are kept, since copyDirectory never overwrites one. If
     * a copy fails, the loop moves on to the next candidate.
     */
    private void migrateLegacyData() {
        File current = plugin.getDataFolder();
        File parent = current.getParentFile();
        if (parent == null) {
            return;
        }

        // Any marker file in the current folder counts as existing data, so migration is skipped
        // even if other files are absent.
        if (hasDataFiles(current)) {
            return;
        }

        String[] candidates = new String[]{"RNBEDWARS", "RNBedWars", "RN-BEDWARS", "RNBW"};
        for (String candidateName : candidates) {
            File candidate = new File(parent, candidateName);
            // Skips a candidate that is the data folder itself, for example when the plugin folder
            // already carries one of these names.
            if (candidate.equals(current) || !candidate.exists() || !candidate.isDirectory()) {
                continue;
            }
            if (hasDataFiles(candidate)) {
                try {
                    copyDirectory(candidate, current);
                    plugin.getLogger().info("Dados migrados automaticamente de '" + candidateName + "' para '" + current.getName() + "'.");
                    return;
                } catch (IOException e) {
                    plugin.getLogger().warning("Falha ao migrar dados de '" + candidateName + "': " + e.getMessage());
                }
            }
        }
    }

    /**
     * Decides whether a folder already holds plugin data. quickbuy.yml and jogadores.yml are not
     * markers, so a folder with only those files still counts as empty and can be filled from the
     * mirror or a legacy folder.
     */
    private boolean hasDataFiles(File root) {
        if (root == null || !root.exists() || !root.isDirectory()) {
            return false;
        }
        return new File(root, "arenas.yml").exists()
                || new File(root, "arenas").isDirectory()
                || new File(root, "mapas").isDirectory()
                || new File(root, "config.yml").exists()
                || new File(root, "npcs.yml").exists()
                || new File(root, "npc.yml").exists()
                || new File(root, "shop.yml").exists()
                || new File(root, "upgrades.yml").exists();
    }

    /**
     * Recursive merge copy. Subfolders are created as needed, and a file already present in the
     * target is skipped, so the target always wins on name clashes.
     */
    private void copyDirectory(File source, File target) throws IOException {
        if (!target.exists() && !target.mkdirs()) {
            throw new IOException("Nao foi possivel criar pasta destino " + target.getAbsolutePath());
        }

        File[] children = source.listFiles();
        // listFiles returns null when the source is not a readable directory. That is treated as
        // nothing to copy instead of an error.
        if (children == null) {
            return;
        }

        for (File child : children) {
            File copied = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child, copied);
            } else if (!copied.exists()) {
                Files.copy(child.toPath(), copied.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Restores the whole mirror into the data folder only when the data folder has no data files
     * and the mirror has some. A failure is logged and loading goes on with whatever was copied.
     */
    private void restoreExternalData() {
        File current = plugin.getDataFolder();
        if (hasDataFiles(current)) {
            return;
        }
        if (!hasDataFiles(externalDataFolder)) {
            return;
        }
        try {
            copyDirectory(externalDataFolder, current);
            plugin.getLogger().info("Persistencia externa restaurada automaticamente de " + externalDataFolder.getAbsolutePath() + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao restaurar persistencia externa: " + e.getMessage());
        }
    }

    /**
     * Seeds the mirror only the first time, while it has no data files. Once seeded, individual
     * files reach it only through mirrorToExternal.
     */
    private void exportExternalData() {
        File current = plugin.getDataFolder();
        if (!hasDataFiles(current)) {
            return;
        }
        if (hasDataFiles(externalDataFolder)) {
            return;
        }
        try {
            copyDirectory(current, externalDataFolder);
            plugin.getLogger().info("Persistencia externa inicializada em " + externalDataFolder.getAbsolutePath() + ".");
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao inicializar persistencia externa: " + e.getMessage());
        }
    }

    /**
     * Copies the file under its old name to the new name and writes an extra old-name .bak copy.
     * The legacy file itself stays in place. Nothing happens once the new name exists, so this
     * runs at most until the first successful copy.
     */
    private void migrateLegacyFile(String legacy, String current) {
        File legacyFile = new File(plugin.getDataFolder(), legacy);
        File currentFile = new File(plugin.getDataFolder(), current);
        if (!legacyFile.exists() || currentFile.exists()) {
            return;
        }
        try {
            if (currentFile.getParentFile() != null && !currentFile.getParentFile().exists()) {
                currentFile.getParentFile().mkdirs();
            }
            Files.copy(legacyFile.toPath(), currentFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The .bak carries the legacy name, for example npc.yml.bak, so restoreFromBackup on
            // the new name does not use it.
            Files.copy(legacyFile.toPath(), new File(plugin.getDataFolder(), legacy + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().info("Arquivo legado migrado: " + legacy + " -> " + current);
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao migrar arquivo legado " + legacy + ": " + e.getMessage());
        }
    }

    /**
     * Replaces the file with name.bak only when the backup exists and the file is missing or zero
     * bytes. A file with any content, even broken YAML, is left alone.
     */
    private void restoreFromBackup(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        File backup = new File(plugin.getDataFolder(), fileName + ".bak");

        if (!backup.exists()) {
            return;
        }

        if (file.exists() && file.length() > 0) {
            return;
        }

        try {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            Files.copy(backup.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().warning("Arquivo " + fileName + " estava vazio/ausente e foi restaurado de backup.");
        } catch (IOException e) {
            plugin.getLogger().warning("Falha ao restaurar backup de " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Order of sources for a missing file: the mirror copy, then the jar resource. If the mirror
     * copy fails, the warning is logged and the jar copy is used instead.
     */
    private void extractDefaultFile(String name) {
        File file = new File(this.plugin.getDataFolder(), name);
        if (!file.exists()) {
            File external = new File(this.externalDataFolder, name);
            if (external.exists()) {
                try {
                    if (file.getParentFile() != null && !file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    Files.copy(external.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return;
                } catch (IOException e) {
                    this.plugin.getLogger().warning("Falha ao restaurar " + name + " da persistencia externa: " + e.getMessage());
                }
            }
            // The false flag keeps saveResource from overwriting a file. It is reached only when
            // the file is missing.
            this.plugin.saveResource(name, false);
        }
    }

    /**
     * Same as extractDefaultFile, but a file with no mirror copy becomes a zero-byte file instead
     * of a jar resource. An empty file then loads as an empty configuration.
     */
    private void createEmptyFile(String name) {
        File file = new File(this.plugin.getDataFolder(), name);
        if (file.exists()) return;
        try {
            File external = new File(this.externalDataFolder, name);
            if (external.exists()) {
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                Files.copy(external.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            // A zero-byte file created here is one that restoreFromBackup treats as empty and may
            // fill from .bak.
            file.createNewFile();
        } catch (IOException e) {
            this.plugin.getLogger().warning("Falha ao criar " + name + ": " + e.getMessage());
        }
    }

    private FileConfiguration loadConfigWithoutDefaults(String name) {
        return YamlConfiguration.loadConfiguration(new File(this.plugin.getDataFolder(), name));
    }

    /**
     * The jar copy is attached only as defaults. Reads fall back to it for absent keys, but saving
     * does not write those keys into the file.
     */
    private FileConfiguration loadConfigWithDefaults(String name) {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(this.plugin.getDataFolder(), name));
        InputStream input = this.plugin.getResource(name);
        if (input == null) {
            return config;
        }
        // Read as UTF-8 so non-ASCII text in the jar copy is decoded the same on every platform.
        config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8)));
        return config;
    }

    /**
     * Writes jar keys that are missing from the target into the file and saves it only when at
     * least one key was added. Existing values, including ones that differ from the jar, are kept.
     */
    private void mergeDefaults(String name, FileConfiguration target) {
        if (name == null || target == null) {
            return;
        }
        InputStream input = this.plugin.getResource(name);
        if (input == null) {
            return;
        }

        FileConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(input, StandardCharsets.UTF_8));
        if (addMissingKeys(defaults, target)) {
            saveConfig(name, target);
            this.plugin.getLogger().info("Arquivo " + name + " recebeu novas chaves padrao sem sobrescrever ajustes existentes.");
        }
    }

    /**
     * Walks the defaults tree and copies only keys absent from the target, returning whether
     * anything was added. For example, defaults {a: 1, b: {c: 2}} and target {a: 5} leave a at 5,
     * create section b, set b.c to 2 and return true.
     */
    private boolean addMissingKeys(ConfigurationSection defaults, ConfigurationSection target) {
        if (defaults == null || target == null) {
            return false;
        }

        boolean changed = false;
        // getKeys(false) lists only this level. Nested levels are reached by the recursive call
        // for each section.
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                if (targetSection == null) {
                    targetSection = target.createSection(key);
                    changed = true;
                }
                // The recursive call comes first, so a change already recorded at this level
                // cannot skip the nested merge.
                changed = addMissingKeys(defaults.getConfigurationSection(key), targetSection) || changed;
            } else if (target.get(key, null) == null) {
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Deletes the itens.fireball entry from shop.yml only when its especial value is FIREBALL,
     * ignoring case. An entry with any other value is kept.
     */
    private void removeFireballItem() {
        if (this.shopConfig == null || !this.shopConfig.contains("itens.fireball")) {
            return;
        }
        String especial = this.shopConfig.getString("itens.fireball.especial", "");
        if (!"FIREBALL".equalsIgnoreCase(especial)) {
            return;
        }

        // Setting a path to null removes the key together with its whole subsection.
        this.shopConfig.set("itens.fireball", null);
        saveConfig("shop.yml", this.shopConfig);
        this.plugin.getLogger().info("Item fireball normal removido do shop.yml; o BedWars usa Fireball Jump como item oficial.");
    }

    public void saveArenas() {
        saveConfig("arenas.yml", this.arenasConfig);
    }

    /**
     * Silently ignores a null configuration or a blank name. That is why saves on configurations
     * still null before loadAll do nothing.
     */
    public void saveConfig(String name, FileConfiguration config) {
        if (config == null || name == null || name.trim().isEmpty()) {
            return;
        }

        File file = new File(this.plugin.getDataFolder(), name);
        File temp = new File(this.plugin.getDataFolder(), name + ".tmp");

        try {
            synchronized (lock) {
                if (file.getParentFile() != null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                // The new content goes to name.tmp first. If serializing fails, the real file and
                // its .bak are left exactly as they were.
                config.save(temp);

                // The previous version is copied to name.bak before being replaced, which is the
                // copy restoreFromBackup uses. A failed backup is logged but does not stop the
                // save.
                if (file.exists()) {
                    File backup = new File(this.plugin.getDataFolder(), name + ".bak");
                    try {
                        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        this.plugin.getLogger().warning("Falha ao gerar backup de " + name + ": " + e.getMessage());
                    }
                }

                try {
                    // Tries an atomic replace first. If the file system refuses, a plain replace
                    // is used, which can briefly leave the target partly written.
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                // Mirroring happens inside the lock right after the replace, so the mirror copy
                // matches the file just written.
                mirrorToExternal(name, file);
            }
        } catch (IOException e) {
            this.plugin.getLogger().warning("Falha ao salvar " + name + ": " + e.getMessage());
        } finally {
            // Normally the move has already consumed the temp file. This only cleans up after a
            // failed save; if deletion fails, removal is deferred to JVM exit.
            if (temp.exists() && !temp.delete()) {
                temp.deleteOnExit();
            }
        }
    }

    /**
     * Copies one saved file into the same relative path under the mirror folder. A failure is only
     * logged, so the save itself still counts as done.
     */
    private void mirrorToExternal(String name, File source) {
        if (source == null || name == null || name.trim().isEmpty() || !source.exists()) {
            return;
        }
        try {
            File target = new File(this.externalDataFolder, name);
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            this.plugin.getLogger().warning("Falha ao espelhar persistencia externa de " + name + ": " + e.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        return this.mainConfig;
    }

    /**
     * Alias of getConfig, returning the same object.
     */
    public FileConfiguration getConfiguration() {
        return getConfig();
    }

    public FileConfiguration getArenas() {
        return this.arenasConfig;
    }

    public FileConfiguration getShop() {
        return this.shopConfig;
    }

    public FileConfiguration getUpgrades() {
        return this.upgradesConfig;
    }

    public FileConfiguration getNpcs() {
        return this.npcsConfig;
    }

    public FileConfiguration getQuickBuy() {
        return this.quickBuyConfig;
    }

    public FileConfiguration getProgression() {
        return this.progressionConfig;
    }

    public FileConfiguration getPlayers() {
        return this.playersConfig;
    }

    public FileConfiguration getHolograms() {
        return this.hologramsConfig;
    }

    public FileConfiguration getKb() {
        return this.kbConfig;
    }

    public FileConfiguration getMessages() {
        return this.messagesConfig;
    }

    public FileConfiguration getVisual() {
        return this.visualConfig;
    }

    public void saveNpcs() {
        saveConfig("npcs.yml", this.npcsConfig);
    }

    public void saveQuickBuy() {
        saveConfig("quickbuy.yml", this.quickBuyConfig);
    }

    public void savePlayers() {
        saveConfig("jogadores.yml", this.playersConfig);
    }

    public void saveHolograms() {
        saveConfig("hologramas.yml", this.hologramsConfig);
    }

    public void saveKb() {
        saveConfig("kb.yml", this.kbConfig);
    }

    public void saveMessages() {
        saveConfig("messages.yml", this.messagesConfig);
    }

    public void saveVisual() {
        saveConfig("visual.yml", this.visualConfig);
    }

    /**
     * Saves every loaded configuration through saveConfig, so each file gets a fresh .bak and
     * mirror copy. A configuration that is still null is skipped.
     */
    public void saveAll() {
        if (this.mainConfig != null) saveConfig("config.yml", this.mainConfig);
        if (this.arenasConfig != null) saveArenas();
        if (this.shopConfig != null) saveConfig("shop.yml", this.shopConfig);
        if (this.upgradesConfig != null) saveConfig("upgrades.yml", this.upgradesConfig);
        if (this.npcsConfig != null) saveNpcs();
        if (this.quickBuyConfig != null) saveQuickBuy();
        if (this.progressionConfig != null) saveConfig("progressao.yml", this.progressionConfig);
        if (this.playersConfig != null) savePlayers();
        if (this.hologramsConfig != null) saveHolograms();
        if (this.kbConfig != null) saveKb();
        if (this.messagesConfig != null) saveMessages();
        if (this.visualConfig != null) saveVisual();
    }
}
