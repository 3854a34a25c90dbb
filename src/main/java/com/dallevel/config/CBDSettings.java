package com.dallevel.config;

import com.dallevel.net.NetworkPolicy;

/**
 * Every global (non-layout) CBD setting, in one place.
 *
 * <p>Persisted to {@code <config>/cbd/settings.json}.
 */
public class CBDSettings {

    /** Schema version of {@code settings.json}; lets old files be migrated on load. */
    public int configVersion = 0;

    // --- Connection -----------------------------------------------------
    public boolean autoStart = false;
    public int port = NetworkPolicy.DEFAULT_PORT;
    public String bindAddress = "0.0.0.0";
    public boolean requirePin = true;
    public String pin = "";
    public boolean lanOnly = true;
    public boolean upnpEnabled = false;
    public int maxClients = 2;

    // --- Streaming quality ---------------------------------------------
    public int maxFps = 60;
    /** Base resolution multiplier. (0.2 - 1.0) */
    public float resolutionScale = 0.6f;
    /** Maximum frame height in pixels. (240 - 2160) */
    public int maxHeight = 900;
    /**
     * Clamped to 10..95 by sanitise.
     */
    public int quality = 62;
    public boolean adaptiveQuality = true;
    public boolean pauseWhenMinimised = true;

    // --- Interaction ----------------------------------------------------
    public InteractionModel interactionModel = InteractionModel.TOUCH;
    public float lookSensitivity = 1.0f;
    public boolean invertLook = false;
    /**
     * Clamped to 0.0..0.9.
     */
    public float lookSmoothing = 0.25f;
    /**
     * Clamped to 0..1000 ms; 0 means mining starts straight away.
     */
    public int holdToMineDelayMs = 120;
    /**
     * Clamped to 150..1500 ms.
     */
    public int longPressMs = 400;
    public boolean tapHotbarInVideo = true;
    public boolean showHotbarTouchGuide = true;
    public boolean haptics = true;

    // --- Layouts ----------------------------------------------------------
    public String activeLayout = "Default";
    public boolean snapToGrid = true;
    public boolean showStatusBadge = true;

    // --- Advanced ---------------------------------------------------------
    public boolean debugLogging = false;
    public boolean showDebugOverlay = true;
    /** Show the CBD GUI bar. */
    public boolean showGuiBar = true;
    /** Stop the game drawing its chat panel while CBD is open. */
    public boolean hideGameChat = true;
    /** Blank out the displayed server address. */
    public boolean hideAddress = true;
    /** Keep frames coming while the game window is unfocused. */
    public boolean streamWhenUnfocused = true;

    /** Where the in-game reading view appears: TOP_LEFT, BOTTOM_LEFT, TOP_RIGHT, BOTTOM_RIGHT. */
    public String chatAnchor = "TOP_LEFT";
    /** Width of that panel as a fraction of the game window. (0.18 - 0.95) */
    public float chatWidth = 0.42f;
    /** Height of that panel as a fraction of the game window. (0.12 - 0.90) */
    public float chatHeight = 0.30f;

    /** Clamp every value into a sane range so a hand-edited file can't break the mod. */
    public void sanitise() {
        // Math.clamp with float arguments needs Java 21; this is the only range check port gets,
        // so 0 or a negative value becomes 1024.
        port = Math.clamp(port, 1024, 65535);
        chatWidth = Math.clamp(chatWidth, 0.18f, 0.95f);
        chatHeight = Math.clamp(chatHeight, 0.12f, 0.90f);
        // The fallback is BOTTOM_LEFT, not the TOP_LEFT field default, so a blanked anchor does
        // not land where a fresh file would put it.
        if (chatAnchor == null || chatAnchor.isBlank()) {
            chatAnchor = "BOTTOM_LEFT";
        }
        if (bindAddress == null || bindAddress.isBlank()) {
            bindAddress = "0.0.0.0";
        }
        // Only null is replaced here; a blank PIN survives sanitise and is filled with a generated
        // one by ConfigManager when settings load.
        if (pin == null) {
            pin = "";
        }
        maxClients = Math.clamp(maxClients, 1, 8);
        maxFps = Math.clamp(maxFps, 10, 144);
        resolutionScale = Math.clamp(resolutionScale, 0.2f, 1.0f);
        maxHeight = Math.clamp(maxHeight, 240, 2160);
        quality = Math.clamp(quality, 10, 95);
        // Gson leaves an enum null when the name in the file matches no constant, so an unknown
        // model name falls back to TOUCH here.
        if (interactionModel == null) {
            interactionModel = InteractionModel.TOUCH;
        }
        lookSensitivity = Math.clamp(lookSensitivity, 0.1f, 5.0f);
        lookSmoothing = Math.clamp(lookSmoothing, 0.0f, 0.9f);
        holdToMineDelayMs = Math.clamp(holdToMineDelayMs, 0, 1000);
        longPressMs = Math.clamp(longPressMs, 150, 1500);
        // Whether the name matches an existing layout is not checked here; ConfigManager repoints
        // it once layouts are loaded.
        if (activeLayout == null || activeLayout.isBlank()) {
            activeLayout = "Default";
        }
    }
}
