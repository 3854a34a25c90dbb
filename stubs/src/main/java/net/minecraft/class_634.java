// Stand-in for Minecraft 1.21.1's ClientPlayNetworkHandler (class_634, Mojang "ClientPacketListener").
package net.minecraft;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;

/**
 * The player's connection, without a server: chat comes straight back into the chat HUD as
 * "&lt;Player&gt; message" (the name yellow and bold); commands run on a local brigadier tree
 * (gamemode, time set, weather, say, help), which report into chat, errors in red.
 */
public class class_634 {
    private final class_310 client;
    private final CommandDispatcher<class_2172> dispatcher = new CommandDispatcher<>();
    private final class_2172 source = this::show;

    public volatile String lastChat;
    public volatile String lastCommand;
    public volatile long timeOfDay = 1000;

    public class_634(class_310 client) {
        this.client = client;
        for (String mode : new String[] {"survival", "creative", "adventure", "spectator"}) {
            register(literal("gamemode").then(literal(mode).executes(run(() -> { },
                    "Set own game mode to " + Character.toUpperCase(mode.charAt(0)) + mode.substring(1) + " Mode"))));
        }
        String[] times = {"day", "1000", "noon", "6000", "night", "13000", "midnight", "18000"};
        for (int i = 0; i < times.length; i += 2) {
            long time = Long.parseLong(times[i + 1]);
            register(literal("time").then(literal("set").then(literal(times[i])
                    .executes(run(() -> timeOfDay = time, "Set the time to " + time)))));
        }
        for (String kind : new String[] {"clear", "rain", "thunder"}) {
            register(literal("weather").then(literal(kind).executes(run(() -> { },
                    "Set the weather to " + kind))));
        }
        register(literal("say").then(CommandNode.<class_2172>greedyString("message").executes(c -> {
            c.getSource().sendFeedback(class_2561.method_43470("[Player] " + c.getArgument("message", String.class)));
            return 1;
        })));
        register(literal("help").executes(c -> {
            c.getSource().sendFeedback(class_2561.method_43470("Commands: /"
                    + String.join(", /", dispatcher.getRoot().getChildren().keySet())));
            return 1;
        }));
    }

    private void register(CommandNode<class_2172> command) {
        dispatcher.register(command);
    }

    private static CommandNode<class_2172> literal(String name) {
        return CommandNode.literal(name);
    }

    private Command<class_2172> run(Runnable effect, String feedback) {
        return c -> {
            effect.run();
            c.getSource().sendFeedback(class_2561.method_43470(feedback));
            return 1;
        };
    }

    /** sendChatMessage: echoes "&lt;Player&gt; message" into the chat HUD. */
    public void method_45729(String message) {
        lastChat = message;
        show(class_2561.method_43470("<").append(class_2561.method_43470("Player").withColor(0xFFFF55).bold())
                .append("> " + message));
    }

    /** sendChatCommand (without the slash): runs it; an error is shown in red. */
    public void method_45730(String command) {
        lastCommand = command;
        // Runs on the local tree and shows errors in chat; Minecraft sends the command to the
        // server.
        try {
            dispatcher.execute(command, source);
        } catch (Exception e) {
            show(class_2561.method_43470(String.valueOf(e.getMessage())).withColor(0xFF5555));
        }
    }

    /** getCommandDispatcher. */
    public CommandDispatcher<class_2172> method_2886() {
        return dispatcher;
    }

    /** getCommandSource. */
    public class_2172 method_2875() {
        return source;
    }

    private void show(class_2561 line) {
        if (client != null && client.chatHud != null) {
            client.chatHud.method_1812(line);
        }
    }
}
