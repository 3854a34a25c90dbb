package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.config.ConfigManager;

/**
 * The rules this mod will not break when it comes to the network.
 *
 * <p>Opening a port is only allowed when the player has personally asked for it. Binding goes
 * through {@link #mayBind(boolean)}, so the rule is answered in one place instead of at each
 * call site.
 */
public final class NetworkPolicy {

    /** The default listening port. */
    public static final int DEFAULT_PORT = 25570;

    /** Why anything listens on the network at all, in words a player can read. */
    public static final String PORT_EXPLANATION =
            "This port lets your phone's browser reach the game over your local Wi-Fi. Nothing is "
                    + "opened until you press Start, and it closes when the game does.";

    private NetworkPolicy() {}

    /**
     * May this mod open a listening socket without the player pressing Start?
     *
     * <p>Always {@code false}. It is a method rather than a constant so that callers read as a
     * question.
     */
    public static boolean mayStartAutomatically() {
        return false;
    }

    /**
     * May the server bind a port for this caller?
     *
     * <p>True only when the player asked for it.
     */
    public static boolean mayBind(boolean playerRequested) {
        // A player request always wins; otherwise the answer falls back to mayStartAutomatically,
        // so that method is the only way a port could be bound without the player asking.
        if (playerRequested) return true;
        return mayStartAutomatically();
    }

    // ---- debug logging ------------------------------------------------------
    //
    // Network events can be logged for troubleshooting. This is controlled by the config and
    // only written when debug logging is switched on.

    /** Is the network transport emitting debug output? */
    public static boolean debugLoggingEnabled() {
        return ConfigManager.settings().debugLogging;
    }

    /**
     * Log a network event at INFO, but only when debug logging is on.
     *
     * <p>Callers must never hand this a PIN or a session token.
     */
    public static void debug(String message, Object... arguments) {
        // Checked before anything is formatted. The setting is read on every call, so switching it
        // applies from the next event.
        if (!debugLoggingEnabled()) return;
        CBD.LOG.info("[net] " + message, arguments);
    }

    /** Always log that the listener came up. */
    public static void logBind(String url) {
        // Unlike debug, this is not gated by the config. The bind and unbind lines are always
        // written.
        CBD.LOG.info("CBD is listening on {} (started by the player)", url);
    }

    /** Always log that it went down again. */
    public static void logUnbind() {
        CBD.LOG.info("CBD has stopped listening");
    }
}
