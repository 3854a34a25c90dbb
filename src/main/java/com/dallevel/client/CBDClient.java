package com.dallevel.client;

import com.dallevel.CBD;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.input.InputBridge;
import com.dallevel.input.ScreenBridge;
import com.dallevel.net.CBDServer;
import com.dallevel.net.Messages;
import com.dallevel.net.NetworkPolicy;
import com.dallevel.net.SessionManager;
import com.dallevel.net.WebAssets;
import com.dallevel.platform.Platform;
import com.dallevel.video.VideoStreamer;

/**
 * The client lifecycle shared by every loader integration.
 *
 * <p>Every integration hands its events to one of these method groups.</p>
 */
public final class CBDClient {
    private static boolean initialised;
    private static boolean bootstrapped;
    private static long lastStatusBroadcastMillis;
    private static boolean lastScreenOpen;
    private static int lastWindowWidth;
    private static int lastWindowHeight;
    private static boolean lastFullscreen;

    private CBDClient() {
    }

    /** Runs once as the client starts. */
    public static void init() {
        // Guards against a second integration hook calling init again, which would register a
        // duplicate config listener.
        if (initialised) {
            return;
        }
        initialised = true;

        ConfigManager.load();

        // Web asset caching stays off in development.
        WebAssets.setCachingEnabled(!Platform.get().isDevelopment());

        // The listener is added after load so the initial load does not fire a restart or
        // broadcast.
        ConfigManager.addChangeListener(CBDClient::onConfigChanged);
        CBD.LOG.info("CBD {} ready on {}", Platform.get().modVersion(),
                Platform.get().loaderName());
    }

    /** Runs once after the client is fully up; starts the server when allowed. */
    public static void onClientStarted() {
        // Set before starting so a later tick or start hook cannot start the server twice.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        // Both the user setting and the network policy must allow it; either one alone keeps the
        // server off.
        if (ConfigManager.settings().autoStart && NetworkPolicy.mayStartAutomatically()) {
            startServer();
        }
    }

    /** Stops both services; called while the client is tearing down. */
    public static void shutdown() {
        // Video stops before the server so frames are not pushed to sessions that are closing.
        VideoStreamer.stop();
        CBDServer.stop();
    }

    /** Starts the server and, with it, the video pipeline. */
    public static boolean startServer() {
        // Video only starts when the server actually came up; a failed start leaves both off.
        if (CBDServer.start(true)) {
            VideoStreamer.start();
            return true;
        }
        return false;
    }

    public static void stopServer() {
        VideoStreamer.stop();
        CBDServer.stop();
    }

    /** @return whether the server is now running */
    public static boolean toggleServer() {
        if (CBDServer.isRunning()) {
            stopServer();
            return false;
        }
        return startServer();
    }

    // ---- Per-tick bookkeeping ---- //

    public static void onClientTick() {
        // Whichever comes first, the start hook or the first tick, bootstraps; the flag makes the
        // other a no-op.
        if (!bootstrapped) {
            // Falls back to starting here if no start hook has fired yet.
            onClientStarted();
        }

        InputBridge.onClientTickStart();
        broadcastScreenChanges();
        broadcastDisplayChanges();
        broadcastStatusOccasionally();
    }

    public static void onClientTickEnd() {
        InputBridge.onClientTickEnd();
    }

    public static void onFrameRendered() {
        InputBridge.onRenderFrame();
        VideoStreamer.onFrameRendered();
    }

    // ---- Reactions ---- //

    private static void onConfigChanged() {
        CBDSettings settings = ConfigManager.settings();
        // Only a port or bind address change restarts the server; other settings are just
        // rebroadcast to devices.
        if (CBDServer.addressSettingsChanged(settings.port, settings.bindAddress)) {
            CBD.LOG.info("CBD address settings changed ({} -> {}:{}), restarting the server",
                    CBDServer.port(), settings.bindAddress, settings.port);
            CBDServer.restart();
        }
        SessionManager.broadcastJson(Messages.config());
    }

    /**
     * Sends only on an open/closed transition, so a steady state costs nothing per tick.
     */
    private static void broadcastScreenChanges() {
        boolean open = ScreenBridge.isScreenOpen();
        if (open == lastScreenOpen) {
            return;
        }
        lastScreenOpen = open;
        // The remembered state updates even with no viewers, so a later viewer does not get a
        // stale transition.
        if (SessionManager.authenticatedCount() > 0) {
            SessionManager.broadcastJson(Messages.screenState());
        }
    }

    private static void broadcastDisplayChanges() {
        int width = DisplayControl.width();
        int height = DisplayControl.height();
        boolean fullscreen = DisplayControl.isFullscreen();
        // Any change in width, height or fullscreen triggers one display message; the first tick
        // always differs from the zero start values unless the window is absent.
        if (width == lastWindowWidth && height == lastWindowHeight && fullscreen == lastFullscreen) {
            return;
        }
        lastWindowWidth = width;
        lastWindowHeight = height;
        lastFullscreen = fullscreen;
        if (SessionManager.authenticatedCount() > 0) {
            SessionManager.broadcastJson(Messages.display());
        }
    }

    /** Sends the FPS/bitrate status at most once every 500 ms. */
    private static void broadcastStatusOccasionally() {
        if (SessionManager.authenticatedCount() == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // With a tick every 50 ms this sends roughly every tenth tick; a clock set backwards
        // delays sends until it catches up.
        if (now - lastStatusBroadcastMillis < 500) {
            return;
        }
        lastStatusBroadcastMillis = now;
        SessionManager.broadcastJson(Messages.status(VideoStreamer.fps(), VideoStreamer.kbps()));
    }
}
