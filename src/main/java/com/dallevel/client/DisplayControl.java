/*
 * Reads and changes the game window that window() fetches from the client; each method returns
 * false, 0 or does nothing when no window is available. setWindowSize bounds any request by the
 * primary monitor's video mode, and PRESETS offers fixed sizes a caller can pass to it.
 */
package com.dallevel.client;

import com.dallevel.CBD;

import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * Resolution and fullscreen control for the game window, as seen from the phone.
 *
 * <p>Window sizes are clamped onto the primary monitor.</p>
 */
public final class DisplayControl {
    /** Named window size presets. */
    public record Preset(String name, int width, int height) { }

    /**
     * Ordered from smallest to largest; the list is immutable.
     */
    public static final List<Preset> PRESETS = List.of(
            new Preset("720p", 1280, 720),
            new Preset("900p", 1600, 900),
            new Preset("1080p", 1920, 1080),
            new Preset("1200p", 1920, 1200),
            new Preset("1440p", 2560, 1440));

    private DisplayControl() {
    }

    public static boolean isFullscreen() {
        class_1041 window = window();
        return window != null && window.method_4498();
    }

    public static int width() {
        class_1041 window = window();
        return window == null ? 0 : window.method_4489();
    }

    public static int height() {
        class_1041 window = window();
        return window == null ? 0 : window.method_4506();
    }

    /** Sizes the window, clamped onto the primary monitor; leaves fullscreen first. */
    public static void setWindowSize(int width, int height) {
        class_1041 window = window();
        if (window == null) {
            return;
        }
        // Fallback upper bounds, used only when GLFW reports no video mode.
        int maxWidth = 7680;
        int maxHeight = 4320;
        GLFWVidMode mode = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
        if (mode != null) {
            // Leave some height below the monitor's for the window decorations.
            maxWidth = mode.width();
            maxHeight = mode.height() - 60;
        }
        // The Math.max keeps each upper bound at or above the lower one, since Math.clamp throws
        // when min exceeds max. For a 1920x1080 monitor the bounds are 1920x1020, so 2560x1440
        // becomes 1920x1020 and 100x100 becomes 640x360.
        int w = Math.clamp(width, 640, Math.max(640, maxWidth));
        int h = Math.clamp(height, 360, Math.max(360, maxHeight));
        try {
            // method_4500 runs before method_36813 only when method_4498 reports true.
            if (window.method_4498()) {
                window.method_4500();
            }
            window.method_36813(w, h);
            CBD.LOG.info("CBD set the game window to {}x{}", w, h);
        } catch (Exception e) {
            CBD.LOG.error("Could not resize the game window to {}x{}", w, h, e);
        }
    }

    /** Enters or leaves fullscreen. */
    public static void setFullscreen(boolean fullscreen) {
        class_1041 window = window();
        // Returns when method_4498 already matches the request, so method_4500 runs only when the
        // state must change.
        if (window == null || window.method_4498() == fullscreen) {
            return;
        }
        try {
            window.method_4500();
        } catch (Exception e) {
            CBD.LOG.error("Could not toggle fullscreen", e);
        }
    }

    private static class_1041 window() {
        class_310 mc = class_310.method_1551();
        return mc == null ? null : mc.method_22683();
    }
}
