package com.dallevel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.TestGame;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.upnp.StandinRouter;

/** The real server asks the stand-in router (on loopback) to forward its port, and only when it should. */
class UpnpPortMappingTest {

    @Test
    void forwardsThePortWhileRunningUnlessLanOnly(@TempDir Path dir) throws Exception {
        StandinRouter router = new StandinRouter(0);
        router.start();
        System.setProperty("cbd.upnp.ssdp", router.ssdpAddress());
        TestGame.usePlatform(dir);
        ConfigManager.load();
        CBDSettings settings = ConfigManager.settings();
        // Takes a port the OS reports free and closes the socket at once, so the server can bind
        // that port itself.
        try (ServerSocket probe = new ServerSocket(0)) {
            settings.port = probe.getLocalPort();
        }
        settings.bindAddress = "127.0.0.1";
        settings.upnpEnabled = true;
        try {
            // LAN-only on: the server runs but never asks the router.
            settings.lanOnly = true;
            assertTrue(CBDServer.start(true));
            CBDServer.stop();

            // LAN-only off: the router is asked to forward the bound port to this machine.
            settings.lanOnly = false;
            assertTrue(CBDServer.start(true));
            int port = CBDServer.port();
            // Null when no mapping for the port shows up within 5 s; the next assertion reports
            // that case.
            StandinRouter.Mapping mapping = await(() -> router.mappings().get(port));
            assertNotNull(mapping, "no mapping after starting: " + router.mappings());
            assertEquals("TCP", mapping.protocol());
            assertEquals(port, mapping.internalPort());
            assertEquals(NetworkUtil.primaryAddress(), mapping.internalClient());
            assertEquals("CBD", mapping.description());
            // UPnP work runs on one thread in order, so a search from the LAN-only start would
            // have arrived before this one.
            assertEquals(1, router.searches());

            // Stopping removes it.
            CBDServer.stop();
            // The probe gives true or null, because await stops only on non-null; a timeout falls
            // through to the assertion below.
            await(() -> router.mappings().isEmpty() ? true : null);
            assertTrue(router.mappings().isEmpty(), "mapping left after stopping: " + router.mappings());
        } finally {
            // Runs even after a failed assertion, so no server, router or property outlives this
            // test.
            CBDServer.stop();
            router.stop();
            System.clearProperty("cbd.upnp.ssdp");
        }
    }

    /** Polls until the probe gives non-null, for up to 5 s; returns the last answer. */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        // 5_000_000_000 ns is 5 s; nanoTime is used because it does not jump when the wall clock
        // is changed.
        long deadline = System.nanoTime() + 5_000_000_000L;
        T value;
        while ((value = probe.get()) == null && System.nanoTime() < deadline) {
            Thread.sleep(20);
        }
        return value;
    }
}
