// Stand-in for Fabric Loader's FabricLoader: game/config directories, dev flag and the loaded mods.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The loader singleton. Game dir is system property {@code standin.gameDir} (default {@code run}); development mode
 * is property {@code fabric.development}. Mods are added by the Fabric stand-in launcher.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("standin.gameDir", "run"), "config").toAbsolutePath();
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Plain launcher member: records a loaded mod; its toString is "id version". */
    public ModContainer addMod(String id, String version) {
        Mod mod = new Mod(id, version);
        mods.put(id, mod);
        return mod;
    }

    private record Mod(String getId, String getFriendlyString) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String toString() {
            return getId + " " + getFriendlyString;
        }
    }
}
