// Stand-in for FML's FMLPaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Well-known directories; the game dir is system property {@code standin.gameDir} (default {@code run}). */
public enum FMLPaths {
    /**
     * Only CONFIGDIR exists here; FML's enum also has GAMEDIR, MODSDIR and others.
     */
    CONFIGDIR;

    public Path get() {
        return Path.of(System.getProperty("standin.gameDir", "run"), "config").toAbsolutePath();
    }
}
