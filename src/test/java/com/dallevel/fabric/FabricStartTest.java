/*
 * Boots the mod once through TestGame.fabric() and checks what startup leaves behind. That covers
 * the three layout files, settings.json with a four-digit PIN in config/cbd, the key.cbd.open
 * binding with code 295, the ready log line and running tick and frame hooks. The second test
 * hands the settings screen check to TestGame.startAndStopFromF6().
 */
package com.dallevel.fabric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.config.ConfigManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod starting under the Fabric stand-in, and its settings screen opened with F6. */
class FabricStartTest {

    static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.fabric();
    }

    @Test
    void startsWithConfigPinKeyBindingAndHooks() throws IOException {
        Path cbd = TestGame.gameDir.resolve("config/cbd");
        for (String layout : List.of("Default", "Arrows", "Minimal")) {
            assertTrue(Files.isRegularFile(cbd.resolve("layouts/" + layout + ".json")), layout);
        }
        String pin = ConfigManager.settings().pin;
        assertTrue(pin.matches("\\d{4}"), pin);
        assertTrue(Files.readString(cbd.resolve("settings.json")).contains("\"pin\": \"" + pin + "\""));
        // The binding is looked up by method_1431() in the options' key array and must also carry
        // code 295.
        assertTrue(Arrays.stream(client.field_1690.field_1839)
                .anyMatch(key -> key.method_1431().equals("key.cbd.open") && key.code == 295));
        assertTrue(TestGame.LOG.toString().contains("CBD 0.1.1 ready on Fabric"));

        TestGame.assertTickAndFrameHooksRun();
    }

    @Test
    void f6OpensTheScreenWhoseButtonStartsAndStopsTheServer() throws Exception {
        TestGame.startAndStopFromF6();
    }
}
