// Stand-in for Mojang's Brigadier Suggestion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

/** One suggested text replacing {@code getRange()} of the input. */
public record Suggestion(StringRange getRange, String getText) {
}
