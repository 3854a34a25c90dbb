/*
 * Starts the mod once through TestGame.neoForge() and checks the ready log line, settings.json
 * under config/cbd, and the tick and frame hooks. The second test runs the shared F6 routine
 * first. It then uses Xdotool key presses and a click, waiting up to 5 s after each for
 * client.field_1755 to become class_433, then CBDConfigScreen, then class_433 again, and finally
 * null.
 */
package com.dallevel.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.Xdotool;
import com.dallevel.client.screens.CBDConfigScreen;

import java.nio.file.Files;

import net.minecraft.class_310;
import net.minecraft.class_433;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's NeoForge wiring: start, hooks, F6 and the pause menu's Mod options. */
class NeoForgeStartTest {

    static class_310 client;

    @BeforeAll
    static void start() {
        client = TestGame.neoForge();
    }

    @Test
    void startsInItsConfigDirAndItsTickAndFrameEventsRun() {
        assertTrue(TestGame.LOG.toString().contains("CBD 0.1.1 ready on NeoForge"));
        assertTrue(Files.isRegularFile(TestGame.gameDir.resolve("config/cbd/settings.json")));
        TestGame.assertTickAndFrameHooksRun();
    }

    @Test
    void f6AndModOptionsOpenTheScreenWhoseButtonStartsAndStopsTheServer() throws Exception {
        TestGame.startAndStopFromF6();

        // Each wait lets the game apply the screen change before the next real input event is
        // sent.
        Xdotool.key("Escape");
        TestGame.waitUntil(() -> client.field_1755 instanceof class_433, 5_000);
        Xdotool.click("Mod options");
        TestGame.waitUntil(() -> client.field_1755 instanceof CBDConfigScreen, 5_000);
        Xdotool.key("Escape");
        TestGame.waitUntil(() -> client.field_1755 instanceof class_433, 5_000);
        Xdotool.key("Escape");
        TestGame.waitUntil(() -> client.field_1755 == null, 5_000);
    }
}
