// Stand-in for Mojang's Brigadier CommandNode and its builders (literal words, plus a greedy string argument).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.Map;
import java.util.TreeMap;

/**
 * A node of the command tree, built fluently: {@code literal("time").then(literal("set").then(...))}.
 * A literal matches one word; a greedy argument takes the rest of the input as its value.
 */
public class CommandNode<S> {
    private final String name;
    private final boolean greedy;
    /**
     * Children are kept in name order here; Brigadier keeps them in insertion order.
     */
    private final Map<String, CommandNode<S>> children = new TreeMap<>();
    private Command<S> command;

    private CommandNode(String name, boolean greedy) {
        this.name = name;
        this.greedy = greedy;
    }

    /** A literal word (the root has the empty name). */
    public static <S> CommandNode<S> literal(String name) {
        return new CommandNode<>(name, false);
    }

    /** An argument named {@code name} taking the rest of the input. */
    public static <S> CommandNode<S> greedyString(String name) {
        return new CommandNode<>(name, true);
    }

    /** Adds a child, merging into an existing one of the same name. */
    public CommandNode<S> then(CommandNode<S> child) {
        CommandNode<S> existing = children.putIfAbsent(child.name, child);
        if (existing != null) {
            existing.command = child.command != null ? child.command : existing.command;
            child.children.values().forEach(existing::then);
        }
        return this;
    }

    public CommandNode<S> executes(Command<S> value) {
        command = value;
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean isGreedy() {
        return greedy;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** Children by name, in name order. */
    public Map<String, CommandNode<S>> getChildren() {
        return children;
    }
}
