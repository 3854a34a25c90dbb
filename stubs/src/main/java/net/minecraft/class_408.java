// Stand-in for Minecraft 1.21.1's ChatScreen (class_408).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The chat input: a focused text field along the bottom. Enter sends its text through the
 * player's network handler ("/x" as command "x", anything else as chat) and closes the screen.
 */
public class class_408 extends class_437 {
    private String text;
    private class_342 field;

    public class_408(String initial) {
        super(class_2561.method_43470("Chat screen"));
        this.text = initial == null ? "" : initial;
    }

    @Override
    protected void method_25426() {
        text = field == null ? text : field.getText();
        field = new class_342(field_22793, 2, field_22790 - 14, field_22789 - 4, 12, class_2561.method_43470("Chat"));
        field.method_1880(256);
        field.method_1852(text);
        setFocused(method_37063(field));
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER) {
            return super.keyPressed(key, scancode, modifiers);
        }
        // Unlike vanilla, a sent message is not added to the sent-message history.
        String message = field.getText().trim();
        class_746 player = field_22787.field_1724;
        if (!message.isEmpty() && player != null && player.field_3944 != null) {
            if (message.startsWith("/")) {
                player.field_3944.method_45730(message.substring(1));
            } else {
                player.field_3944.method_45729(message);
            }
        }
        field_22787.method_1507(null);
        return true;
    }
}
