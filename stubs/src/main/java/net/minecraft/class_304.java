// Stand-in for Minecraft 1.21.1's KeyBinding (class_304): a named binding to one key or mouse
// button, with a held level and a counted number of presses. Carries what the mod's
// KeyMappingAccessor mixin adds.
package net.minecraft;

import com.dallevel.mixin.KeyMappingAccessor;

import org.lwjgl.glfw.GLFW;

/** Key binding: pressed level plus field_1661, the presses not yet consumed. */
public class class_304 implements KeyMappingAccessor {
    private final String translationKey;
    private final String category;
    public final class_3675.class_307 type;
    public int code;
    private boolean pressed;
    /** timesPressed ("clickCount"). */
    public int field_1661;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    /** wasPressed: consumes one counted press. */
    public boolean method_1436() {
        if (field_1661 == 0) {
            return false;
        }
        field_1661--;
        return true;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    public boolean method_1415() {
        return code == -1;
    }

    /** getBoundKeyLocalizedText. */
    public class_2561 method_16007() {
        return class_2561.method_43470(keyName(type, code));
    }

    public boolean matches(class_3675.class_307 type, int code) {
        return this.type == type && this.code == code && code != -1;
    }

    @Override
    public int cbd$getClickCount() {
        return field_1661;
    }

    @Override
    public void cbd$setClickCount(int clickCount) {
        field_1661 = clickCount;
    }

    /** A key press: every binding on that key is held and counts one press. */
    public static void onKeyPressed(class_3675.class_307 type, int code) {
        // Every binding on the key counts the press here; Minecraft maps each key to a single
        // binding, so only that one would count it.
        for (class_304 binding : all()) {
            if (binding.matches(type, code)) {
                binding.pressed = true;
                binding.field_1661++;
            }
        }
    }

    /** Sets the held level of every binding on that key. */
    public static void setKeyPressed(class_3675.class_307 type, int code, boolean pressed) {
        for (class_304 binding : all()) {
            if (binding.matches(type, code)) {
                binding.pressed = pressed;
            }
        }
    }

    /** Releases every binding (done when a screen opens). */
    public static void unpressAll() {
        // Minecraft also zeroes each binding's counted presses here; this stub keeps field_1661.
        for (class_304 binding : all()) {
            binding.pressed = false;
        }
    }

    private static class_304[] all() {
        class_315 options = class_310.method_1551().field_1690;
        return options == null ? new class_304[0] : options.field_1839;
    }

    /** English name of a key or mouse button, e.g. "F6", "Left Button", "Left Shift". */
    public static String keyName(class_3675.class_307 type, int code) {
        if (code == -1) {
            return "Not Bound";
        }
        if (type == class_3675.class_307.MOUSE) {
            return switch (code) {
                case 0 -> "Left Button";
                case 1 -> "Right Button";
                case 2 -> "Middle Button";
                default -> "Button " + (code + 1);
            };
        }
        if ((code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) || (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9)) {
            return String.valueOf((char) code);
        }
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) {
            return "F" + (code - GLFW.GLFW_KEY_F1 + 1);
        }
        return switch (code) {
            case GLFW.GLFW_KEY_SPACE -> "Space";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "Left Shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "Left Control";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_SLASH -> "/";
            default -> "Key " + code;
        };
    }
}
