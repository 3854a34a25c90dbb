// Stand-in for Mojang's Brigadier CommandContext.
package com.mojang.brigadier.context;

import java.util.Map;

/** What a running command sees: its source, the whole input and the argument values by name. */
public record CommandContext<S>(S getSource, String getInput, Map<String, String> arguments) {

    /** The text given for argument {@code name}. */
    public <V> V getArgument(String name, Class<V> type) {
        // An unknown name gives null here; Brigadier throws IllegalArgumentException.
        return type.cast(arguments.get(name));
    }
}
