// Stand-in for Minecraft 1.21.1's SliderWidget (class_357, Mojang "AbstractSliderButton").
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * A horizontal slider over 0..1 held in {@link #field_22753}. Clicking or dragging sets it from the
 * mouse x; Left/Right step it by {@link #keyStep()}. Each change calls {@link #method_25344()}
 * (applyValue), then {@link #method_25346()} (updateMessage).
 */
public abstract class class_357 extends class_339 {
    /** value, 0..1. */
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = Math.clamp(value, 0.0, 1.0);
    }

    /** updateMessage: set the message from the value. */
    protected abstract void method_25346();

    /** applyValue: the value changed. */
    protected abstract void method_25344();

    /** Sets the value (clamped); applies it when it changed, then updates the message. */
    public void setValue(double value) {
        double next = Math.clamp(value, 0.0, 1.0);
        if (next != field_22753) {
            field_22753 = next;
            method_25344();
        }
        method_25346();
    }

    /** How far Left/Right move the value. */
    protected double keyStep() {
        // Vanilla steps one pixel of travel, 1/(width - 8), rather than a fixed 0.01.
        return 0.01;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (x + 4)) / (width - 8));
    }

    @Override
    protected void onDrag(double mouseX, double mouseY) {
        onClick(mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        boolean arrow = active && (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT);
        if (arrow) {
            setValue(field_22753 + (key == GLFW.GLFW_KEY_LEFT ? -keyStep() : keyStep()));
        }
        return arrow;
    }

    @Override
    protected void renderWidget(class_332 context, boolean hovered) {
        box(context, x, y, x + width, y + height, 0xFF303030);
        int handle = x + (int) (field_22753 * (width - 8));
        context.method_25294(handle, y, handle + 8, y + height, hovered ? 0xFFC0C0C0 : 0xFF909090);
        context.method_25300(null, label(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }
}
