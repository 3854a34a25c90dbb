package com.dallevel.client;

import com.dallevel.CBD;
import com.dallevel.net.Messages;
import com.dallevel.net.SessionManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2172;
import net.minecraft.class_310;

/**
 * Builds command suggestions for the phone's command bar, asking the game's
 * own brigadier tree.
 *
 * <p>Suggestions arrive asynchronously (a future); the result is broadcast to
 * every viewer, so several devices typing at once simply see the newest reply.
 */
public final class CommandSuggest {
    /** Upper bound on suggestions sent to the phone. */
    private static final int MAX_SUGGESTIONS = 24;

    private CommandSuggest() {
    }

    /**
     * Requests suggestions for the text at {@code cursor}. Text that is not a
     * command clears the panel instead; without a connected player nothing happens.
     */
    public static void request(String text, int cursor) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1724.field_3944 == null) {
            return;
        }
        if (text == null || !text.startsWith("/")) {
            // An empty list with range 0..0 tells viewers to clear their suggestion panel.
            broadcast(List.of(), 0, 0);
            return;
        }
        // Clamps out-of-range cursors, e.g. cursor 50 on "/give" becomes 5.
        int position = Math.clamp(cursor, 0, text.length());
        try {
            CommandDispatcher<class_2172> dispatcher = mc.field_1724.field_3944.method_2886();
            // The reader spans the whole text including the slash, so positions match the phone's
            // cursor.
            StringReader reader = new StringReader(text);
            // Skip the leading slash.
            reader.skip();
            ParseResults<class_2172> parse = dispatcher.parse(reader, mc.field_1724.field_3944.method_2875());
            // The result arrives later on whatever thread completes the future; broadcast happens
            // from there.
            dispatcher.getCompletionSuggestions(parse, position)
                    .thenAccept(CommandSuggest::onSuggestions)
                    .exceptionally(error -> {
                        CBD.LOG.debug("Command suggestions failed", error);
                        return null;
                    });
        } catch (Exception e) {
            CBD.LOG.debug("Could not build command suggestions for {}", text, e);
        }
    }

    private static void onSuggestions(Suggestions suggestions) {
        if (suggestions == null || suggestions.isEmpty()) {
            broadcast(List.of(), 0, 0);
            return;
        }
        List<String> texts = new ArrayList<>();
        for (Suggestion suggestion : suggestions.getList()) {
            // Caps at MAX_SUGGESTIONS while keeping the dispatcher's order.
            if (texts.size() >= MAX_SUGGESTIONS) {
                break;
            }
            texts.add(suggestion.getText());
        }
        // The range tells the phone which part of its text the suggestions replace.
        broadcast(texts, suggestions.getRange().getStart(), suggestions.getRange().getEnd());
    }

    private static void broadcast(List<String> suggestions, int start, int end) {
        if (SessionManager.authenticatedCount() == 0) {
            return;
        }
        SessionManager.broadcastJson(Messages.suggestions(suggestions, start, end));
    }
}
