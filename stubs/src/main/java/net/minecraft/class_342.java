// Stand-in for Minecraft 1.21.1's TextFieldWidget (class_342, Mojang "EditBox").
package net.minecraft;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text box. Typed characters go in at the cursor (replacing a Ctrl+A selection, within
 * the maximum length) and fire the changed listener; Backspace, Delete, Left, Right, Home and End
 * edit plainly; Enter is left to the screen.
 */
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean allSelected;
    private Consumer<String> listener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** setText: cut to the maximum length, cursor to the end. */
    public void method_1852(String value) {
        String next = value == null ? "" : value;
        change(next.length() > maxLength ? next.substring(0, maxLength) : next, Integer.MAX_VALUE);
    }

    public String getText() {
        return text;
    }

    /** setMaxLength: cuts the current text when longer. */
    public void method_1880(int value) {
        maxLength = value;
        if (text.length() > value) {
            change(text.substring(0, value), cursor);
        }
    }

    /** setChangedListener. */
    public void method_1863(Consumer<String> value) {
        listener = value;
    }

    private void change(String next, int newCursor) {
        boolean changed = !next.equals(text);
        text = next;
        cursor = Math.clamp(newCursor, 0, text.length());
        allSelected = false;
        if (changed && listener != null) {
            listener.accept(text);
        }
    }

    /** Inserts {@code value} at the cursor (replacing a selection), as much as fits. */
    public void write(String value) {
        String kept = allSelected ? "" : text;
        int at = allSelected ? 0 : cursor;
        String insert = value.substring(0, Math.clamp(maxLength - kept.length(), 0, value.length()));
        change(kept.substring(0, at) + insert + kept.substring(at), at + insert.length());
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (!active || !isFocused() || Character.isISOControl(chr)) {
            return false;
        }
        write(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (!active || !isFocused()) {
            return false;
        }
        int n = text.length();
        switch (key) {
            case GLFW.GLFW_KEY_A -> {
                // Only Ctrl+A selects, and only the whole text. Vanilla also extends a selection
                // with Shift and the arrow keys.
                allSelected = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
                return allSelected;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> change(allSelected ? "" : cursor == 0 ? text
                    : text.substring(0, cursor - 1) + text.substring(cursor), allSelected ? 0 : cursor - 1);
            case GLFW.GLFW_KEY_DELETE -> change(allSelected ? "" : cursor == n ? text
                    : text.substring(0, cursor) + text.substring(cursor + 1), allSelected ? 0 : cursor);
            case GLFW.GLFW_KEY_LEFT -> change(text, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> change(text, cursor + 1);
            case GLFW.GLFW_KEY_HOME -> change(text, 0);
            case GLFW.GLFW_KEY_END -> change(text, n);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Assumes 6-pixel characters and no scrolling. Vanilla finds the cursor position by
        // measuring with the text renderer.
        change(text, (int) Math.round((mouseX - x - 4) / 6));
    }

    @Override
    protected void renderWidget(class_332 context, boolean hovered) {
        box(context, x, y, x + width, y + height, 0xFF000000);
        context.method_25303(null, text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
        if (isFocused()) {
            context.method_25294(x + 4 + cursor * 6, y + 2, x + 5 + cursor * 6, y + height - 2, 0xFFD0D0D0);
        }
    }
}
