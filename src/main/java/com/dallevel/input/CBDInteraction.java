package com.dallevel.input;

import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.config.InteractionModel;

import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3966;

/**
 * Touch interaction at a free cursor position.
 *
 * <p><b>Tap → click/place:</b> a queued tap is aimed by setting the client's hit result and
 * entity target to a ray pick at the tap, then clicking attack (on an entity) or use (otherwise),
 * so the action itself is vanilla's.</p>
 *
 * <p><b>Hold → mine/attack + cursor targeting:</b> while held, the hit result follows the finger,
 * and once the hold lasts longer than the configured delay the attack key is held down.</p>
 *
 * <p>Hotbar taps select a slot instead of interacting with the world when enabled.</p>
 */
public final class CBDInteraction {

    private static boolean tapQueued;
    private static float tapX, tapY;

    private static boolean holdActive;
    private static float holdX, holdY;
    private static long holdStartedAt;
    /** Set once the hold crossed the delay and we pressed the attack key. */
    private static boolean holdMining;
    private static boolean holdOnHotbar;

    private CBDInteraction() {
    }

    /** Queue a single click at a normalized cursor position (consumed in {@link #afterVanillaPick}). */
    public static void queueTap(float nx, float ny) {
        tapQueued = true;
        tapX = nx;
        tapY = ny;
    }

    /** Start holding at a normalized cursor position. */
    public static void beginHold(float nx, float ny) {
        holdActive = true;
        holdX = nx;
        holdY = ny;
        holdStartedAt = System.currentTimeMillis();
        holdMining = false;
        // Whether the hold began on the hotbar is fixed at the start; moving the finger off it
        // later does not start mining.
        holdOnHotbar = ConfigManager.settings().tapHotbarInVideo && HotbarHitTest.slotAt(nx, ny) >= 0;
    }

    public static void moveHold(float nx, float ny) {
        if (holdActive) {
            holdX = nx;
            holdY = ny;
        }
    }

    public static void endHold() {
        if (holdMining) {
            // The attack key is released only if this hold pressed it, so a user's own attack
            // press is left alone.
            KeyMappings.release(class_310.method_1551().field_1690.field_1886);
        }
        holdActive = false;
        holdMining = false;
        holdOnHotbar = false;
    }

    /** Cancel any in-flight tap/hold (e.g. connection lost). */
    public static void reset() {
        endHold();
        tapQueued = false;
    }

    public static boolean isHolding() {
        return holdActive;
    }

    public static boolean isMining() {
        return holdMining;
    }

    /** Start of vanilla tick: maintain hold state and fire the synthesized attack-key press. */
    public static void onTickStart() {
        class_310 mc = class_310.method_1551();
        // Once a screen opens or the player is gone an active mining hold is ended, so attack is
        // not left pressed behind a menu.
        if (mc.field_1724 == null || mc.field_1755 != null) {
            if (holdMining) {
                endHold();
            }
            return;
        }

        if (!holdActive || holdOnHotbar || !ConfigManager.settings().interactionModel.picksAtFinger()) {
            return;
        }

        long heldFor = System.currentTimeMillis() - holdStartedAt;
        if (!holdMining) {
            // Shorter holds never press attack, so a quick touch leaves only the cursor targeting;
            // e.g. with a 300 ms delay, a 200 ms hold does not mine.
            if (heldFor < ConfigManager.settings().holdToMineDelayMs) {
                return; // short hold: don't start mining yet
            }
            holdMining = true;
            // After the first press, hold is called on later ticks to keep the binding down.
            KeyMappings.press(mc.field_1690.field_1886);
        } else {
            KeyMappings.hold(mc.field_1690.field_1886);
        }
    }

    /**
     * After vanilla's pick: consume a queued tap, or aim the hit result at the cursor while
     * holding.
     */
    public static void afterVanillaPick(float partialTick) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) {
            return;
        }

        CBDSettings settings = ConfigManager.settings();

        // Hotbar tap always wins and is never a world interaction.
        if (tapQueued && settings.tapHotbarInVideo) {
            int slot = HotbarHitTest.slotAt(tapX, tapY);
            if (slot >= 0) {
                tapQueued = false;
                mc.field_1724.method_31548().field_7545 = slot;
                return;
            }
        }

        if (settings.interactionModel == InteractionModel.CROSSHAIR) {
            // In crosshair mode a queued tap is cleared, not kept, so it cannot fire later after a
            // mode switch.
            tapQueued = false; // taps are dropped in crosshair mode
            return;
        }

        if (tapQueued) {
            // Cleared before picking so a tap fires at most once even when the ray hits nothing.
            tapQueued = false;
            class_239 hit = ScreenRay.pick(tapX, tapY, partialTick);
            if (hit != null) {
                // The hit result is set before the click so vanilla's attack or use acts on the
                // tapped target and not the crosshair.
                applyHitResult(mc, hit);
                pressForTap(mc, hit);
            }
            return;
        }

        if (holdActive && !holdOnHotbar) {
            class_239 hit = ScreenRay.pick(holdX, holdY, partialTick);
            if (hit != null) {
                applyHitResult(mc, hit);
            }
        }
    }

    /** End of tick: drop the hold once the player is gone. */
    public static void onTickEnd() {
        class_310 mc = class_310.method_1551();
        if (holdActive && mc.field_1724 == null) {
            reset();
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static void applyHitResult(class_310 mc, class_239 hit) {
        mc.field_1765 = hit;
        // The targeted entity is cleared for block or miss results so no stale entity target
        // remains from a previous pick.
        mc.field_1692 = hit instanceof class_3966 entityHit ? entityHit.method_17782() : null;
    }

    private static void pressForTap(class_310 mc, class_239 hit) {
        // Attack is clicked only for entity hits; blocks and misses click use.
        if (hit.method_17783() == class_239.class_240.field_1331) {
            KeyMappings.click(mc.field_1690.field_1886);
        } else {
            KeyMappings.click(mc.field_1690.field_1904); // block place / item use / block interaction
        }
    }
}
