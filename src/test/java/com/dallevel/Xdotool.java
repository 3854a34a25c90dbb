package com.dallevel;

import java.io.IOException;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_339;

/** Drives the game window with xdotool, so keys and clicks reach the game through X and GLFW like a player's. */
public final class Xdotool {

    private Xdotool() {
    }

    /** Presses and releases a key (an X keysym name such as "F6" or "Escape") in the game window. */
    public static void key(String key) {
        // Each --sync waits until the window is found and focused, so the key is not sent before
        // the window is there.
        run("search", "--sync", "--name", "^Minecraft", "windowfocus", "--sync", "key", key);
    }

    /** Takes the keyboard focus off every window, as switching to another program takes it off the game's. */
    public static void unfocus() {
        // Window 0 takes the focus away from every window.
        run("windowfocus", "0");
    }

    /** Clicks the centre of the open screen's widget with this label, converting GUI to window coordinates. */
    public static void click(String label) {
        int[] at = TestGame.onGame(() -> {
            class_310 client = class_310.method_1551();
            class_1041 window = client.method_22683();
            class_339 widget = client.field_1755.children().stream()
                    .filter(child -> child.getMessage().getString().equals(label)).findFirst()
                    .orElseThrow(() -> new AssertionError("no widget '" + label + "' on " + client.field_1755));
            // Multiplying before dividing keeps precision in integer arithmetic: with sizes 854
            // and 427, x 101 gives 101*854/427 = 202.
            return new int[] {
                (widget.getX() + widget.getWidth() / 2) * window.method_4480() / window.method_4486(),
                (widget.getY() + widget.getHeight() / 2) * window.method_4507() / window.method_4502()};
        });
        // %1 names the first window the search found, so the move is relative to the game window.
        run("search", "--sync", "--name", "^Minecraft", "mousemove", "--window", "%1",
                String.valueOf(at[0]), String.valueOf(at[1]), "click", "1");
    }

    private static void run(String... args) {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            // inheritIO puts xdotool's own output in the test log; a nonzero exit fails the test.
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new AssertionError("xdotool failed: " + String.join(" ", command));
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
