// Stand-in for Minecraft 1.21.1's TextRenderer (class_327, Mojang "Font"): measures only, there is no font.
package net.minecraft;

/** Fixed-width text metrics: 6 GUI pixels per character, 9 pixels high. */
public class class_327 {
    /** fontHeight. */
    public final int field_2000 = 9;

    /** getWidth of a string. */
    public int method_1727(String text) {
        // Vanilla sums per-glyph advances instead.
        return text == null ? 0 : 6 * text.codePointCount(0, text.length());
    }
}
