package com.dallevel.input;

import com.dallevel.CBD;
import com.dallevel.mixin.KeyboardHandlerAccessor;
import com.dallevel.mixin.MouseHandlerAccessor;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Drives the currently open screen by injecting remote pointer and keyboard events through the
 * game's own mouse and keyboard handler callbacks.
 *
 * <p>The caller ({@link InputBridge}) hands these calls to the client thread, at the head of the
 * client tick, since the handlers mutate game state.
 */
public final class ScreenBridge {

    /** Upper bound on the characters typed from a single message. */
    private static final int MAX_TEXT_LENGTH = 1024;

    /** Whether the left button is currently held, so a move becomes a drag while the button is down. */
    private static boolean dragging;

    private ScreenBridge() {
    }

    /** Whether any screen is open. */
    public static boolean isScreenOpen() {
        return class_310.method_1551().field_1755 != null;
    }

    /**
     * The open screen's title, or its class name when the title is blank. Empty with no screen open.
     */
    public static String screenTitle() {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) {
            return "";
        }
        try {
            String title = screen.method_25440().getString();
            return title.isBlank() ? screen.getClass().getSimpleName() : title;
        } catch (Exception e) {
            return screen.getClass().getSimpleName();
        }
    }

    /**
     * Injects a pointer event at a normalised point (0-1 of the window) into the open screen via
     * the mouse handler's own callbacks, so it is handled like a real mouse.
     *
     * @param nx    x in [0, 1]
     * @param ny    y in [0, 1]
     * @param phase {@code 0} = press, {@code 1} = move (dragging when the button was pressed),
     *              {@code 2} or any other value = release.
     * @return {@code true} if a screen was open to receive the event
     */
    public static boolean touch(float nx, float ny, int phase) {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen == null) {
            // Phase 1 is a move, not a release, so it leaves the drag state as it is.
            if (phase != 0 && phase != 1) {
                // A release with no screen open still frees any held drag.
                reset();
            }
            return false;
        }
        try {
            MouseHandlerAccessor mouse = (MouseHandlerAccessor) mc.field_1729;
            // The cursor is moved before the button event, so a press lands on the point just set
            // and is not taken at the previous position.
            long window = mc.method_22683().method_4490();

            // Move the cursor first so a press or a drag lands on the point, then press/release
            // through the mouse handler's own button callback.
            moveCursor(mc, nx, ny);
            switch (phase) {
                case 0 -> {
                    // Set before the callback, so a screen that throws during the press still gets
                    // a release later from reset().
                    dragging = true;
                    mouse.cbd$onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
                }
                case 1 -> {
                    // A move only moves the cursor; the button stays as it is.
                }
                default -> {
                    // Phases other than 0 and 1 are all treated as a release.
                    dragging = false;
                    mouse.cbd$onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
                }
            }
        } catch (Exception e) {
            CBD.LOG.error("Screen {} threw while handling a remote touch", screen.getClass().getName(), e);
        }
        return true;
    }

    /**
     * Injects a scroll tick at a normalised point: the cursor is moved there through the mouse
     * handler's move callback, then the wheel goes through the scroll callback with {@code amount}
     * as the vertical delta. The horizontal delta is held at 0.
     */
    public static boolean scroll(float nx, float ny, double amount) {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen == null) {
            return false;
        }
        try {
            moveCursor(mc, nx, ny);
            ((MouseHandlerAccessor) mc.field_1729).cbd$onScroll(mc.method_22683().method_4490(), 0.0, amount);
        } catch (Exception e) {
            CBD.LOG.error("Screen {} threw while handling a remote scroll", screen.getClass().getName(), e);
        }
        return true;
    }

    /**
     * Types a string into the open screen, one code point at a time, through the keyboard handler's
     * character callback. Newlines and tabs become Enter and Tab key presses, and any other control
     * character is dropped. Stops early if the screen changes.
     *
     * @param text the characters to type into the focused widget
     * @return {@code true} if any character or key was delivered
     */
    public static boolean typeText(String text) {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen == null || text == null || text.isEmpty()) {
            return false;
        }

        // Cap the length of a single message.
        String value = text.length() <= MAX_TEXT_LENGTH ? text : text.substring(0, MAX_TEXT_LENGTH);
        // A high surrogate left by a truncation would dangle over nothing, so cut it before delivery.
        if (!value.isEmpty() && Character.isHighSurrogate(value.charAt(value.length() - 1))) {
            value = value.substring(0, value.length() - 1);
        }

        boolean handled = false;
        try {
            KeyboardHandlerAccessor keyboard = (KeyboardHandlerAccessor) mc.field_1774;
            long window = mc.method_22683().method_4490();
            // Typing stops if a typed key, such as Enter, opens or closes a screen, so the rest is
            // not sent to the wrong one.
            for (int i = 0; i < value.length() && mc.field_1755 == screen; ) {
                int codePoint = value.codePointAt(i);
                int chars = Character.charCount(codePoint);
                if (codePoint == '\n' || codePoint == '\r') {
                    // CR LF is one Enter and not two.
                    if (codePoint == '\r' && i + chars < value.length() && value.charAt(i + chars) == '\n') {
                        // The LF after a CR is consumed with it, so "a\r\nb" yields a, Enter, b.
                        chars++;
                    }
                    // Enter is delivered as a key press rather than a character.
                    handled |= press(GLFW.GLFW_KEY_ENTER, 0);
                } else if (codePoint == '\t') {
                    handled |= press(GLFW.GLFW_KEY_TAB, 0);
                } else if (!Character.isISOControl(codePoint)) {
                    keyboard.cbd$charTyped(window, codePoint, 0);
                    handled = true;
                }
                i += chars;
            }
        } catch (Exception e) {
            CBD.LOG.error("Screen {} threw while handling remote text", screen.getClass().getName(), e);
        }
        return handled;
    }

    /**
     * Presses a named control key on the open screen: escape, backspace, delete, enter, tab, the
     * arrow and edit keys, or Ctrl-A for select-all. The key is pressed and released through the
     * keyboard handler's key callback.
     *
     * @param key one of ESCAPE, BACKSPACE, DELETE, ENTER, TAB, UP, DOWN, LEFT, RIGHT, HOME, END or SELECT_ALL
     * @return {@code true} if a screen was open, the name was recognised and the key was delivered
     */
    public static boolean pressKey(String key) {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen == null || key == null) {
            return false;
        }
        String name = key.trim().toUpperCase(Locale.ROOT);
        // Escape goes through pressEscape instead of the table below.
        if ("ESCAPE".equals(name)) {
            return pressEscape();
        }
        KeyStroke stroke = switch (name) {
            case "BACKSPACE" -> new KeyStroke(GLFW.GLFW_KEY_BACKSPACE, 0);
            case "DELETE" -> new KeyStroke(GLFW.GLFW_KEY_DELETE, 0);
            case "ENTER" -> new KeyStroke(GLFW.GLFW_KEY_ENTER, 0);
            case "TAB" -> new KeyStroke(GLFW.GLFW_KEY_TAB, 0);
            case "LEFT" -> new KeyStroke(GLFW.GLFW_KEY_LEFT, 0);
            case "RIGHT" -> new KeyStroke(GLFW.GLFW_KEY_RIGHT, 0);
            case "UP" -> new KeyStroke(GLFW.GLFW_KEY_UP, 0);
            case "DOWN" -> new KeyStroke(GLFW.GLFW_KEY_DOWN, 0);
            case "HOME" -> new KeyStroke(GLFW.GLFW_KEY_HOME, 0);
            case "END" -> new KeyStroke(GLFW.GLFW_KEY_END, 0);
            case "SELECT_ALL" -> new KeyStroke(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
            default -> null;
        };
        if (stroke == null) {
            return false;
        }
        try {
            return press(stroke.keyCode(), stroke.modifiers());
        } catch (Exception e) {
            CBD.LOG.error("Screen {} threw while handling remote key {}", screen.getClass().getName(), name, e);
            return false;
        }
    }

    /**
     * Injects a single full key tap - press then release, both with the same modifiers - through
     * the keyboard handler's key callback.
     */
    private static boolean press(int keyCode, int modifiers) {
        class_310 mc = class_310.method_1551();
        long window = mc.method_22683().method_4490();
        // An unknown scancode comes back as -1 and is floored at 0 before being passed on.
        int scanCode = Math.max(0, GLFW.glfwGetKeyScancode(keyCode));
        KeyboardHandlerAccessor keyboard = (KeyboardHandlerAccessor) mc.field_1774;
        keyboard.cbd$keyPress(window, keyCode, scanCode, GLFW.GLFW_PRESS, modifiers);
        keyboard.cbd$keyPress(window, keyCode, scanCode, GLFW.GLFW_RELEASE, modifiers);
        return true;
    }

    /**
     * Closes whatever screen is open through its own close handler and drops back to gameplay. If the
     * screen is still open afterwards, it is cleared directly.
     *
     * @return {@code true} if a screen was open to close
     */
    public static boolean closeScreen() {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen == null) {
            return false;
        }
        try {
            screen.method_25419();
        } catch (Exception e) {
            CBD.LOG.error("Screen {} threw while closing", screen.getClass().getName(), e);
        }
        // Some screens do not close themselves from their close handler, so the screen is cleared
        // directly instead.
        if (mc.field_1755 == screen) {
            CBD.LOG.debug("{} did not close itself, clearing it", screen.getClass().getName());
            mc.method_1507(null);
        }
        // No release is sent here, because the screen that was tracking the drag is gone.
        dragging = false;
        return true;
    }

    /**
     * Presses escape at an open screen through the keyboard handler's key callback.
     *
     * @return {@code true} if a screen was open and the key was delivered
     */
    public static boolean pressEscape() {
        class_310 mc = class_310.method_1551();
        class_437 screen = mc.field_1755;
        if (screen == null) {
            return false;
        }
        try {
            return press(GLFW.GLFW_KEY_ESCAPE, 0);
        } catch (Exception e) {
            CBD.LOG.debug("Screen {} threw on escape", screen.getClass().getName(), e);
            return false;
        }
    }

    /** Moves the pointer to a normalised point through the mouse handler's move callback. */
    private static void moveCursor(class_310 mc, float nx, float ny) {
        ((MouseHandlerAccessor) mc.field_1729).cbd$onMove(mc.method_22683().method_4490(),
                Math.clamp(nx, 0f, 1f) * mc.method_22683().method_4480(),
                Math.clamp(ny, 0f, 1f) * mc.method_22683().method_4507());
    }

    /** Releases the left button if one is held mid-drag and forgets the drag state. Must run on the
     *  client thread. */
    public static void reset() {
        // A release is sent only while a press from a touch is still outstanding, so reset never
        // releases a button it did not press.
        if (dragging) {
            class_310 mc = class_310.method_1551();
            try {
                ((MouseHandlerAccessor) mc.field_1729)
                        .cbd$onPress(mc.method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
            } catch (Exception e) {
                CBD.LOG.debug("Could not release remote screen pointer", e);
            }
        }
        dragging = false;
    }

    /** A key code and the modifier mask it is delivered with. */
    private record KeyStroke(int keyCode, int modifiers) {
    }
}
