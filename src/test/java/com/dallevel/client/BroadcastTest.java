/*
 * Checks what the client tells connected phones and what it does when they leave, against one game
 * and one server started in start() with PIN 1234. Each test connects its own Phone through
 * phone(), which returns only after the welcome message has arrived. The periodic status, screen,
 * display and config messages are read in the order they arrive. All tests share the game and the
 * server. The key and badge tests first wait until SessionManager counts no authenticated phones,
 * so that a phone still closing from an earlier test cannot keep keys held or change the badge.
 */
package com.dallevel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.config.ConfigManager;
import com.dallevel.input.InputBridge;
import com.dallevel.net.CBDServer;
import com.dallevel.net.SessionManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.Socket;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_433;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What CBDClient's tick tells the phones, what losing the last phone releases, and the HUD badge. */
class BroadcastTest {

    /**
     * Shared by every test, because TestGame launches the game only when no client exists yet.
     */
    static class_310 mc;

    @BeforeAll
    static void start() {
        mc = TestGame.fabric();
        // Saves a loopback bind address, a free port and PIN 1234, and fails the class setup if
        // the server does not start; phone() depends on that PIN.
        TestGame.startServer();
    }

    static Phone phone() {
        // Reads the port on every call rather than keeping it, because the port-change test moves
        // the server and later connections must follow it.
        Phone phone = Phone.connect(CBDServer.port(), "1234");
        phone.expect("welcome");
        return phone;
    }

    @Test
    void statusAboutTwiceASecondAndScreenAndDisplayOnChange() {
        Phone phone = phone();
        // Drops whatever arrived with the welcome, so the first status expected below is a live
        // broadcast and the timing starts from it.
        phone.messages.clear();
        JsonObject status = phone.expect("status");
        long first = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            status = phone.expect("status");
        }
        long took = System.currentTimeMillis() - first;
        // At about two a second, four more statuses are 4 × 500 = 2000 ms apart. The 1800-4000 ms
        // window allows for scheduling jitter but fails if they come much faster or stall.
        assertTrue(took > 1800 && took < 4000, "four more status messages took " + took + " ms");
        assertTrue(status.get("inWorld").getAsBoolean());
        assertTrue(status.get("clients").getAsInt() >= 1);

        // Setting a class_433 must yield a screen message that is open and titled "Game Menu";
        // setting null afterwards must yield one that is closed.
        TestGame.onGame(() -> mc.method_1507(new class_433(true)));
        JsonObject screen = phone.expect("screen").getAsJsonObject("screen");
        assertTrue(screen.get("open").getAsBoolean());
        assertEquals("Game Menu", screen.get("title").getAsString());
        TestGame.onGame(() -> mc.method_1507(null));
        assertFalse(phone.expect("screen").getAsJsonObject("screen").get("open").getAsBoolean());

        TestGame.onGame(() -> mc.method_22683().method_36813(1000, 600));
        JsonObject display = phone.expect("display").getAsJsonObject("display");
        assertEquals(1000, display.get("width").getAsInt());
        assertEquals(600, display.get("height").getAsInt());
        // Restores the 854x480 size for later tests; the second display message is checked by its
        // height alone.
        TestGame.onGame(() -> mc.method_22683().method_36813(854, 480));
        assertEquals(480, phone.expect("display").getAsJsonObject("display").get("height").getAsInt());
        phone.close();
    }

    @Test
    void aSettingsChangeIsBroadcastAndAPortChangeRestartsTheServer() {
        Phone phone = phone();
        TestGame.onGame(() -> {
            ConfigManager.settings().maxFps = 30;
            ConfigManager.saveSettings();
        });
        assertEquals(30, phone.expect("config").getAsJsonObject("settings").get("maxFps").getAsInt());

        // The port changes inside the saveSettings call on the game thread, so the new port is
        // reported as soon as onGame returns; the old phone's socket and the old listener close
        // later, hence the waits.
        int oldPort = CBDServer.port();
        int newPort = TestGame.freePort();
        TestGame.onGame(() -> {
            ConfigManager.settings().port = newPort;
            ConfigManager.saveSettings();
        });
        assertEquals(newPort, CBDServer.port());
        TestGame.waitUntil(() -> phone.closed, 10_000);
        TestGame.waitUntil(() -> !accepts(oldPort), 10_000);
        assertTrue(accepts(newPort));
        phone().close();
    }

    /**
     * Treats any IOException, such as a refused connection, as the port not listening.
     */
    static boolean accepts(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void losingTheLastPhoneReleasesEveryHeldKey() {
        TestGame.waitUntil(() -> SessionManager.authenticatedCount() == 0, 10_000);
        Phone phone = phone();
        class_304 sneak = mc.field_1690.field_1832;
        class_304 sprint = mc.field_1690.field_1867;
        phone.sendBinary(Phone.action(true, "builtin:sneak"));
        phone.sendBinary(Phone.action(true, "builtin:sprint"));
        // Key states are read on the game thread and polled until both keys are held.
        TestGame.waitUntil(() -> TestGame.onGame(() -> sneak.isPressed() && sprint.isPressed()), 10_000);
        phone.close();
        TestGame.waitUntil(() -> TestGame.onGame(() -> !sneak.isPressed() && !sprint.isPressed()), 10_000);
        // Three more ticks show that nothing presses the keys again once the phone is gone.
        TestGame.ticks(3);
        assertFalse(TestGame.onGame(() -> sneak.isPressed() || sprint.isPressed()), "no longer re-asserted");
    }

    @Test
    void thePhoneLeavingWhileTheGameStallsWithAFullInputQueueStillReleasesHeldKeys() {
        TestGame.waitUntil(() -> SessionManager.authenticatedCount() == 0, 10_000);
        Phone phone = phone();
        class_304 sneak = mc.field_1690.field_1832;
        phone.sendBinary(Phone.action(true, "builtin:sneak"));
        TestGame.waitUntil(() -> TestGame.onGame(sneak::isPressed), 10_000);
        // The whole block runs inside one game-thread call, so no tick drains the 600 queued
        // hotbar events before the phone leaves. isRemoteInControl must turn false while the game
        // thread is blocked here, and the 100 ms sleep gives the disconnect handling time to
        // finish before ticks resume.
        TestGame.onGame(() -> {
            // The game thread is held here while events fill the queue and the phone leaves.
            for (int i = 0; i < 600; i++) {
                InputBridge.selectHotbarSlot(0);
            }
            phone.close();
            TestGame.waitUntil(() -> !InputBridge.isRemoteInControl(), 10_000);
            Thread.sleep(100);
            return null;
        });
        TestGame.ticks(3);
        assertFalse(TestGame.onGame(sneak::isPressed), "still re-asserted");
    }

    @Test
    void hudBadgeShowsTheAddressThenTheDevices() {
        TestGame.waitUntil(() -> SessionManager.authenticatedCount() == 0, 10_000);
        TestGame.waitUntil(() -> class_332.lastFrameStrings().stream()
                .anyMatch(s -> s.startsWith("CBD ready - http://") && s.endsWith(":" + CBDServer.port() + "/")), 10_000);
        Phone phone = phone();
        TestGame.waitUntil(() -> class_332.lastFrameStrings().stream()
                .anyMatch(s -> s.matches("CBD 1 device - \\d+ fps - \\d+ ms")), 10_000);
        phone.close();
    }
}
