// Stand-in for FML's ModContainer: a loaded mod, its info and its extension points.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** A loaded mod; keeps the extension points (e.g. a config screen factory) the mod registers. */
public class ModContainer {

    private final ModInfo info;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }

    @Override
    public String toString() {
        return info.getModId() + " " + info.getVersion();
    }

    /** Stands in for IModInfo: {@code getVersion().toString()} gives e.g. "0.1.1". */
    public record ModInfo(String getModId, String getVersion) {}
}
