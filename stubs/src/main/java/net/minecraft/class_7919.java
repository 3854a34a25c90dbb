// Stand-in for Minecraft 1.21.1's Tooltip (class_7919).
package net.minecraft;

/** A widget's hover text. */
public final class class_7919 {
    private final class_2561 text;

    private class_7919(class_2561 text) {
        this.text = text;
    }

    /** Tooltip.of(text). */
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }

    public class_2561 getText() {
        return text;
    }
}
