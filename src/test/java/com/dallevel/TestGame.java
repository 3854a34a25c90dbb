package com.dallevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dallevel.client.CBDClient;
import com.dallevel.client.screens.CBDConfigScreen;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.input.InputBridge;
import com.dallevel.net.CBDServer;

import com.dallevel.platform.CBDPlatform;
import com.dallevel.platform.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import standin.fabric.FabricMain;
import standin.neoforge.NeoForgeMain;

/**
 * Starts the mod in the stand-in host once per test JVM (surefire forks one per test class) and
 * runs code on its game thread.
 */
public final class TestGame {

    private static class_310 client;
    public static Path gameDir;
    /** Everything logged to standard error since the game was launched. */
    public static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    private TestGame() {
    }

    /** Launches the game under the Fabric stand-in, once. */
    public static synchronized class_310 fabric() {
        return start(true);
    }

    /** Launches the game under the NeoForge stand-in, once. */
    public static synchronized class_310 neoForge() {
        return start(false);
    }

    /**
     * Only the first call launches a game; later calls return that same client whatever loader
     * they ask for, so one test JVM runs under one loader only.
     */
    private static class_310 start(boolean fabric) {
        if (client == null) {
            try {
                gameDir = Files.createTempDirectory("cbd-game");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set before the launch so the game directory is already in place when the launch
            // runs.
            System.setProperty("standin.gameDir", gameDir.toString());
            // The original stream is kept so output still reaches the console while every byte is
            // also copied into LOG.
            PrintStream err = System.err;
            System.setErr(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    LOG.write(b);
                    err.write(b);
                }
            }, true));
            client = fabric ? FabricMain.launch() : NeoForgeMain.launch();
            // Returns only once more than two ticks have run, and fails the test if that takes
            // over 20 seconds.
            waitUntil(() -> client.ticks > 2, 20_000);
        }
        return client;
    }

    /** Binds the platform to a config directory with no loader, as ServerHarness does. */
    public static void usePlatform(Path configDir) {
        // Replaces whatever platform is bound; isModLoaded always answers false and isDevelopment
        // always answers true.
        Platform.set(new CBDPlatform() {
            @Override
            public String loaderName() {
                return "Test";
            }

            @Override
            public String modVersion() {
                return "0.1.1";
            }

            @Override
            public Path configDir() {
                return configDir;
            }

            @Override
            public boolean isModLoaded(String modId) {
                return false;
            }

            @Override
            public boolean isDevelopment() {
                return true;
            }
        });
    }

    /**
     * The loader's tick hook presses a jump held from the phone, and its frame hook turns the player
     * by a phone's look.
     */
    public static void assertTickAndFrameHooksRun() {
        InputBridge.setAction("builtin:jump", true);
        // Holds jump until the position leaves zero, then releases it so later tests do not start
        // with jump held.
        waitUntil(() -> client.field_1724.y > 0, 5_000);
        InputBridge.setAction("builtin:jump", false);
        // The yaw is read first so the wait below only passes once the look has changed it.
        float yaw = client.field_1724.yaw;
        InputBridge.addLook(200, 0);
        waitUntil(() -> client.field_1724.yaw != yaw, 5_000);
    }

    /**
     * F6 opens the settings screen, whose Start server button starts the server (the page answers)
     * and Stop server stops it (the port closes); Escape closes the screen.
     */
    public static void startAndStopFromF6() throws Exception {
        int port = freePort();
        onGame(() -> {
            ConfigManager.settings().port = port;
            ConfigManager.settings().bindAddress = "127.0.0.1";
            ConfigManager.saveSettings();
        });
        Xdotool.key("F6");
        waitUntil(() -> client.field_1755 instanceof CBDConfigScreen, 5_000);
        Xdotool.click("Start server");
        waitUntil(CBDServer::isRunning, 5_000);
        // Sent only after isRunning is true, so a failed request means the page did not answer
        // rather than a slow start.
        HttpResponse<Void> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(200, page.statusCode());

        Xdotool.click("Stop server");
        waitUntil(() -> !CBDServer.isRunning(), 5_000);
        // Once the server is stopped, nothing listens on the port, so the connect is refused with
        // an IOException.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        Xdotool.key("Escape");
        waitUntil(() -> client.field_1755 == null, 5_000);
    }

    /** Runs on the game thread and waits for the answer. */
    public static <T> T onGame(Callable<T> task) {
        return client.call(task);
    }

    public static void onGame(Runnable task) {
        // Wraps the Runnable as a Callable that returns null, so both overloads wait for the game
        // thread alike.
        client.call(() -> {
            task.run();
            return null;
        });
    }

    /** Waits for some client ticks to pass. */
    public static void ticks(int count) {
        // The target is taken from the current count, so this waits for count more ticks, within
        // 10 seconds whatever count is.
        int target = client.ticks + count;
        waitUntil(() -> client.ticks >= target, 10_000);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        // Polls every 10 ms; a condition already true returns at once, and an interrupt fails the
        // test like a timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for a condition");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A free loopback port. */
    public static int freePort() {
        // Port 0 lets the system choose; the socket is closed on return, so the port is free but
        // not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A free port of 10000-10239, whose first four digits, typed, make a port under 1024 that is not saved. */
    public static int freeTypedPort() {
        // There is no upper bound. From 10240 on, the first four digits are 1024 or more, so the
        // port-field test relies on a free port below that.
        for (int port = 10000; ; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException taken) {
                // Try the next.
            }
        }
    }

    /** Starts the server as the settings screen's Start button does, on a free loopback port. */
    public static int startServer() {
        // The PIN 1234 set here is the one every Phone.connect in these tests sends.
        return onGame(() -> {
            CBDSettings settings = ConfigManager.settings();
            settings.port = freePort();
            settings.bindAddress = "127.0.0.1";
            settings.requirePin = true;
            settings.pin = "1234";
            ConfigManager.saveSettings();
            // A failed start fails the test and carries the server's last error in the message.
            if (!CBDClient.startServer()) {
                throw new AssertionError("server did not start: " + CBDServer.lastError());
            }
            return CBDServer.port();
        });
    }
}
