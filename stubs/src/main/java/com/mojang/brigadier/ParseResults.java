// Stand-in for Mojang's Brigadier ParseResults.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

/**
 * A parsed command: the whole input, where parsing started and stopped, the nodes matched in
 * order, the argument values and the source to run it for.
 */
public record ParseResults<S>(String input, int start, int end, List<CommandNode<S>> nodes,
        Map<String, String> arguments, S source) {
}
