package com.dallevel.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.Xdotool;
import com.dallevel.client.screens.CBDConfigScreen;
import com.dallevel.config.ConfigManager;
import com.dallevel.input.InputBridge;
import com.dallevel.net.CBDServer;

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
        InputBridge.setAction("builtin:jump", true);
        TestGame.waitUntil(() -> client.field_1724.y > 0, 5_000);
        InputBridge.setAction("builtin:jump", false);
        float yaw = client.field_1724.yaw;
        InputBridge.addLook(200, 0);
        TestGame.waitUntil(() -> client.field_1724.yaw != yaw, 5_000);
    }

    @Test
    void f6AndModOptionsOpenTheScreenWhoseButtonStartsAndStopsTheServer() {
        TestGame.onGame(() -> {
            ConfigManager.settings().port = TestGame.freePort();
            ConfigManager.settings().bindAddress = "127.0.0.1";
            ConfigManager.saveSettings();
        });
        Xdotool.key("F6");
        TestGame.waitUntil(() -> client.field_1755 instanceof CBDConfigScreen, 5_000);
        Xdotool.click("Start server");
        TestGame.waitUntil(CBDServer::isRunning, 5_000);
        Xdotool.click("Stop server");
        TestGame.waitUntil(() -> !CBDServer.isRunning(), 5_000);
        Xdotool.key("Escape");
        TestGame.waitUntil(() -> client.field_1755 == null, 5_000);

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
