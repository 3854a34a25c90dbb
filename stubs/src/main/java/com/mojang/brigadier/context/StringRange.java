// Stand-in for Mojang's Brigadier StringRange.
package com.mojang.brigadier.context;

/** A [start, end) range of positions in the command input. */
public record StringRange(int start, int end) {

    public static StringRange at(int position) {
        return new StringRange(position, position);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
