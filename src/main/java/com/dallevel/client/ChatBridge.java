package com.dallevel.client;

import com.dallevel.CBD;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.Messages;
import com.dallevel.net.SessionManager;
import com.google.gson.JsonArray;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Bridges the in-game chat with the phone: live chat lines in, typed chat
 * lines out.
 *
 * <p>Text from the phone beginning with {@code /} is sent as a command without
 * the slash; anything else is sent as a chat message.</p>
 */
public final class ChatBridge {
    /** Keep the last hundred chat lines for late-joining devices. */
    private static final int HISTORY_SIZE = 100;

    /**
     * Access is guarded by synchronizing on the deque, since history may be read from network
     * threads.
     */
    private static final Deque<JsonArray> HISTORY = new ArrayDeque<>();

    private ChatBridge() {
    }

    /** Records a game chat line and forwards it to the phone. */
    public static void onMessage(class_2561 message) {
        if (message == null) {
            return;
        }
        JsonArray runs;
        try {
            // A formatting failure drops only this line; it is never stored or sent.
            runs = ChatFormat.toRuns(message);
        } catch (Exception e) {
            CBD.LOG.debug("Could not format a chat line for the phone", e);
            return;
        }
        // Lines with no visible text are neither stored nor broadcast.
        if (runs.isEmpty()) {
            return;
        }
        synchronized (HISTORY) {
            HISTORY.addLast(runs);
            // Trims oldest first, keeping at most HISTORY_SIZE lines; the 101st line evicts the
            // first.
            while (HISTORY.size() > HISTORY_SIZE) {
                HISTORY.removeFirst();
            }
        }
        if (SessionManager.authenticatedCount() > 0) {
            SessionManager.broadcastJson(Messages.chatLine(runs));
        }
    }

    /** A snapshot of the recent history, oldest first. */
    public static List<JsonArray> history() {
        synchronized (HISTORY) {
            // A copy is returned so callers can iterate outside the lock.
            return new ArrayList<>(HISTORY);
        }
    }

    /** Whether the local chat HUD should be hidden (CBD is being used). */
    public static boolean shouldHideVanillaChat() {
        return SessionManager.authenticatedCount() > 0 && ConfigManager.settings().hideGameChat;
    }

    public static void clear() {
        synchronized (HISTORY) {
            HISTORY.clear();
        }
    }

    /**
     * Sends text typed on the phone. Commands dispatch; chat sends. No-op when
     * there is no connected player or the text is blank.
     */
    public static void send(String text) {
        class_310 mc = class_310.method_1551();
        // Without a player and its connection there is nowhere to send, so the text is dropped
        // silently.
        if (mc.field_1724 == null || mc.field_1724.field_3944 == null) {
            return;
        }
        // Throws on null text; callers must pass a non-null string.
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        try {
            if (trimmed.startsWith("/")) {
                // "/" alone becomes an empty command string and is still sent.
                mc.field_1724.field_3944.method_45730(trimmed.substring(1));
            } else {
                mc.field_1724.field_3944.method_45729(trimmed);
            }
        } catch (Exception e) {
            CBD.LOG.error("Could not send chat from a remote device", e);
        }
    }
}
