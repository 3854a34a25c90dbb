package com.dallevel.config;

import com.dallevel.CBD;
import com.dallevel.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Loads, saves and validates every CBD configuration file.
 *
 * <p>Files live under {@code <config>/cbd/}:
 * <pre>
 *   settings.json      global settings
 *   layouts/*.json     one file per control layout
 * </pre>
 *
 * <p>Every write goes to a {@code .tmp} file first and is then moved over the target, so an
 * interrupted save does not leave a half-written config.
 */
public final class ConfigManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Path root;
    private static Path layoutDir;

    private static CBDSettings settings = new CBDSettings();
    private static final Map<String, ControlLayout> LAYOUTS = new LinkedHashMap<>();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    private static final int CONFIG_VERSION = 1;

    private ConfigManager() {
    }

    /** Create the config directories and load (or create) all files. */
    public static void load() {
        root = Platform.get().configDir().resolve("cbd");
        layoutDir = root.resolve("layouts");
        try {
            Files.createDirectories(layoutDir);
        } catch (IOException e) {
            CBD.LOG.error("Could not create {}", layoutDir, e);
        }
        // Settings must load before layouts, because loadLayouts checks settings.activeLayout
        // against the layouts it finds.
        loadSettings();
        loadLayouts();
    }

    // --- Settings --------------------------------------------------------

    private static void loadSettings() {
        Path file = root.resolve("settings.json");
        CBDSettings loaded = null;
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                loaded = GSON.fromJson(r, CBDSettings.class);
            } catch (IOException | JsonSyntaxException e) {
                CBD.LOG.error("settings.json is unreadable, falling back to defaults", e);
            }
        }
        settings = loaded != null ? loaded : new CBDSettings();
        // Migration runs before sanitise, so it sees the values exactly as they were stored in the
        // file.
        migrate(settings, loaded != null);
        settings.sanitise();
        // A new install, or a file with an empty PIN, gets a random four-digit PIN that is written
        // back straight away.
        if (settings.pin == null || settings.pin.isBlank()) {
            settings.pin = generatePin();
        }
        // The file is always rewritten on load, so defaults, clamped values and the new
        // configVersion reach disk even if nothing was edited.
        writeSettings();
    }

    /**
     * Bring an older config file up to the current schema.
     *
     * <p>Fields added since the file was written already come out as their defaults. This only
     * exists for the cases where the *meaning* has to change, not just the shape.
     */
    private static void migrate(CBDSettings settings, boolean fromDisk) {
        // Defaults already follow the current schema, so only stamp the version. An unreadable
        // file also arrives here as not-from-disk.
        if (!fromDisk) {
            settings.configVersion = CONFIG_VERSION;
            return;
        }
        if (settings.configVersion < 1) {
            if (settings.autoStart) {
                CBD.LOG.info("CBD no longer opens its port on launch. "
                        + "Press Start on the CBD screen (F6) when you want to connect a device.");
            }
            // Existing installs are switched over to the manual default.
            settings.autoStart = false;
        }
        settings.configVersion = CONFIG_VERSION;
    }

    private static void loadLayouts() {
        LAYOUTS.clear();
        if (Files.isDirectory(layoutDir)) {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(layoutDir, "*.json")) {
                for (Path file : files) {
                    try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        ControlLayout layout = GSON.fromJson(r, ControlLayout.class);
                        if (layout != null) {
                            layout.sanitise();
                            // Layouts are keyed by their stored name, not their file name; if two
                            // files hold the same name, the one read last wins.
                            LAYOUTS.put(layout.name, layout);
                        }
                    } catch (IOException | JsonSyntaxException e) {
                        CBD.LOG.error("Skipping unreadable layout {}", file.getFileName(), e);
                    }
                }
            } catch (IOException e) {
                CBD.LOG.error("Could not list {}", layoutDir, e);
            }
        }
        // This also runs when every file was unreadable. The presets are then written under their
        // own names and do not overwrite those files unless the names match.
        if (LAYOUTS.isEmpty()) {
            // No layouts on disk: drop in the built-in layouts so there is something to use.
            for (ControlLayout preset : List.of(DefaultLayouts.bedrock(), DefaultLayouts.arrows(), DefaultLayouts.minimal())) {
                LAYOUTS.put(preset.name, preset);
                saveLayoutFile(preset);
            }
            CBD.LOG.info("Created default control layouts in {}", layoutDir);
        }
        if (!LAYOUTS.containsKey(settings.activeLayout)) {
            // LAYOUTS is never empty here, so next() cannot throw; the first layout in listing
            // order becomes active.
            settings.activeLayout = LAYOUTS.keySet().iterator().next();
        }
    }

    public static CBDSettings settings() {
        return settings;
    }

    public static void saveSettings() {
        writeSettings();
        // Listeners run only on explicit saves; writeSettings alone does not notify them.
        fireChange();
    }

    private static void writeSettings() {
        settings.sanitise();
        write(root.resolve("settings.json"), settings);
    }

    public static void applySettings(CBDSettings incoming) {
        if (incoming == null) {
            return;
        }
        // The incoming settings never replace the current PIN.
        incoming.pin = settings.pin;
        settings = incoming;
        saveSettings();
    }

    // --- PIN -------------------------------------------------------------

    public static String generatePin() {
        // %04d keeps leading zeros, so 7 becomes "0007"; the values range from 0000 to 9999.
        return String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10000));
    }

    public static String regeneratePin() {
        settings.pin = generatePin();
        saveSettings();
        return settings.pin;
    }

    // --- Layouts ---------------------------------------------------------

    public static List<String> layoutNames() {
        return new ArrayList<>(LAYOUTS.keySet());
    }

    public static ControlLayout layout(String name) {
        return LAYOUTS.get(name);
    }

    public static ControlLayout activeLayout() {
        ControlLayout l = LAYOUTS.get(settings.activeLayout);
        if (l == null) {
            // The bedrock fallback only runs if LAYOUTS is empty, and it is not added to the map.
            l = LAYOUTS.values().stream().findFirst().orElseGet(DefaultLayouts::bedrock);
            settings.activeLayout = l.name;
        }
        return l;
    }

    public static void setActiveLayout(String name) {
        if (LAYOUTS.containsKey(name)) {
            settings.activeLayout = name;
            saveSettings();
        }
    }

    /** Replace (or add) a layout and write it to disk. */
    public static void putLayout(ControlLayout layout) {
        if (layout == null || layout.name == null || layout.name.isBlank()) {
            return;
        }
        layout.sanitise();
        // The revision is bumped on the passed object, so the caller's instance and the stored one
        // are the same object.
        layout.revision++;
        LAYOUTS.put(layout.name, layout);
        saveLayoutFile(layout);
        fireChange();
    }

    /** Delete a layout (and its file). The last remaining layout cannot be deleted. */
    public static void deleteLayout(String name) {
        // At least one layout is always kept, so the activeLayout lookups below always find one.
        if (LAYOUTS.size() <= 1 || !LAYOUTS.containsKey(name)) {
            return;
        }
        LAYOUTS.remove(name);
        try {
            Files.deleteIfExists(layoutDir.resolve(fileNameFor(name)));
        } catch (IOException e) {
            CBD.LOG.error("Could not delete layout {}", name, e);
        }
        if (settings.activeLayout.equals(name)) {
            settings.activeLayout = LAYOUTS.keySet().iterator().next();
            writeSettings();
        }
        fireChange();
    }

    /** Rename a layout, moving its file so the old one does not linger on disk. */
    public static void renameLayout(String from, String to) {
        ControlLayout layout = LAYOUTS.get(from);
        // A rename to the same name is refused, because the target name already exists.
        if (layout == null || to == null || to.isBlank() || LAYOUTS.containsKey(to)) {
            return;
        }
        boolean wasActive = settings.activeLayout.equals(from);
        LAYOUTS.remove(from);
        try {
            // The old file is deleted before the new one is written; if the write then fails, the
            // layout exists only in memory.
            Files.deleteIfExists(layoutDir.resolve(fileNameFor(from)));
        } catch (IOException e) {
            CBD.LOG.error("Could not remove the old layout file for {}", from, e);
        }
        layout.name = to;
        LAYOUTS.put(to, layout);
        saveLayoutFile(layout);
        if (wasActive) {
            settings.activeLayout = to;
            writeSettings();
        }
        fireChange();
    }

    /** Duplicate a layout under a new name. */
    public static void duplicateLayout(String from, String to) {
        ControlLayout source = LAYOUTS.get(from);
        if (source == null || to == null || to.isBlank() || LAYOUTS.containsKey(to)) {
            return;
        }
        ControlLayout copy = source.copyAs(to);
        LAYOUTS.put(to, copy);
        saveLayoutFile(copy);
        fireChange();
    }

    public static ControlLayout resetActiveLayoutToDefault() {
        ControlLayout fresh = DefaultLayouts.bedrock();
        fresh.name = settings.activeLayout;
        putLayout(fresh);
        return fresh;
    }

    private static void saveLayoutFile(ControlLayout layout) {
        write(layoutDir.resolve(fileNameFor(layout.name)), layout);
    }

    private static String fileNameFor(String layoutName) {
        // Each character outside the safe set becomes "~" and its code point in hex and "~", so "a/b"
        // is "a~2f~b.json" and "a?b" is "a~3f~b.json": different names keep different files.
        String safe = Pattern.compile("[^a-zA-Z0-9\\-_ ]").matcher(layoutName)
                .replaceAll(m -> "~" + Integer.toHexString(m.group().codePointAt(0)) + "~").trim();
        if (safe.isEmpty()) {
            safe = "layout";
        }
        return safe + ".json";
    }

    // --- Listeners -------------------------------------------------------

    public static void addChangeListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    public static void removeChangeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /** Notify every registered change listener. */
    public static void fireChange() {
        // A listener that throws is logged and the rest still run; the copy-on-write list lets
        // listeners unregister while this loop is running.
        for (Runnable r : LISTENERS) {
            try {
                r.run();
            } catch (Exception e) {
                CBD.LOG.error("A CBD config listener failed", e);
            }
        }
    }

    // --- Atomic file IO --------------------------------------------------

    private static void write(Path file, Object value) {
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(value, w);
            }
            // The move replaces the target in one step, so readers see either the old file or the
            // complete new one, never a partial write.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            CBD.LOG.error("Could not write {}", file, e);
        }
    }

    public static Gson gson() {
        return GSON;
    }

    public static Path rootDir() {
        return root;
    }
}
