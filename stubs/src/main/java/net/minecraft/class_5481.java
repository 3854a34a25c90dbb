// Stand-in for Minecraft 1.21.1's OrderedText (class_5481, Mojang "FormattedCharSequence").
package net.minecraft;

/** A sequence of styled code points, walked with a visitor. */
@FunctionalInterface
public interface class_5481 {

    /** Receives one code point; returning false stops the walk. */
    @FunctionalInterface
    interface CharVisitor {
        boolean accept(int index, class_2583 style, int codePoint);
    }

    /** Walks every code point; false when the visitor stopped early. */
    boolean accept(CharVisitor visitor);
}
