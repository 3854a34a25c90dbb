// Stand-in for Minecraft 1.21.1's CheckboxWidget (class_4286, Mojang "Checkbox").
package net.minecraft;

/** A labelled check box; a click toggles it and calls back with the new state. */
public class class_4286 extends class_339 {

    /** Called after each toggle. */
    @FunctionalInterface
    public interface Callback {
        void onValueChange(class_4286 box, boolean checked);
    }

    private boolean checked;
    private Callback callback;

    protected class_4286(class_2561 message, class_327 renderer) {
        super(0, 0, 24 + (renderer == null ? new class_327() : renderer).method_1727(message.getString()), 20, message);
    }

    /** builder(message, textRenderer). */
    public static Builder method_54787(class_2561 message, class_327 renderer) {
        return new Builder(new class_4286(message, renderer));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        checked = !checked;
        if (callback != null) {
            callback.onValueChange(this, checked);
        }
    }

    @Override
    protected void renderWidget(class_332 context, boolean hovered) {
        // Vanilla draws the check box from sprite textures; this stub paints a 20-pixel box with
        // plain fills and a 10-pixel square when checked.
        box(context, x, y, x + 20, y + 20, hovered ? 0xFF6A6A6A : 0xFF4A4A4A);
        if (checked) {
            context.method_25294(x + 5, y + 5, x + 15, y + 15, 0xFFE0E0E0);
        }
        context.method_25303(null, label(), x + 24, y + 6, 0xFFE0E0E0);
    }

    /** Checkbox builder. */
    public static final class Builder {
        private final class_4286 box;

        private Builder(class_4286 box) {
            this.box = box;
        }

        /** pos(x, y). */
        public Builder method_54789(int x, int y) {
            box.x = x;
            box.y = y;
            return this;
        }

        /** checked. */
        public Builder method_54794(boolean value) {
            box.checked = value;
            return this;
        }

        /** callback((box, checked) -> ...). */
        public Builder method_54791(Callback value) {
            box.callback = value;
            return this;
        }

        /** tooltip. */
        public Builder method_54793(class_7919 value) {
            box.tooltip = value;
            return this;
        }

        /** build. */
        public class_4286 method_54788() {
            return box;
        }
    }
}
