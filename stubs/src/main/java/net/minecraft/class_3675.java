// Stand-in for Minecraft 1.21.1's InputUtil (class_3675) and its key Type enum (class_3675.class_307):
// only the key kinds a key binding needs.
package net.minecraft;

/** InputUtil: input kinds for key bindings. */
public final class class_3675 {
    private class_3675() {
    }

    /** Key type: field_1668 is KEYSYM (GLFW key codes); MOUSE is GLFW mouse buttons. */
    public enum class_307 {
        field_1668,
        /**
         * Vanilla also has SCANCODE.
         */
        MOUSE
    }
}
