package com.dallevel.platform;

import java.nio.file.Path;

/**
 * What the common code asks of the loader it runs under.
 */
public interface CBDPlatform {

    /** The loader's name as shown to the player, e.g. "Fabric". */
    String loaderName();

    /** The mod's version from the loader's metadata. */
    String modVersion();

    /** The game's config directory; CBD keeps its files in a "cbd" folder inside it. */
    Path configDir();

    boolean isModLoaded(String modId);

    /** Whether the game runs in a development environment. */
    boolean isDevelopment();
}
