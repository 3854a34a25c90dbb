// Stand-in for Minecraft 1.21.1's ButtonWidget (class_4185, Mojang "Button").
package net.minecraft;

/** A push button; a click (or Enter/Space while focused) calls its action with the button. */
public class class_4185 extends class_339 {

    /** What a press does. */
    @FunctionalInterface
    public interface PressAction {
        void onPress(class_4185 button);
    }

    private final PressAction action;

    protected class_4185(int x, int y, int width, int height, class_2561 message, PressAction action) {
        super(x, y, width, height, message);
        this.action = action;
    }

    /** builder(message, onPress). */
    public static class_7840 method_46430(class_2561 message, PressAction action) {
        return new class_7840(message, action);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        action.onPress(this);
    }

    /** Button builder. */
    public static final class class_7840 {
        private final class_4185 button;

        private class_7840(class_2561 message, PressAction action) {
            button = new class_4185(0, 0, 150, 20, message, action);
        }

        /** dimensions(x, y, width, height). */
        public class_7840 method_46434(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        /** tooltip. */
        public class_7840 method_46436(class_7919 value) {
            button.tooltip = value;
            return this;
        }

        /** build. */
        public class_4185 method_46431() {
            // Every build returns the same button, and later builder calls still change it.
            // Vanilla constructs a new button in build.
            return button;
        }
    }
}
