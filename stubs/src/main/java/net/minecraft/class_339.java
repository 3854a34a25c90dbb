// Stand-in for Minecraft 1.21.1's ClickableWidget (class_339, Mojang "AbstractWidget"): base of every widget here.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * A rectangle on a screen with a message, active/visible flags, a tooltip and focus. A left click
 * inside an active, visible widget (or Enter/Space while focused) calls {@link #onClick}.
 */
public abstract class class_339 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected class_2561 message;
    public boolean active = true;
    public boolean visible = true;
    protected class_7919 tooltip;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public class_2561 getMessage() {
        return message;
    }

    /** setMessage. */
    public void method_25355(class_2561 value) {
        message = value;
    }

    /** The message as a plain string ("" when unset). */
    protected String label() {
        return message == null ? "" : message.getString();
    }

    /** setTooltip. */
    public void method_47400(class_7919 value) {
        tooltip = value;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean value) {
        focused = value;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX, mouseY);
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (active && button == 0) {
            onDrag(mouseX, mouseY);
        }
        return active && button == 0;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return false;
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Every widget takes Enter and Space here, but not keypad Enter. Vanilla's base widget
        // takes no keys, and its pressable widgets also accept keypad Enter.
        boolean press = active && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE);
        if (press) {
            onClick(x, y);
        }
        return press;
    }

    public boolean charTyped(char chr, int modifiers) {
        return false;
    }

    /** A left click (or key press) landed on the widget. */
    public void onClick(double mouseX, double mouseY) {
    }

    /** The left button moved while held after a click on the widget. */
    protected void onDrag(double mouseX, double mouseY) {
    }

    /** Draws the widget when visible, and its tooltip text when hovered. */
    public void render(class_332 context, int mouseX, int mouseY, float delta) {
        if (visible) {
            boolean hovered = isMouseOver(mouseX, mouseY);
            renderWidget(context, hovered);
            if (hovered && tooltip != null) {
                // Only the tooltip's text is recorded. Vanilla draws it inside a tooltip box.
                context.method_25303(null, tooltip.getText().getString(), mouseX + 12, mouseY - 12, 0xFFFFFFFF);
            }
        }
    }

    /** Draws a plain box (border white when focused) with the message centred. */
    protected void renderWidget(class_332 context, boolean hovered) {
        box(context, x, y, x + width, y + height, !active ? 0xFF2A2A2A : hovered ? 0xFF6A6A6A : 0xFF4A4A4A);
        context.method_25300(null, label(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    protected void box(class_332 context, int x1, int y1, int x2, int y2, int fill) {
        context.method_25294(x1, y1, x2, y2, focused ? 0xFFFFFFFF : 0xFF000000);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, fill);
    }
}
