/*
 * Reads the ten YAML files that the plugin keeps in its data folder as UTF-8 text after one
 * restart. It restarts again and expects the same ten texts in the same order, so a read-and-write
 * cycle changes none of them.
 */
package br.quatalix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import br.quatalix.StandInHarness;
import org.junit.jupiter.api.Test;

class ResourcesTest extends StandInHarness {

    private static final String[] FILES = {"config.yml", "arenas.yml", "shop.yml", "upgrades.yml", "npcs.yml",
            "progressao.yml", "hologramas.yml", "kb.yml", "messages.yml", "visual.yml"};

    private List<String> texts() throws Exception {
        List<String> texts = new ArrayList<String>();
        for (String name : FILES) {
            // Files.readAllBytes throws if a file is absent, so every name in FILES must have been
            // written by the first restart.
            texts.add(new String(Files.readAllBytes(new File(plugin.getDataFolder(), name).toPath()), StandardCharsets.UTF_8));
        }
        return texts;
    }

    @Test
    void anEmptyFolderGetsTheShippedFilesAndARestartWritesThemBackUnchanged() throws Exception {
        // The first stop writes what was read; a second start reads it back and writes it unchanged.
        restart();
        List<String> first = texts();
        restart();
        assertEquals(first, texts());
    }
}
