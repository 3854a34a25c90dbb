// Stand-in for Minecraft 1.21.1's DrawContext (class_332, Mojang "GuiGraphics"): fills paint with GL, text is recorded.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

/**
 * Draws GUI rectangles into the bound framebuffer (scissored clears at GUI x scale pixels, y
 * flipped) and records drawn strings; {@link #publish()} makes a frame's strings readable by
 * {@link #lastFrameStrings()}.
 */
public class class_332 {
    private static volatile List<String> lastFrame = List.of();

    private final class_310 client;
    private final List<String> strings = new ArrayList<>();

    public class_332(class_310 client) {
        this.client = client;
    }

    /**
     * fill(x1, y1, x2, y2, argb). Translucent colours are painted as if blended over black; fully
     * transparent ones, and calls without a window or current GL context, do nothing.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        class_1041 window = client == null ? null : client.method_22683();
        if (argb >>> 24 == 0 || window == null || GLFW.glfwGetCurrentContext() == 0L) {
            return;
        }
        int s = window.getScaleFactor();
        int left = Math.min(x1, x2) * s;
        int bottom = Math.max(y1, y2) * s;
        int w = Math.abs(x2 - x1) * s;
        int h = Math.abs(y2 - y1) * s;
        if (w == 0 || h == 0) {
            return;
        }
        // Scaling each channel by alpha paints the colour as if over black. Vanilla blends the
        // fill with what is already drawn.
        float a = (argb >>> 24) / 255f / 255f;
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(left, window.method_4506() - bottom, w, h);
        GL11.glClearColor((argb >> 16 & 0xFF) * a, (argb >> 8 & 0xFF) * a, (argb & 0xFF) * a, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    /** drawTextWithShadow: records the string; returns the x after it. */
    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        strings.add(String.valueOf(text));
        return x + 6 * String.valueOf(text).length();
    }

    /** drawCenteredTextWithShadow: records the string. */
    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX, y, color);
    }

    /** The strings drawn with this context since the last publish. */
    public List<String> strings() {
        return List.copyOf(strings);
    }

    /** Ends the frame: its strings become {@link #lastFrameStrings()}. */
    public void publish() {
        lastFrame = List.copyOf(strings);
        strings.clear();
    }

    /** The strings drawn in the last published frame. */
    public static List<String> lastFrameStrings() {
        return lastFrame;
    }
}
