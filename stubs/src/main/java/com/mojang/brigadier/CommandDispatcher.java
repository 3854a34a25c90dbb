// Stand-in for Mojang's Brigadier CommandDispatcher: literal trees, parse, execute, suggestions.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Holds the command tree; parses and runs commands and suggests the word at a cursor. */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = CommandNode.literal("");

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command tree, merging with one of the same name. */
    public void register(CommandNode<S> command) {
        root.then(command);
    }

    /** Matches space-separated words from the reader's cursor, stopping at the first that does not match. */
    public ParseResults<S> parse(StringReader reader, S source) {
        String input = reader.getString();
        int start = reader.getCursor();
        int end = start;
        List<CommandNode<S>> nodes = new ArrayList<>();
        Map<String, String> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (end < input.length() && (end == start || input.charAt(end) == ' ')) {
            int from = end == start ? start : end + 1;
            int space = input.indexOf(' ', from);
            CommandNode<S> next = node.getChildren().get(input.substring(from, space < 0 ? input.length() : space));
            // Only a greedy node acts as an argument, taking the rest of the line as one string;
            // Brigadier parses typed arguments.
            if (next == null || next.isGreedy()) {
                next = node.getChildren().values().stream().filter(CommandNode::isGreedy).findFirst().orElse(null);
                space = -1;
                if (next == null) {
                    break;
                }
                arguments.put(next.getName(), input.substring(from));
            }
            nodes.add(next);
            node = next;
            end = space < 0 ? input.length() : space;
        }
        // Moves the caller's reader; Brigadier parses a copy and leaves the given reader's cursor
        // where it was.
        reader.setCursor(end);
        return new ParseResults<>(input, start, end, List.copyOf(nodes), Map.copyOf(arguments), source);
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(new StringReader(command), source));
    }

    /** Runs the last matched node's command; fails when input is left over or that node has none. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String text = parse.input().substring(parse.start());
        if (parse.nodes().isEmpty()) {
            throw new CommandSyntaxException("Unknown command: " + text);
        }
        Command<S> command = parse.nodes().get(parse.nodes().size() - 1).getCommand();
        if (parse.end() < parse.input().length() || command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + text);
        }
        return command.run(new CommandContext<>(parse.source(), parse.input(), parse.arguments()));
    }

    /**
     * The children of the node reached by the whole words before {@code cursor} whose names start
     * with the partial word at the cursor; the range covers that partial word (positions in the
     * parsed input).
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        String input = parse.input();
        int position = Math.min(cursor, input.length());
        CommandNode<S> node = position < parse.start() ? null : root;
        int from = parse.start();
        List<Suggestion> list = new ArrayList<>();
        for (int space = input.indexOf(' ', from); node != null && space >= 0 && space < position;
                space = input.indexOf(' ', from)) {
            node = node.getChildren().get(input.substring(from, space));
            from = space + 1;
        }
        StringRange range = new StringRange(from, position);
        for (CommandNode<S> child : node == null ? List.<CommandNode<S>>of() : node.getChildren().values()) {
            if (!child.isGreedy() && child.getName().startsWith(input.substring(from, position))) {
                list.add(new Suggestion(range, child.getName()));
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(list.isEmpty() ? StringRange.at(position) : range,
                List.copyOf(list)));
    }
}
