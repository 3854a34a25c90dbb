// Stand-in for Minecraft 1.21.1's Style (class_2583): colour and the five flags, immutable.
package net.minecraft;

/**
 * How a piece of text looks. Unset attributes (null) are inherited from the parent style when a
 * text is visited. Plain withers: {@code withColor}, {@code withBold}.
 */
public record class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined,
        Boolean strikethrough, Boolean obfuscated) {
    /** EMPTY: nothing set. */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    /** getColor: null when unset. */
    public class_5251 method_10973() {
        return color;
    }

    /** isBold. */
    public boolean method_10984() {
        return Boolean.TRUE.equals(bold);
    }

    /** isItalic. */
    public boolean method_10966() {
        return Boolean.TRUE.equals(italic);
    }

    /** isUnderlined. */
    public boolean method_10965() {
        return Boolean.TRUE.equals(underlined);
    }

    /** isStrikethrough. */
    public boolean method_10986() {
        return Boolean.TRUE.equals(strikethrough);
    }

    /** isObfuscated. */
    public boolean method_10987() {
        return Boolean.TRUE.equals(obfuscated);
    }

    public class_2583 withColor(int rgb) {
        return new class_2583(class_5251.of(rgb), bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 withBold(Boolean value) {
        return new class_2583(color, value, italic, underlined, strikethrough, obfuscated);
    }

    /** This style with every unset attribute taken from {@code parent}. */
    public class_2583 withParent(class_2583 parent) {
        // Minecraft's Style also carries click, hover, insertion and font; this stub merges only
        // colour and the five flags.
        return parent == null ? this : new class_2583(color != null ? color : parent.color, or(bold, parent.bold),
                or(italic, parent.italic), or(underlined, parent.underlined),
                or(strikethrough, parent.strikethrough), or(obfuscated, parent.obfuscated));
    }

    private static Boolean or(Boolean own, Boolean inherited) {
        return own != null ? own : inherited;
    }
}
