// Stand-in for Mojang's Brigadier Suggestions.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

import java.util.List;

/** Suggestions that all replace the same range of the input. */
public record Suggestions(StringRange getRange, List<Suggestion> getList) {

    public boolean isEmpty() {
        return getList.isEmpty();
    }
}
