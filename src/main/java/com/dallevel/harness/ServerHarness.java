package com.dallevel.harness;

import com.dallevel.CBD;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.CBDServer;
import com.dallevel.platform.CBDPlatform;
import com.dallevel.platform.Platform;

import java.nio.file.Path;

/**
 * Headless remote-control server for testing, with no game client and no window. It runs the
 * actual {@link CBDServer} against a harness config and a stand-in {@link CBDPlatform}.
 *
 * <p>Prints {@code HARNESS_READY port=N} once listening so a test driver can parse the port.</p>
 */
public final class ServerHarness {

    public static void main(String[] args) throws Exception {
        // The config directory comes from the cbd.harness.dir system property, defaulting to
        // build/harness relative to the working directory.
        Path dir = Path.of(System.getProperty("cbd.harness.dir", "build/harness"));
        // Platform must be set before ConfigManager.load, which resolves its file through
        // configDir.
        Platform.set(new CBDPlatform() {
            @Override
            public String loaderName() {
                return "Harness";
            }

            @Override
            public String modVersion() {
                return "0.1.1";
            }

            @Override
            public Path configDir() {
                return dir;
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

        // Load the shared config, then force a deterministic listener:
        // fixed port, fixed PIN, auth on.
        ConfigManager.load();
        // The port and PIN are overwritten after load, so any saved harness config cannot change
        // them; the port can still be set with -Dcbd.harness.port.
        ConfigManager.settings().port = Integer.getInteger("cbd.harness.port", 8123);
        ConfigManager.settings().pin = "4321";
        ConfigManager.settings().requirePin = true;

        // On a start failure the process exits with status 1 so a driver waiting for the readiness
        // line fails fast.
        if (!CBDServer.start(true)) {
            CBD.LOG.error("Harness could not start the server: {}", CBDServer.lastError());
            System.exit(1);
        }
        CBD.LOG.info("Harness listening on port {} with PIN {}", CBDServer.port(),
                ConfigManager.settings().pin);
        // Stable, parseable readiness line for the driver.
        System.out.println("HARNESS_READY port=" + CBDServer.port());
        // Flushed explicitly so a driver reading piped stdout sees the readiness line at once.
        System.out.flush();

        // Block forever so the server keeps running.
        Thread.currentThread().join();
    }
}
