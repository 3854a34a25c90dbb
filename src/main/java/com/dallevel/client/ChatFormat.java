/*
 * Turns styled game text into a JSON array of run objects for the phone, each holding its text
 * under "t" plus an optional "c" colour and "b", "i", "u", "s", "o" flags. The first toRuns adds
 * one run per non-empty piece its visitor reports, while the second walks code points and merges
 * neighbours whose look matches. runOf builds every run and sameLook decides merges, and both
 * entry points return an empty array for null input.
 */
package com.dallevel.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5251;
import net.minecraft.class_5481;

/**
 * Converts vanilla text into colour-run JSON for the phone.
 */
public final class ChatFormat {
    private ChatFormat() {
    }

    /** @return an array of {@code {"t": text, "c": "#rrggbb", "b": bold, "i": italic, ...}} */
    public static JsonArray toRuns(class_2561 message) {
        JsonArray runs = new JsonArray();
        if (message == null) {
            return runs;
        }
        message.method_27658((style, text) -> {
            if (!text.isEmpty()) {
                runs.add(runOf(style, text));
            }
            return Optional.empty();
        }, class_2583.field_24360);
        return runs;
    }

    /**
     * Converts an already-resolved character sequence, merging consecutive
     * characters with the same look into one run.
     */
    public static JsonArray toRuns(class_5481 sequence) {
        JsonArray runs = new JsonArray();
        if (sequence == null) {
            return runs;
        }
        StringBuilder current = new StringBuilder();
        // A one-element array, because the lambda below may only capture effectively final locals;
        // it holds the style of the characters now buffered in current.
        class_2583[] currentStyle = {null};
        sequence.accept((index, style, codePoint) -> {
            // A buffered run is flushed only when the look changes, so red "ab" followed by blue
            // "c" gives two runs, "ab" and "c", while styles differing only in properties sameLook
            // ignores stay merged.
            if (currentStyle[0] != null && !sameLook(currentStyle[0], style) && current.length() > 0) {
                runs.add(runOf(currentStyle[0], current.toString()));
                current.setLength(0);
            }
            currentStyle[0] = style;
            current.appendCodePoint(codePoint);
            return true;
        });
        // Flushes the last buffered run, which the loop never emits itself; an empty sequence
        // leaves currentStyle null and the array empty.
        if (current.length() > 0 && currentStyle[0] != null) {
            runs.add(runOf(currentStyle[0], current.toString()));
        }
        return runs;
    }

    private static JsonObject runOf(class_2583 style, String text) {
        JsonObject run = new JsonObject();
        run.addProperty("t", text);
        class_5251 colour = style.method_10973();
        if (colour != null) {
            // Masking keeps the low 24 bits, so the hex is six digits: 0xFF5555 gives "#FF5555"
            // and 0x55 gives "#000055".
            run.addProperty("c", String.format("#%06X", colour.method_27716() & 0xFFFFFF));
        }
        // Flags are written only when true, so a missing key means false to the reader.
        if (style.method_10984()) {
            run.addProperty("b", true);
        }
        if (style.method_10966()) {
            run.addProperty("i", true);
        }
        if (style.method_10965()) {
            run.addProperty("u", true);
        }
        if (style.method_10986()) {
            run.addProperty("s", true);
        }
        if (style.method_10987()) {
            run.addProperty("o", true);
        }
        return run;
    }

    /**
     * Compares exactly the colour and five flags runOf writes, so merged characters would have
     * produced identical run JSON.
     */
    private static boolean sameLook(class_2583 a, class_2583 b) {
        return Objects.equals(a.method_10973(), b.method_10973())
                && a.method_10984() == b.method_10984()
                && a.method_10966() == b.method_10966()
                && a.method_10965() == b.method_10965()
                && a.method_10986() == b.method_10986()
                && a.method_10987() == b.method_10987();
    }
}
