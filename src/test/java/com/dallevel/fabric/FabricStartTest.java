package com.dallevel.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.Xdotool;
import com.dallevel.client.screens.CBDConfigScreen;
import com.dallevel.config.ConfigManager;
import com.dallevel.input.InputBridge;
import com.dallevel.net.CBDServer;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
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
        assertTrue(Arrays.stream(client.field_1690.field_1839)
                .anyMatch(key -> key.method_1431().equals("key.cbd.open") && key.code == 295));
        assertTrue(TestGame.LOG.toString().contains("CBD 0.1.1 ready on Fabric"));

        // The tick hook: a held jump from the phone presses the jump key on the next tick.
        InputBridge.setAction("builtin:jump", true);
        TestGame.waitUntil(() -> client.field_1724.y > 0, 5_000);
        InputBridge.setAction("builtin:jump", false);
        // The frame hook: look from the phone turns the player.
        float yaw = client.field_1724.yaw;
        InputBridge.addLook(200, 0);
        TestGame.waitUntil(() -> client.field_1724.yaw != yaw, 5_000);
    }

    @Test
    void f6OpensTheScreenWhoseButtonStartsAndStopsTheServer() throws Exception {
        int port = TestGame.freePort();
        TestGame.onGame(() -> {
            ConfigManager.settings().port = port;
            ConfigManager.settings().bindAddress = "127.0.0.1";
            ConfigManager.saveSettings();
        });
        Xdotool.key("F6");
        TestGame.waitUntil(() -> client.field_1755 instanceof CBDConfigScreen, 5_000);
        Xdotool.click("Start server");
        TestGame.waitUntil(CBDServer::isRunning, 5_000);
        HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(200, page.statusCode());

        Xdotool.click("Stop server");
        TestGame.waitUntil(() -> !CBDServer.isRunning(), 5_000);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        Xdotool.key("Escape");
        TestGame.waitUntil(() -> client.field_1755 == null, 5_000);
    }
}
