// Stand-in for Minecraft 1.21.1's Mouse/MouseHandler (class_312): GLFW button, cursor and scroll
// events go to the open screen in GUI coordinates or, with none open, to the key bindings, the
// player's view and the hotbar. Carries what the mod's MouseHandlerAccessor mixin adds.
package net.minecraft;

import com.dallevel.mixin.MouseHandlerAccessor;

import org.lwjgl.glfw.GLFW;

/** Mouse handler of the client; field_1795/field_1794 are the cursor in window coordinates. */
public class class_312 implements MouseHandlerAccessor {
    private final class_310 client;
    public double field_1795;
    public double field_1794;
    /** Button held since a press on the open screen, or -1. */
    private int heldButton = -1;
    private boolean grabbed;
    private boolean skipMove;

    public class_312(class_310 client) {
        this.client = client;
    }

    /** Installs the GLFW mouse callbacks on the window. */
    public void setup(long window) {
        GLFW.glfwSetMouseButtonCallback(window, this::method_1601);
        GLFW.glfwSetCursorPosCallback(window, this::method_1600);
        GLFW.glfwSetScrollCallback(window, this::method_1598);
    }

    /** Hides and captures the cursor so moves turn the player. */
    public void lockCursor() {
        if (!grabbed && client.method_22683() != null) {
            grabbed = true;
            skipMove = true;
            GLFW.glfwSetInputMode(client.method_22683().method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
        }
    }

    /** Takes the cursor where GLFW has it now, so a window change does not turn the player. */
    public void resync() {
        double[] x = new double[1];
        double[] y = new double[1];
        GLFW.glfwGetCursorPos(client.method_22683().method_4490(), x, y);
        field_1795 = x[0];
        field_1794 = y[0];
        skipMove = true;
    }

    /** Frees the cursor, centred in the window. */
    public void unlockCursor() {
        class_1041 window = client.method_22683();
        if (grabbed && window != null) {
            grabbed = false;
            skipMove = true;
            field_1795 = window.method_4480() / 2.0;
            field_1794 = window.method_4507() / 2.0;
            GLFW.glfwSetInputMode(window.method_4490(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
            GLFW.glfwSetCursorPos(window.method_4490(), field_1795, field_1794);
        }
    }

    private double guiX() {
        class_1041 w = client.method_22683();
        return w == null ? field_1795 : field_1795 * w.method_4486() / Math.max(1, w.method_4480());
    }

    private double guiY() {
        class_1041 w = client.method_22683();
        return w == null ? field_1794 : field_1794 * w.method_4502() / Math.max(1, w.method_4507());
    }

    /** onMouseButton ("onPress"). */
    public void method_1601(long window, int button, int action, int mods) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS) {
                heldButton = button;
                screen.mouseClicked(guiX(), guiY(), button);
            } else if (action == GLFW.GLFW_RELEASE) {
                heldButton = -1;
                screen.mouseReleased(guiX(), guiY(), button);
            }
            return;
        }
        heldButton = -1;
        if (action == GLFW.GLFW_PRESS) {
            lockCursor();
            class_304.onKeyPressed(class_3675.class_307.MOUSE, button);
        }
        class_304.setKeyPressed(class_3675.class_307.MOUSE, button, action == GLFW.GLFW_PRESS);
    }

    /** onCursorPos ("onMove"), window coordinates. */
    public void method_1600(long window, double x, double y) {
        double dx = x - field_1795;
        double dy = y - field_1794;
        field_1795 = x;
        field_1794 = y;
        if (skipMove) {
            skipMove = false;
            return;
        }
        class_437 screen = client.field_1755;
        class_1041 w = client.method_22683();
        if (screen != null) {
            if (heldButton >= 0 && w != null) {
                screen.mouseDragged(guiX(), guiY(), heldButton, dx * w.method_4486() / Math.max(1, w.method_4480()),
                        dy * w.method_4502() / Math.max(1, w.method_4507()));
            }
        } else if (grabbed && client.field_1724 != null) {
            // One pixel is one unit of changeLookDirection at the default sensitivity 0.5.
            double speed = 0.4 + client.field_1690.mouseSensitivity * 1.2;
            // Linear, and applied on each move; Minecraft turns once a frame by
            // (sensitivity*0.6+0.2)^3*8, so only 0.5 agrees (1.0 in both); at 1.0 this gives 1.6
            // against 4.096.
            client.field_1724.method_5872(dx * speed, dy * speed);
        }
    }

    /** onMouseScroll ("onScroll"). */
    public void method_1598(long window, double horizontal, double vertical) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), horizontal, vertical);
        } else if (client.field_1724 != null && vertical != 0) {
            class_1661 inventory = client.field_1724.method_31548();
            // Each event moves one slot whatever its size; Minecraft scales scrolling by wheel
            // sensitivity and accumulates fractions.
            inventory.field_7545 = Math.floorMod(inventory.field_7545 - (int) Math.signum(vertical), 9);
        }
    }

    @Override
    public void cbd$setXpos(double xpos) {
        field_1795 = xpos;
    }

    @Override
    public void cbd$setYpos(double ypos) {
        field_1794 = ypos;
    }

    @Override
    public void cbd$onPress(long window, int button, int action, int modifiers) {
        method_1601(window, button, action, modifiers);
    }

    @Override
    public void cbd$onMove(long window, double x, double y) {
        method_1600(window, x, y);
    }

    @Override
    public void cbd$onScroll(long window, double xOffset, double yOffset) {
        method_1598(window, xOffset, yOffset);
    }
}
