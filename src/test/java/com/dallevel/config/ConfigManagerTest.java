/*
 * Runs ConfigManager against real files. Each test gets a fresh temporary directory with
 * cbd/layouts in it, and TestGame's platform is pointed at that directory. The test then writes
 * settings.json or layout files there and calls ConfigManager.load() to read them back.
 * ConfigManager is read through static calls, so load() runs after each on-disk change before
 * settings(), layoutNames() or layout() can show it.
 */
package com.dallevel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ConfigManager's rules for settings.json and the layout files, in a temporary config dir. */
class ConfigManagerTest {

    Path cbd;

    @BeforeEach
    void useTemporaryConfigDir() throws IOException {
        Path dir = Files.createTempDirectory("cbd-config");
        // createDirectories returns the cbd/layouts path, so getParent() gives cbd; layouts exists
        // up front so tests can write layout files into it.
        cbd = Files.createDirectories(dir.resolve("cbd/layouts")).getParent();
        // The platform gets the temp dir itself, and ConfigManager reads and writes cbd/ beneath
        // it, which is where these helpers put their files.
        TestGame.usePlatform(dir);
    }

    /**
     * Replaces the whole file and reloads, so fields missing from the JSON take whatever load()
     * fills in.
     */
    void loadSettings(String json) throws IOException {
        Files.writeString(cbd.resolve("settings.json"), json);
        ConfigManager.load();
    }

    @Test
    void migrationTurnsAutoStartOffOnlyInOldFiles() throws IOException {
        // Version 0 with autoStart true migrates to version 1 with autoStart false, and the
        // migrated value is written back to the file.
        loadSettings("{\"configVersion\": 0, \"autoStart\": true}");
        assertFalse(ConfigManager.settings().autoStart);
        assertEquals(1, ConfigManager.settings().configVersion);
        assertTrue(Files.readString(cbd.resolve("settings.json")).contains("\"autoStart\": false"));
        // A file already at version 1 keeps autoStart true, so the migration depends on
        // configVersion alone.
        loadSettings("{\"configVersion\": 1, \"autoStart\": true}");
        assertTrue(ConfigManager.settings().autoStart);
    }

    @Test
    void sanitiseClampsAHandEditedFile() throws IOException {
        // Traced: quality 500 becomes 95, port 5 becomes 1024, a blank chatAnchor becomes
        // BOTTOM_LEFT, and an empty pin is replaced by four digits.
        loadSettings("{\"configVersion\": 1, \"quality\": 500, \"port\": 5, \"chatAnchor\": \" \", \"pin\": \"\"}");
        CBDSettings settings = ConfigManager.settings();
        assertEquals(95, settings.quality);
        assertEquals(1024, settings.port);
        assertEquals("BOTTOM_LEFT", settings.chatAnchor);
        assertTrue(settings.pin.matches("\\d{4}"), settings.pin);
    }

    @Test
    void unreadableLayoutsAreSkipped() throws IOException {
        // The JSON is cut off inside the elements array; load() must get past it without failing.
        Files.writeString(cbd.resolve("layouts/broken.json"), "{\"name\": \"Broken\", \"elements\": [");
        Files.writeString(cbd.resolve("layouts/mine.json"), "{\"name\": \"Mine\", \"elements\": []}");
        ConfigManager.load();
        // Only Mine is listed and becomes active, so the three built-in layouts are not added when
        // at least one file loads.
        assertEquals(List.of("Mine"), ConfigManager.layoutNames());
        assertEquals("Mine", ConfigManager.activeLayout().name);
    }

    @Test
    void layoutsAreRenamedDuplicatedDeletedButNotTheLastAndResetOnDisk() {
        ConfigManager.load();
        // An empty layouts folder is filled with the three built-in layouts, in this order.
        assertEquals(List.of("Default", "Arrows", "Minimal"), ConfigManager.layoutNames());
        ConfigManager.renameLayout("Default", "Mine");
        // Renaming onto an existing name (Arrows) is refused: Mine keeps its name, and
        // activeLayout followed the first rename.
        ConfigManager.renameLayout("Mine", "Arrows");
        assertEquals("Mine", ConfigManager.settings().activeLayout);
        ConfigManager.duplicateLayout("Minimal", "Copy");
        ControlLayout copy = ConfigManager.layout("Copy");
        assertEquals(ConfigManager.layout("Minimal").elements.size(), copy.elements.size());
        // The copy holds its own element objects, so editing one layout leaves the other alone.
        assertNotSame(ConfigManager.layout("Minimal").elements.get(0), copy.elements.get(0));
        // Deleting all four in turn keeps the last remaining layout (Copy), which becomes active.
        for (String name : List.of("Mine", "Arrows", "Minimal", "Copy")) {
            ConfigManager.deleteLayout(name);
        }
        assertEquals(List.of("Copy"), ConfigManager.layoutNames());
        assertEquals("Copy", ConfigManager.settings().activeLayout);
        ConfigManager.resetActiveLayoutToDefault();

        // The reload shows the deletions, the active name and the reset elements were all written
        // to disk.
        ConfigManager.load();
        assertEquals(List.of("Copy"), ConfigManager.layoutNames());
        assertEquals("Copy", ConfigManager.settings().activeLayout);
        assertEquals(DefaultLayouts.bedrock().elements.size(), ConfigManager.layout("Copy").elements.size());
    }

    @Test
    void namesThatDifferOnlyOutsideTheSafeCharactersKeepTheirOwnFiles() {
        ConfigManager.load();
        // Both names hold a character that cannot stand in a file name as it is; deleting a/b must
        // remove only its own file.
        ConfigManager.duplicateLayout("Minimal", "a/b");
        ConfigManager.duplicateLayout("Arrows", "a?b");
        ConfigManager.deleteLayout("a/b");
        ConfigManager.load();
        // startsWith is case-sensitive, so the filter leaves out Default, Arrows and Minimal.
        assertEquals(List.of("a?b"), ConfigManager.layoutNames().stream().filter(n -> n.startsWith("a")).toList());
    }

    @Test
    void applySettingsKeepsThePin() {
        ConfigManager.load();
        // The PIN changes in memory only; after applySettings and a reload it is 1111 on disk with
        // quality 40, so incoming's pin was ignored and the rest saved.
        ConfigManager.settings().pin = "1111";
        CBDSettings incoming = new CBDSettings();
        incoming.pin = "9999";
        incoming.quality = 40;
        ConfigManager.applySettings(incoming);
        ConfigManager.load();
        assertEquals("1111", ConfigManager.settings().pin);
        assertEquals(40, ConfigManager.settings().quality);
    }
}
