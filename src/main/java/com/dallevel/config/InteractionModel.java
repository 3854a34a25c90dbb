package com.dallevel.config;

/** How a touch is turned into player input. */
public enum InteractionModel {
    /** Tap the world directly; hold to mine what is under the finger. */
    TOUCH("Touch", "Tap the world directly. Hold to mine what's under your finger."),
    /** Crosshair plus explicit attack/use buttons; taps still target what is touched. */
    CLASSIC("Classic", "Crosshair plus attack/use buttons. Taps still target what you touch."),
    /** Everything targets the centre crosshair. */
    CROSSHAIR("Crosshair", "Everything targets the centre crosshair, like mouse and keyboard.");

    private final String displayName;
    private final String description;

    InteractionModel(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    /** True for the finger-aimed models. */
    public boolean picksAtFinger() {
        // CLASSIC counts as finger-aimed too, since its taps still target what is touched.
        return this != CROSSHAIR;
    }

    /** Case-insensitive lookup by constant name, or {@code fallback} if none matches. */
    public static InteractionModel byName(String name, InteractionModel fallback) {
        // Names are compared with the enum constant names (TOUCH, CLASSIC, CROSSHAIR), not the
        // display names.
        if (name == null) {
            return fallback;
        }
        for (InteractionModel m : values()) {
            if (m.name().equalsIgnoreCase(name)) {
                return m;
            }
        }
        return fallback;
    }
}
