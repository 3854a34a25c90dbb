// Stand-in for Minecraft 1.21.1's Keyboard/KeyboardHandler (class_309): GLFW key and char events
// go to the open screen or, with none open, to the key bindings. Carries what the mod's
// KeyboardHandlerAccessor mixin adds.
package net.minecraft;

import com.dallevel.mixin.KeyboardHandlerAccessor;

import org.lwjgl.glfw.GLFW;

/** Keyboard handler of the client. */
public class class_309 implements KeyboardHandlerAccessor {
    private final class_310 client;
    /** Last text put on the clipboard. */
    public String clipboard = "";

    public class_309(class_310 client) {
        this.client = client;
    }

    /** Installs the GLFW key and char callbacks on the window. */
    public void setup(long window) {
        GLFW.glfwSetKeyCallback(window, this::method_1466);
        GLFW.glfwSetCharModsCallback(window, this::method_1457);
    }

    /** onKey ("keyPress"). */
    public void method_1466(long window, int key, int scancode, int action, int mods) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            // Releases are dropped while a screen is open; Minecraft passes them to the screen's
            // keyReleased.
            if (action != GLFW.GLFW_RELEASE) {
                screen.keyPressed(key, scancode, mods);
            }
            return;
        }
        if (action == GLFW.GLFW_PRESS) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                client.method_1507(new class_433(true));
                return;
            }
            if (key == GLFW.GLFW_KEY_F11 && client.method_22683() != null) {
                client.method_22683().method_4500();
            } else if (key == GLFW.GLFW_KEY_F1) {
                client.field_1690.field_1842 = !client.field_1690.field_1842;
            }
            class_304.onKeyPressed(class_3675.class_307.field_1668, key);
            class_304.setKeyPressed(class_3675.class_307.field_1668, key, true);
        } else if (action == GLFW.GLFW_RELEASE) {
            class_304.setKeyPressed(class_3675.class_307.field_1668, key, false);
        }
    }

    /** onChar ("charTyped"). */
    public void method_1457(long window, int codePoint, int mods) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            for (char c : Character.toChars(codePoint)) {
                screen.charTyped(c, mods);
            }
        }
    }

    /** setClipboard. */
    public void method_1455(String text) {
        clipboard = text;
        class_1041 window = client.method_22683();
        if (window != null) {
            client.execute(() -> GLFW.glfwSetClipboardString(window.method_4490(), text));
        }
    }

    @Override
    public void cbd$keyPress(long window, int key, int scancode, int action, int modifiers) {
        method_1466(window, key, scancode, action, modifiers);
    }

    @Override
    public void cbd$charTyped(long window, int codepoint, int modifiers) {
        method_1457(window, codepoint, modifiers);
    }
}
