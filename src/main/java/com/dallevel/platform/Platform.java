package com.dallevel.platform;

/**
 * Holds the {@link CBDPlatform} binding that the loader entrypoint installs.
 */
public final class Platform {

    private static volatile CBDPlatform current;

    private Platform() {
    }

    public static void set(CBDPlatform platform) {
        current = platform;
    }

    /** @throws IllegalStateException before a loader entrypoint has set the binding */
    public static CBDPlatform get() {
        CBDPlatform platform = current;
        if (platform == null) {
            throw new IllegalStateException("No CBD platform binding has been set");
        }
        return platform;
    }
}
