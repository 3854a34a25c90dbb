// Stand-in for Minecraft 1.21.1's CyclingButtonWidget (class_5676, Mojang "CycleButton").
package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/** A button showing "Label: Value"; each click moves to the next value (wrapping) and calls back. */
public class class_5676<T> extends class_339 {

    /** Called after each change. */
    @FunctionalInterface
    public interface UpdateCallback<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    private final class_2561 label;
    private final Builder<T> spec;
    private final UpdateCallback<T> callback;
    private T value;

    private class_5676(int x, int y, int width, int height, class_2561 label, Builder<T> spec,
            UpdateCallback<T> callback) {
        super(x, y, width, height, label);
        this.label = label;
        this.spec = spec;
        this.callback = callback;
        setValue(spec.initial != null || spec.values.isEmpty() ? spec.initial : spec.values.get(0));
    }

    /** builder(value -> text). */
    public static <T> Builder<T> method_32606(Function<T, class_2561> valueText) {
        return new Builder<>(valueText);
    }

    public T getValue() {
        return value;
    }

    /** Shows {@code next} without calling back. */
    public void setValue(T next) {
        value = next;
        message = class_2561.method_43470(label.getString() + ": "
                + (next == null ? "" : spec.valueText.apply(next).getString()));
        tooltip = spec.tooltips == null || next == null ? null : spec.tooltips.apply(next);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (!spec.values.isEmpty()) {
            // A click always moves forward one value in this stub, wrapping from the last to the
            // first. Minecraft's cycling button moves back one value when Shift is held.
            setValue(spec.values.get((spec.values.indexOf(value) + 1) % spec.values.size()));
            if (callback != null) {
                callback.onValueChange(this, value);
            }
        }
    }

    /** CyclingButton builder. */
    public static final class Builder<T> {
        private final Function<T, class_2561> valueText;
        private List<T> values = List.of();
        private T initial;
        private Function<T, class_7919> tooltips;

        private Builder(Function<T, class_2561> valueText) {
            this.valueText = valueText;
        }

        /** values(T...). */
        @SafeVarargs
        public final Builder<T> method_32624(T... choices) {
            return method_32620(Arrays.asList(choices));
        }

        /** values(List). */
        public Builder<T> method_32620(List<T> choices) {
            values = List.copyOf(choices);
            return this;
        }

        /** initially(value). */
        public Builder<T> method_32619(T value) {
            initial = value;
            return this;
        }

        /** tooltip(value -> Tooltip). */
        public Builder<T> method_32618(Function<T, class_7919> value) {
            tooltips = value;
            return this;
        }

        /** build(x, y, width, height, label, (button, value) -> ...). */
        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 label,
                UpdateCallback<T> callback) {
            return new class_5676<>(x, y, width, height, label, this, callback);
        }
    }
}
