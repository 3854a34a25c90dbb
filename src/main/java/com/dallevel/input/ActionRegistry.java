/*
 * Turns action id strings into game input: key-binding presses and releases, hotbar slot changes,
 * chat messages or commands, and a fixed set of builtin actions. setDown picks the handler by id
 * prefix and passes both press and release only to bindings. Hotbar, chat and the builtins that
 * don't drive a binding act on press alone. hold relies on mappingFor, which resolves key: ids and
 * only the attack, use, sprint, sneak, jump, flyUp and flyDown builtins. When there is no player,
 * only the closeScreen and menu builtins get through.
 */
package com.dallevel.input;

import com.dallevel.CBD;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_433;

/**
 * Resolves an action id into a press/release of a game input.
 *
 * <p>Id namespaces:
 * <ul>
 *   <li>{@code builtin:NAME} — vanilla actions (jump, use, flyUp, …) mapped to fixed key bindings.</li>
 *   <li>{@code key:NAME} — a key binding looked up by name.</li>
 *   <li>{@code hotbar:N} — press event that selects hotbar slot N (clamped to 0–8).</li>
 *   <li>{@code chat:TEXT} — press event that sends TEXT as chat, or as a command when it begins with "/".</li>
 * </ul>
 */
public final class ActionRegistry {

    public static final String BUILTIN = "builtin:";
    public static final String KEY = "key:";
    public static final String HOTBAR = "hotbar:";
    public static final String CHAT = "chat:";

    private ActionRegistry() {
    }

    /** Apply a button/stick-as-binding press (down=true) or release (down=false). */
    public static void setDown(String actionId, boolean down) {
        // A null or blank id is a no-op, so an unbound control does nothing.
        if (actionId == null || actionId.isBlank()) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // Without a player, every id except the two screen actions is dropped before any prefix is
        // checked.
        if (mc.field_1724 == null && !isScreenAction(actionId)) {
            return;
        }

        if (actionId.startsWith(KEY)) {
            class_304 km = KeyMappings.byName(actionId.substring(KEY.length()));
            if (km == null) {
                return;
            }
            if (down) {
                KeyMappings.press(km);
            } else {
                KeyMappings.release(km);
            }
            return;
        }

        // Release is ignored here. A slot that doesn't parse falls back to 0, so "hotbar:x"
        // selects slot 0.
        if (actionId.startsWith(HOTBAR)) {
            if (down) {
                selectSlot(mc, parseInt(actionId.substring(HOTBAR.length()), 0));
            }
            return;
        }

        // The text is everything after the prefix, untrimmed, and it is sent once per press.
        if (actionId.startsWith(CHAT)) {
            if (down) {
                sendChat(mc, actionId.substring(CHAT.length()));
            }
            return;
        }

        // An id with none of the four prefixes falls through and is silently ignored.
        if (actionId.startsWith(BUILTIN)) {
            builtin(mc, actionId.substring(BUILTIN.length()), down);
        }
    }

    private static boolean isScreenAction(String actionId) {
        // Matches the whole id exactly, so extra spaces or different case don't count as a screen
        // action.
        return "builtin:closeScreen".equals(actionId) || "builtin:menu".equals(actionId);
    }

    /** Keep the binding an action id drives held. */
    public static void hold(String actionId) {
        class_304 km = mappingFor(actionId);
        if (km != null) {
            KeyMappings.hold(km);
        }
    }

