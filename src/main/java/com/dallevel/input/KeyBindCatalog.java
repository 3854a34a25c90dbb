package com.dallevel.input;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

/**
 * Enumerates every virtual button that can be driven remotely: the built-in actions (resolved
 * through {@link ActionRegistry}) plus the game's registered key mappings. Both are addressed by a
 * stable id.
 */
public final class KeyBindCatalog {

    /** A single row in the keybinding panel. */
    public record Entry(String id, String label, String category, String boundTo, String icon) {}

    private KeyBindCatalog() {
    }

    /** Built-ins first, then the live game key mappings. */
    public static List<Entry> all() {
        // Built-ins come first; the key mappings follow in their own sorted order.
        List<Entry> entries = new ArrayList<>(builtins());
        entries.addAll(keybinds());
        return entries;
    }

    /** Built-in actions resolved by {@link ActionRegistry}, in panel order, followed by the nine
     *  hotbar slots. */
    public static List<Entry> builtins() {
        List<Entry> list = new ArrayList<>();
        String cat = "CBD";
        list.add(new Entry("builtin:jump", "Jump", cat, "", "jump"));
        list.add(new Entry("builtin:sneak", "Sneak", cat, "", "sneak"));
        list.add(new Entry("builtin:sprint", "Sprint", cat, "", "sprint"));
        list.add(new Entry("builtin:attack", "Attack / Mine", cat, "", "sword"));
        list.add(new Entry("builtin:use", "Use / Place", cat, "", "use"));
        list.add(new Entry("builtin:drop", "Drop item", cat, "", "throw"));
        list.add(new Entry("builtin:dropStack", "Drop stack", cat, "", "drop_stack"));
        list.add(new Entry("builtin:inventory", "Inventory", cat, "", "inventory"));
        list.add(new Entry("builtin:chat", "Chat", cat, "", "chat"));
        list.add(new Entry("builtin:swapOffhand", "Swap offhand", cat, "", "shield"));
        list.add(new Entry("builtin:pickBlock", "Pick block", cat, "", "pick"));
        list.add(new Entry("builtin:perspective", "Change perspective", cat, "", "perspective"));
        list.add(new Entry("builtin:hotbarNext", "Next hotbar slot", cat, "", "chevron_right"));
        list.add(new Entry("builtin:hotbarPrev", "Previous hotbar slot", cat, "", "chevron_left"));
        list.add(new Entry("builtin:menu", "Game menu", cat, "", "menu"));
        list.add(new Entry("builtin:closeScreen", "Close screen", cat, "", "close"));
        list.add(new Entry("builtin:flyUp", "Fly up", cat, "", "fly_up"));
        list.add(new Entry("builtin:flyDown", "Fly down", cat, "", "fly_down"));
        list.add(new Entry("builtin:elytraLaunch", "Elytra take-off", cat, "", "elytra_launch"));
        // Ids are zero-based ("hotbar:0" to "hotbar:8") while labels and icons are one-based, and
        // the ids match what selectHotbarSlot produces.
        for (int i = 0; i < 9; i++) {
            list.add(new Entry(ActionRegistry.HOTBAR + i, "Hotbar slot " + (i + 1), cat, "", String.valueOf(i + 1)));
        }
        return list;
    }

    /** Every registered key mapping, keyed by its translation-name id ({@code key:key.screenshot}). */
    public static List<Entry> keybinds() {
        class_310 mc = class_310.method_1551();
        List<Entry> list = new ArrayList<>();
        // Options can be null while the client is starting, so an empty list is returned instead
        // of failing.
        if (mc.field_1690 == null) {
            return list;
        }
        for (class_304 km : mc.field_1690.field_1839) {
            // The id uses the raw translation name, so it stays stable across languages; only the
            // label and category are translated.
            list.add(new Entry(ActionRegistry.KEY + km.method_1431(), translate(km.method_1431()),
                    translate(km.method_1423()),
                    km.method_1415() ? "" : km.method_16007().getString(),
                    ""));
        }
        // Group by category, then alphabetical.
        list.sort(Comparator.comparing(Entry::category).thenComparing(Entry::label));
        return list;
    }

    private static String translate(String translationKey) {
        try {
            // A failed translation falls back to the raw key, so one bad mapping does not empty
            // the whole list.
            return class_2561.method_43471(translationKey).getString();
        } catch (Exception e) {
            return translationKey;
        }
    }
}
