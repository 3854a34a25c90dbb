// Stand-in for Minecraft 1.21.1's Screen (class_437).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * A GUI screen holding widgets. A click focuses the child under the cursor and forwards the click
 * (drags and the release go to that child); keys and characters go to the focused child; Tab moves
 * focus; Escape closes the screen when {@link #shouldCloseOnEsc()}.
 */
public class class_437 {
    protected final class_2561 title;
    /** client. */
    public class_310 field_22787;
    /** width and height, GUI pixels. */
    public int field_22789;
    public int field_22790;
    /** textRenderer. */
    public class_327 field_22793;

    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private class_339 dragging;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** Called by setScreen (and on resize): stores the client and size, then rebuilds the children. */
    public void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        // When the client has no text renderer this stub makes a new one, where Minecraft uses the
        // client's.
        field_22793 = client != null && client.field_1772 != null ? client.field_1772 : new class_327();
        method_41843();
    }

    /** init: adds this screen's widgets. */
    protected void method_25426() {
    }

    /** clearAndInit. */
    protected void method_41843() {
        children.clear();
        setFocused(null);
        dragging = null;
        method_25426();
    }

    /** render: draws every child. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the children are drawn; Minecraft's Screen draws its background before them.
        for (class_339 child : List.copyOf(children)) {
            child.render(context, mouseX, mouseY, delta);
        }
    }

    /** close: back to the game. */
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    /** shouldPause. */
    public boolean method_25421() {
        return true;
    }

    /** getTitle. */
    public class_2561 method_25440() {
        return title;
    }

    /** addDrawableChild. */
    protected <T extends class_339> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_339> children() {
        return List.copyOf(children);
    }

    public void setFocused(class_339 child) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = child;
        if (child != null) {
            child.setFocused(true);
        }
    }

    /** The topmost visible child under the point, or null. */
    public class_339 childAt(double x, double y) {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).isMouseOver(x, y)) {
                return children.get(i);
            }
        }
        return null;
    }

    public boolean mouseClicked(double x, double y, int button) {
        class_339 child = childAt(x, y);
        setFocused(child != null && child.active ? child : null);
        dragging = child != null && child.mouseClicked(x, y, button) ? child : null;
        return dragging != null;
    }

    public boolean mouseReleased(double x, double y, int button) {
        class_339 child = dragging;
        dragging = null;
        return child != null && child.mouseReleased(x, y, button);
    }

    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return dragging != null && dragging.mouseDragged(x, y, button, dx, dy);
    }

    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        class_339 child = childAt(x, y);
        return child != null && child.mouseScrolled(x, y, horizontal, vertical);
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            method_25419();
            return true;
        }
        if (focused != null && focused.keyPressed(key, scancode, modifiers)) {
            return true;
        }
        if (key != GLFW.GLFW_KEY_TAB) {
            return false;
        }
        // Tab: the next (Shift+Tab: previous) active, visible child, wrapping.
        int step = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1;
        int n = children.size();
        int start = focused == null ? (step > 0 ? -1 : n) : children.indexOf(focused);
        for (int i = 1; i <= n; i++) {
            class_339 child = children.get(Math.floorMod(start + i * step, n));
            if (child.active && child.visible) {
                setFocused(child);
                break;
            }
        }
        return true;
    }

    public boolean charTyped(char chr, int modifiers) {
        return focused != null && focused.charTyped(chr, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** The screen is being replaced. */
    public void removed() {
    }

    /** Once per game tick while open. */
    public void tick() {
    }
}
