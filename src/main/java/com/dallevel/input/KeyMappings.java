package com.dallevel.input;

import com.dallevel.mixin.KeyMappingAccessor;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Drives the game's own key mappings as if the player pressed them, addressing mappings by their
 * stable translation name (e.g. {@code key.attack}).
 */
public final class KeyMappings {

    /** Translation-name -> mapping. Rebuilt lazily when the number of mappings changes. */
    private static final Map<String, class_304> BY_NAME = new HashMap<>();
    /**
     * -1 never equals an array length, so the first lookup always builds the index.
     */
    private static int cachedCount = -1;

    private KeyMappings() {
    }

    /**
     * Presses a mapping the way a real keydown does: sets the level to held and bumps the click count.
     */
    public static void press(class_304 key) {
        if (key == null) {
            return;
        }

        key.method_23481(true);
        bumpClickCount(key);
    }

    /** Holds a mapping without touching the click count. */
    public static void hold(class_304 key) {
        if (key != null) {
            key.method_23481(true);
        }
    }

    /**
     * Releases a mapping: clears the level. No click-count change.
     */
    public static void release(class_304 key) {
        if (key != null) {
            key.method_23481(false);
        }
    }

    /** Bumps a mapping's click count without holding it (a one-shot tap). */
    public static void click(class_304 key) {
        if (key != null) {
            bumpClickCount(key);
        }
    }

    private static void bumpClickCount(class_304 key) {
        KeyMappingAccessor accessor = (KeyMappingAccessor) key;
        // A click is counted by raising the count, so the game consumes one press for each bump.
        accessor.cbd$setClickCount(accessor.cbd$getClickCount() + 1);
    }

    /**
     * Resolves a mapping by its stable translation name: {@code key.jump}, {@code key.attack},
     * {@code key.sneak}, and so on. Returns {@code null} when no such mapping is registered (or
     * options are not ready yet).
     */
    public static class_304 byName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1690 == null) {
            return null;
        }

        // Rebuild the index when the number of registered mappings changes.
        class_304[] all = mc.field_1690.field_1839;
        // A change is detected only by count, so a mapping list replaced by another of the same
        // length keeps serving stale entries until invalidateCache.
        if (cachedCount != all.length) {
            BY_NAME.clear();
            for (class_304 km : all) {
                // With duplicate names, the later mapping wins.
                BY_NAME.put(km.method_1431(), km);
            }
            cachedCount = all.length;
        }

        return BY_NAME.get(name);
    }

    /** Forces a name->mapping rebuild on the next lookup. */
    public static void invalidateCache() {
        BY_NAME.clear();
        cachedCount = -1;
    }
}
