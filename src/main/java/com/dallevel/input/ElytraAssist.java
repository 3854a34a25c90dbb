package com.dallevel.input;

import com.dallevel.CBD;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * Opt-in elytra launch macro ({@code builtin:elytraLaunch}).
 *
 * <p>It drives the jump key over a few ticks: held on the ground until the player is airborne,
 * then released, then pressed again while airborne to start gliding. It stops once the player
 * glides, and gives up after {@link #TIMEOUT_TICKS} ticks, when a screen opens or when the player
 * is gone.</p>
 */
public final class ElytraAssist {

    private static final int TIMEOUT_TICKS = 60;

    private enum Phase {
        IDLE, LEAVING_GROUND, RELEASING, GLIDE_PRESS
    }

    private static Phase phase = Phase.IDLE;
    private static int ticksInPhase;
    private static int totalTicks;

    private ElytraAssist() {
    }

    public static boolean isRunning() {
        return phase != Phase.IDLE;
    }

    /** Start the macro. Ignored if already running or not wearing an elytra. */
    public static void trigger() {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        if (player == null || phase != Phase.IDLE) {
            return;
        }
        // Already-gliding players are ignored, since the macro would have nothing to start.
        if (player.method_6128()) {
            return; // already gliding
        }
        if (!hasElytra(player)) {
            CBD.LOG.debug("Elytra launch pressed with no elytra equipped");
            return;
        }

        totalTicks = 0;
        ticksInPhase = 0;
        // Starting in the air skips the ground phase and releases jump first, so the next press
        // counts as fresh.
        phase = player.method_24828() ? Phase.LEAVING_GROUND : Phase.RELEASING;
        if (phase == Phase.LEAVING_GROUND) {
            KeyMappings.press(mc.field_1690.field_1903);
        } else {
            KeyMappings.release(mc.field_1690.field_1903);
        }
    }

    /** Advance the macro once per client tick. */
    public static void tick() {
        if (phase == Phase.IDLE) {
            return;
        }
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        // The timeout counts every tick from trigger, across all phases; 60 ticks is about three
        // seconds at 20 ticks per second.
        if (player == null || ++totalTicks > TIMEOUT_TICKS || mc.field_1755 != null) {
            abort(mc);
            return;
        }
        if (player.method_6128()) {
            finish(mc); // gliding started — stop driving jump immediately
            return;
        }

        ticksInPhase++;
        switch (phase) {
            case LEAVING_GROUND -> {
                // Hold jump until airborne.
                if (!player.method_24828()) {
                    KeyMappings.release(mc.field_1690.field_1903);
                    phase = Phase.RELEASING;
                    ticksInPhase = 0;
                } else {
                    KeyMappings.hold(mc.field_1690.field_1903);
                }
            }
            case RELEASING -> {
                // Keep jump released for a couple of ticks while airborne.
                KeyMappings.release(mc.field_1690.field_1903);
                // Jump stays released for at least two ticks and until the player is airborne
                // before the fresh press.
                if (ticksInPhase >= 2 && !player.method_24828()) {
                    phase = Phase.GLIDE_PRESS;
                    ticksInPhase = 0;
                }
            }
            case GLIDE_PRESS -> {
                // A fresh jump press while airborne starts gliding.
                if (ticksInPhase == 1) {
                    KeyMappings.press(mc.field_1690.field_1903);
                } else if (ticksInPhase > 3) {
                    finish(mc);
                }
            }
            default -> abort(mc);
        }
    }

    private static void finish(class_310 mc) {
        KeyMappings.release(mc.field_1690.field_1903);
        phase = Phase.IDLE;
        ticksInPhase = 0;
        totalTicks = 0;
    }

    private static void abort(class_310 mc) {
        // abort may run during shutdown, so it only releases jump when client options exist.
        if (mc != null && mc.field_1690 != null) {
            KeyMappings.release(mc.field_1690.field_1903);
        }
        phase = Phase.IDLE;
        ticksInPhase = 0;
        totalTicks = 0;
    }

    /** Lifecycle reset (disconnect / stop). */
    public static void reset() {
        abort(class_310.method_1551());
    }

    private static boolean hasElytra(class_746 player) {
        class_1799 chest = player.method_6118(class_1304.field_6174);
        // An elytra with one durability point left is treated as absent, since it cannot glide.
        return chest.method_31574(class_1802.field_8833) && chest.method_7919() < chest.method_7936() - 1;
    }
}