    /**
     * Some names share a binding: jump and flyUp both drive field_1903, while sneak and flyDown
     * both drive field_1832.
     */
    private static void builtin(class_310 mc, String name, boolean down) {
        class_315 o = mc.field_1690;
        switch (name) {
            case "attack" -> key(o.field_1886, down);
            case "use" -> key(o.field_1904, down);
            case "sprint" -> key(o.field_1867, down);
            case "sneak" -> key(o.field_1832, down);
            case "jump", "flyUp" -> key(o.field_1903, down);
            case "flyDown" -> key(o.field_1832, down);
            case "drop" -> key(o.field_1869, down);
            case "inventory" -> key(o.field_1822, down);
            case "chat" -> key(o.field_1890, down);
            case "swapOffhand" -> key(o.field_1831, down);
            case "pickBlock" -> key(o.field_1871, down);
            case "perspective" -> key(o.field_1824, down);
            case "dropStack" -> {
                if (down && mc.field_1724 != null) {
                    mc.field_1724.method_7290(true);     // drop the whole stack
                }
            }
            case "hotbarNext" -> {
                if (down) {
                    shiftSlot(mc, 1);
                }
            }
            case "hotbarPrev" -> {
                if (down) {
                    shiftSlot(mc, -1);
                }
            }
            case "elytraLaunch" -> {
                if (down) {
                    ElytraAssist.trigger();
                }
            }
            case "menu" -> {
                // Opens the menu only when no screen is showing, so repeated presses never stack
                // screens.
                if (down && mc.field_1755 == null) {
                    mc.method_1507(new class_433(true));
                }
            }
            case "closeScreen" -> {
                if (down) {
                    ScreenBridge.closeScreen();
                }
            }
            case "move", "look", "none" -> {
                // Known names with no button action; not logged as unknown.
            }
            default -> CBD.LOG.debug("Unknown builtin action '{}'", name);
        }
    }

    private static void key(class_304 km, boolean down) {
        if (down) {
            KeyMappings.press(km);
        } else {
            KeyMappings.release(km);
        }
    }

    /** The binding an action id drives, for hold semantics; null for non-binding actions. */
    static class_304 mappingFor(String actionId) {
        if (actionId == null) {
            return null;
        }
        class_310 mc = class_310.method_1551();
        // Returns null until the options object exists, which makes hold a no-op.
        if (mc.field_1690 == null) {
            return null;
        }
        if (actionId.startsWith(KEY)) {
            return KeyMappings.byName(actionId.substring(KEY.length()));
        }
        if (!actionId.startsWith(BUILTIN)) {
            return null;
        }
        class_315 o = mc.field_1690;
        // This list must cover the same binding names as builtin. Any other builtin, such as drop
        // or menu, returns null, so hold ignores it.
        return switch (actionId.substring(BUILTIN.length())) {
            case "attack" -> o.field_1886;
            case "use" -> o.field_1904;
            case "sprint" -> o.field_1867;
            case "sneak" -> o.field_1832;
            case "jump", "flyUp" -> o.field_1903;
            case "flyDown" -> o.field_1832;
            default -> null;
        };
    }

    private static void selectSlot(class_310 mc, int slot) {
        if (mc.field_1724 == null) {
            return;
        }
        // Out-of-range numbers are pinned to the ends: "hotbar:12" selects 8 and "hotbar:-3"
        // selects 0.
        mc.field_1724.method_31548().field_7545 = Math.clamp(slot, 0, 8);
    }

    private static void shiftSlot(class_310 mc, int delta) {
        if (mc.field_1724 == null) {
            return;
        }
        int slot = mc.field_1724.method_31548().field_7545 + delta;
        // floorMod wraps the slot both ways: from slot 8, +1 gives 9 and becomes 0; from slot 0,
        // -1 gives -1 and becomes 8.
        mc.field_1724.method_31548().field_7545 = Math.floorMod(slot, 9);
    }

    private static void sendChat(class_310 mc, String text) {
        // Nothing is sent when the player or its field_3944 is missing, or when the text is blank.
        if (mc.field_1724 == null || mc.field_1724.field_3944 == null || text.isBlank()) {
            return;
        }
        // A leading slash is stripped before method_45730, so "/time set day" passes "time set
        // day". Any other text goes unchanged to method_45729.
        if (text.startsWith("/")) {
            mc.field_1724.field_3944.method_45730(text.substring(1));
        } else {
            mc.field_1724.field_3944.method_45729(text);
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            // Trimming lets " 3 " parse as 3. Any other non-numeric input returns the fallback
            // instead of throwing.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
