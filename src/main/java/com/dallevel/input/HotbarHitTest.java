package com.dallevel.input;

import net.minecraft.class_310;

/**
 * Hit-testing for the vanilla hotbar at the bottom centre of the GUI, using normalized 0..1
 * screen coordinates.
 *
 * <p>The touch area extends {@link #TOUCH_PADDING} GUI pixels above the hotbar.</p>
 */
public final class HotbarHitTest {

    private static final int HOTBAR_WIDTH = 182;
    private static final int HOTBAR_HALF = HOTBAR_WIDTH / 2;
    private static final int HOTBAR_HEIGHT = 22;
    private static final int SLOT_WIDTH = 20;
    private static final int SLOT_COUNT = 9;
    private static final int TOUCH_PADDING = 6;

    private HotbarHitTest() {
    }

    /** The hotbar slot (0–8) a normalized touch point is over, else -1. */
    public static int slotAt(float nx, float ny) {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) {
            return -1;
        }
        int guiWidth = mc.method_22683().method_4486();
        int guiHeight = mc.method_22683().method_4502();
        float guiX = nx * guiWidth;
        float guiY = ny * guiHeight;

        // The touch band starts TOUCH_PADDING pixels above the 22-pixel hotbar; nothing below it
        // is excluded, so touches down to the screen edge count.
        float top = guiHeight - HOTBAR_HEIGHT - TOUCH_PADDING;
        if (guiY < top) {
            return -1;
        }
        // The hotbar is centred horizontally: at GUI width 320 it spans 69 to 251.
        float leftEdge = guiWidth / 2f - HOTBAR_HALF;
        float offset = guiX - leftEdge;
        if (offset < 0 || offset >= HOTBAR_WIDTH) {
            return -1;
        }
        // Each slot is 20 pixels wide, so an offset of 45 gives slot 2; offsets 180 and 181 fall
        // in the last two pixels and are clamped to slot 8.
        int slot = (int) (offset / SLOT_WIDTH);
        return Math.clamp(slot, 0, SLOT_COUNT - 1);
    }

    public static boolean isOnHotbar(float nx, float ny) {
        return slotAt(nx, ny) >= 0;
    }

    /** The hotbar touch band in normalized 0..1 screen coordinates, or all zeros when unavailable. */
    public static Geometry geometry() {
        class_310 mc = class_310.method_1551();
        if (mc.method_22683() == null) {
            return Geometry.EMPTY;
        }
        int guiWidth = mc.method_22683().method_4486();
        int guiHeight = mc.method_22683().method_4502();
        // A zero size would divide by zero below, so an unsized window returns the empty band.
        if (guiWidth <= 0 || guiHeight <= 0) {
            return Geometry.EMPTY;
        }
        // E.g. a 320x240 GUI gives left 0.2156, top 0.8833, width 0.5688 and height 0.1167.
        return new Geometry(
                (guiWidth / 2f - HOTBAR_HALF) / guiWidth,
                (float) (guiHeight - HOTBAR_HEIGHT - TOUCH_PADDING) / guiHeight,
                (float) HOTBAR_WIDTH / guiWidth,
                (float) (HOTBAR_HEIGHT + TOUCH_PADDING) / guiHeight);
    }

    /** Hotbar band in normalized coordinates. */
    public record Geometry(float left, float top, float width, float height) {
        private static final Geometry EMPTY = new Geometry(0, 0, 0, 0);
    }
}
