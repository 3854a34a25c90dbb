// Stand-in for Mojang's Brigadier StringReader (Brigadier is not served here).
package com.mojang.brigadier;

/** A cursor over a command string. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string == null ? "" : string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public void skip() {
        cursor++;
    }
}
