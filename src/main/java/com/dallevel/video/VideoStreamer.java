/*
 * Paces, sizes and tunes frame capture for streaming, then hands encoded frames to the sessions.
 * onFrameRendered passes a series of gates (running, a session ready, window state, the fps
 * interval, an idle encoder), adapts quality and scale from the worst round trip, derives a height
 * and an aspect-matched width, and captures. A captured frame goes to JpegEncoder, whose sink
 * callback onEncoded broadcasts it with a rising id and updates the per-second stats. Capture runs
 * on the render thread, while onEncoded runs on the encoder thread.
 */
package com.dallevel.video;

import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.SessionManager;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public final class VideoStreamer {

    /** How fast we may move up or down the ladder, at most once per second. */
    private static final long ADAPT_INTERVAL_MILLIS = 1000L;

    /** Round-trip thresholds above which quality drops and below which it recovers. */
    private static final double RTT_HIGH_MILLIS = 130.0;
    private static final double RTT_LOW_MILLIS = 65.0;

    /** Lowest quality the adaptation steps down to. */
    private static final int MIN_QUALITY = 25;
    private static final float MIN_ADAPTIVE_SCALE = 0.5f;

    private static boolean running;
    private static int frameId;

    private static long lastCaptureNanos;

    // Adaptation state.
    private static float adaptiveScale = 1.0f;
    /**
     * A negative value means not yet taken from settings; adapt resets any negative value to the
     * configured quality.
     */
    private static int adaptiveQuality = -1;
    private static long lastAdaptMillis;

    // Rolling stats.
    private static int framesThisSecond;
    private static long bytesThisSecond;
    private static long statsWindowStartedAt;
    private static volatile double measuredFps;
    private static volatile long measuredKbps;

    private VideoStreamer() {}

    public static void start() {
        if (running) return;
        running = true;
        adaptiveScale = 1.0f;
        adaptiveQuality = ConfigManager.settings().quality;
        JpegEncoder.start(VideoStreamer::onEncoded);
    }

    public static void stop() {
        running = false;
        JpegEncoder.stop();
    }

    public static double fps() {
        return measuredFps;
    }

    public static long kbps() {
        return measuredKbps;
    }

    public static int currentQuality() {
        return adaptiveQuality;
    }

    /** Releases GL resources. Must be called on the render thread. */
    public static void releaseGraphics() {
        FrameCapture.release();
    }

    /** Called after every fully rendered frame. */
    public static void onFrameRendered() {
        if (!running || !SessionManager.anyReadyForFrame()) return;

        CBDSettings settings = ConfigManager.settings();
        if (!shouldStream(settings)) return;

        long now = System.nanoTime();
        // Math.max guards a zero or negative maxFps against division by zero; maxFps 30 gives
        // 33,333,333 ns between captures.
        long intervalNanos = 1_000_000_000L / Math.max(1, settings.maxFps);
        if (now - lastCaptureNanos < intervalNanos) return;
        // While a frame still waits in the encoder, a new capture would only replace it, so the
        // frame is skipped.
        if (!JpegEncoder.isIdle()) return;

        class_310 client = class_310.method_1551();
        int windowWidth = client.method_22683().method_4489();
        int windowHeight = client.method_22683().method_4506();
        if (windowWidth <= 0 || windowHeight <= 0) return;

        // Set only after every gate has passed, so a skipped frame does not delay the next
        // attempt.
        lastCaptureNanos = now;

        adapt(settings);
        int height = chooseHeight(settings, windowHeight);
        // For a 1920x1080 window and a height of 720, the width is 720 * 1920 / 1080 = 1280;
        // FrameCapture later rounds both down to even numbers.
        int width = Math.max(2, Math.round(height * (float) windowWidth / windowHeight));

        JpegEncoder.setQuality(adaptiveQuality);
        // The returned frame is the one read back on the previous capture, so the first call after
        // start or a size change yields null.
        FrameCapture.CapturedFrame frame = FrameCapture.captureAndCollect(width, height);
        if (frame != null) {
            JpegEncoder.submit(frame);
        }
    }

    private static boolean shouldStream(CBDSettings settings) {
        class_310 client = class_310.method_1551();
        if (settings.pauseWhenMinimised
                && GLFW.glfwGetWindowAttrib(client.method_22683().method_4490(), GLFW.GLFW_ICONIFIED) != 0) {
            return false;
        }
        return settings.streamWhenUnfocused || client.method_1569();
    }

    /**
     * The encoder thread is the only caller, so frameId and the rolling counters are written from
     * that thread alone.
     */
    private static void onEncoded(byte[] jpeg, int width, int height) {
        SessionManager.broadcastFrame(jpeg, width, height, ++frameId);
        recordStats(jpeg.length);
    }

    private static int chooseHeight(CBDSettings settings, int windowHeight) {
        // A window height of 1080 with resolutionScale 0.75 and adaptiveScale 0.8 gives 648; the
        // final clamp to 180..2160 wins over maxHeight or a client cap below 180.
        int base = Math.round(windowHeight * settings.resolutionScale * adaptiveScale);
        int height = Math.min(base, settings.maxHeight);
        int clientCap = SessionManager.preferredHeight();
        if (clientCap > 0) {
            height = Math.min(height, clientCap);
        }
        return Math.clamp(height, 180, 2160);
    }

    /**
     * Steps quality and scale down as network round-trip climbs, and back up
     * when it recovers. Quality is lowered first and scale only once quality
     * is at its floor; on recovery scale is restored before quality.
     */
    private static void adapt(CBDSettings settings) {
        if (!settings.adaptiveQuality) {
            adaptiveQuality = settings.quality;
            adaptiveScale = 1.0f;
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastAdaptMillis < ADAPT_INTERVAL_MILLIS) return;
        lastAdaptMillis = now;

        // Also capped here when the configured quality was lowered below the adapted one.
        if (adaptiveQuality < 0 || adaptiveQuality > settings.quality) {
            adaptiveQuality = settings.quality;
        }

        double rtt = SessionManager.worstRoundTripMillis();
        if (rtt <= 0) return; // no measurement yet

        // With quality 62 and the round trip above 130 ms, quality falls by 6 each second to 26
        // and then 25, after which scale drops by 0.1 to 0.5. Between 65 and 130 ms nothing
        // changes.
        if (rtt > RTT_HIGH_MILLIS) {
            if (adaptiveQuality > MIN_QUALITY) {
                adaptiveQuality = Math.max(MIN_QUALITY, adaptiveQuality - 6);
            } else if (adaptiveScale > MIN_ADAPTIVE_SCALE) {
                adaptiveScale = Math.max(MIN_ADAPTIVE_SCALE, adaptiveScale - 0.1f);
            }
        } else if (rtt < RTT_LOW_MILLIS) {
            // Recovery is slower than decline: 0.05 per step, so scale needs ten steps to return
            // from 0.5 to 1.0 before quality rises by 3.
            if (adaptiveScale < 1.0f) {
                adaptiveScale = Math.min(1.0f, adaptiveScale + 0.05f);
            } else if (adaptiveQuality < settings.quality) {
                adaptiveQuality = Math.min(settings.quality, adaptiveQuality + 3);
            }
        }
    }

    private static void recordStats(int frameBytes) {
        framesThisSecond++;
        bytesThisSecond += frameBytes;
        long now = System.currentTimeMillis();
        if (statsWindowStartedAt == 0) {
            statsWindowStartedAt = now;
            return;
        }
        long window = now - statsWindowStartedAt;
        // For 45 frames totalling 900,000 bytes over 1500 ms, this gives 30 fps and 900,000 * 8 /
        // 1500 = 4800 kbps; bytes per millisecond times 8 equals kilobits per second.
        if (window >= 1000) {
            measuredFps = framesThisSecond * 1000.0 / window;
            measuredKbps = Math.round(bytesThisSecond * 8.0 / window);
            framesThisSecond = 0;
            bytesThisSecond = 0;
            statsWindowStartedAt = now;
        }
    }
}
