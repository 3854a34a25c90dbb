// Stand-in for Minecraft 1.21.1's GameOptions (class_315): vanilla's key bindings with their
// default keys, the hidden-HUD flag and mouse sensitivity. No options file is read or written.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/** Options: every key binding in field_1839 (loaders append theirs), named bindings, hudHidden. */
public class class_315 {
    private static final class_3675.class_307 KEY = class_3675.class_307.field_1668;
    private static final class_3675.class_307 MOUSE = class_3675.class_307.MOUSE;

    public final class_304 field_1886 = bind("key.attack", MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "gameplay");
    public final class_304 field_1904 = bind("key.use", MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "gameplay");
    public final class_304 forwardKey = bind("key.forward", KEY, GLFW.GLFW_KEY_W, "movement");
    public final class_304 leftKey = bind("key.left", KEY, GLFW.GLFW_KEY_A, "movement");
    public final class_304 backKey = bind("key.back", KEY, GLFW.GLFW_KEY_S, "movement");
    public final class_304 rightKey = bind("key.right", KEY, GLFW.GLFW_KEY_D, "movement");
    public final class_304 field_1903 = bind("key.jump", KEY, GLFW.GLFW_KEY_SPACE, "movement");
    public final class_304 field_1832 = bind("key.sneak", KEY, GLFW.GLFW_KEY_LEFT_SHIFT, "movement");
    public final class_304 field_1867 = bind("key.sprint", KEY, GLFW.GLFW_KEY_LEFT_CONTROL, "movement");
    public final class_304 field_1869 = bind("key.drop", KEY, GLFW.GLFW_KEY_Q, "gameplay");
    public final class_304 field_1822 = bind("key.inventory", KEY, GLFW.GLFW_KEY_E, "inventory");
    public final class_304 field_1890 = bind("key.chat", KEY, GLFW.GLFW_KEY_T, "multiplayer");
    public final class_304 field_1831 = bind("key.swapOffhand", KEY, GLFW.GLFW_KEY_F, "inventory");
    public final class_304 field_1871 = bind("key.pickItem", MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, "gameplay");
    public final class_304 field_1824 = bind("key.togglePerspective", KEY, GLFW.GLFW_KEY_F5, "misc");
    public final class_304 playerListKey = bind("key.playerlist", KEY, GLFW.GLFW_KEY_TAB, "multiplayer");
    public final class_304 commandKey = bind("key.command", KEY, GLFW.GLFW_KEY_SLASH, "multiplayer");
    public final class_304 screenshotKey = bind("key.screenshot", KEY, GLFW.GLFW_KEY_F2, "misc");
    public final class_304 fullscreenKey = bind("key.fullscreen", KEY, GLFW.GLFW_KEY_F11, "misc");
    /** key.hotbar.1 .. key.hotbar.9 on the digit keys. */
    public final class_304[] hotbarKeys = new class_304[9];
    /** allKeys: public and replaceable, loaders append their bindings. */
    public class_304[] field_1839;
    /** hudHidden (F1). */
    public boolean field_1842;
    /** Mouse sensitivity 0..1, 0.5 by default. */
    public double mouseSensitivity = 0.5;

    /**
     * Vanilla's constructor takes the client and a directory; this stub's takes no arguments and
     * keeps every default.
     */
    public class_315() {
        for (int i = 0; i < 9; i++) {
            hotbarKeys[i] = bind("key.hotbar." + (i + 1), KEY, GLFW.GLFW_KEY_1 + i, "inventory");
        }
        // Vanilla's allKeys also holds other bindings, such as advancements, social interactions
        // and the toolbar save and load keys; this stub lists only these 28: the 19 named fields
        // and the 9 hotbar keys.
        field_1839 = new class_304[] {field_1886, field_1904, forwardKey, leftKey, backKey, rightKey, field_1903,
            field_1832, field_1867, field_1869, field_1822, field_1890, field_1831, field_1871, field_1824,
            playerListKey, commandKey, screenshotKey, fullscreenKey, hotbarKeys[0], hotbarKeys[1], hotbarKeys[2],
            hotbarKeys[3], hotbarKeys[4], hotbarKeys[5], hotbarKeys[6], hotbarKeys[7], hotbarKeys[8]};
    }

    private static class_304 bind(String name, class_3675.class_307 type, int code, String category) {
        return new class_304(name, type, code, "key.categories." + category);
    }
}
