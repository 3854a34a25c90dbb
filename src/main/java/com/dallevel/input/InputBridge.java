package com.dallevel.input;

import com.dallevel.CBD;
import com.dallevel.client.ChatBridge;
import com.dallevel.client.CommandSuggest;
import com.dallevel.client.DisplayControl;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * The single, thread-safe doorway between remote input and the game.
 *
 * <p>Inbound events must never touch the game from the thread they arrive on. Each one instead
 * becomes a small {@link Runnable} that is queued here, and {@link #onClientTickStart()} drains the
 * queue at the head of every client tick. The same tick is where held virtual buttons are
 * re-asserted, so a key stays down for as long as the remote says it should.
 */
public final class InputBridge {

    private static final double LOOK_SCALE = 1000.0;

    // --- Cross-thread queue --------------------------------------------------------------

    private static final ConcurrentLinkedQueue<Runnable> QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * Events beyond this many pending are dropped in submit rather than queued, so a stalled
     * client thread cannot grow the queue without bound.
     */
    private static final int MAX_QUEUED = 512;

    // --- Touch stick -----------------------------------------------------------------------

    /**
     * The continuous movement stick, read directly rather than through the queue.
     * Forward/right are each clamped to {@code [-1, 1]}.
     */
    private static volatile float stickForward;
    /**
     * Written from the event thread and read on the client thread; volatile makes each axis
     * visible at once, though the pair is not updated atomically.
     */
    private static volatile float stickRight;
    private static volatile boolean stickEngaged;

    // --- Look (deltas) ------------------------------------------------------------------

    // Look deltas are accumulated here and consumed at render-frame rate.
    private static final Object LOOK_LOCK = new Object();
    /**
     * Guarded by LOOK_LOCK, since addLook and onRenderFrame both read, add to and subtract from
     * these on different threads.
     */
    private static double pendingYaw;
    private static double pendingPitch;

    // --- Held virtual buttons ----------------------------------------------------------------------

    /** Virtual buttons that are currently held, re-asserted every client tick. */
    private static final Set<String> HELD_ACTIONS = ConcurrentHashMap.newKeySet();

    /** {@code true} while the remote controller is in control. */
    private static volatile boolean remoteInControl;

    /** {@code true} between the start and the end of a client tick. */
    private static volatile boolean clientTickInProgress;

    private InputBridge() {
    }

    // --- Lifecycle -----------------------------------------------------------------------------

    /** Whether the remote controller is in control. */
    public static boolean isRemoteInControl() {
        return remoteInControl;
    }

    /**
     * Whether the mouse should be treated as grabbed right now: only while the remote is in control,
     * inside a client tick, and with no screen open.
     */
    public static boolean shouldTreatMouseAsGrabbed() {
        // The tick flag confines the grabbed answer to code that runs inside a client tick, and an
        // open screen always wins.
        return remoteInControl && clientTickInProgress && class_310.method_1551().field_1755 == null;
    }

    /** Sets whether the remote is in control; losing control releases everything. */
    public static void setRemoteInControl(boolean inControl) {
        remoteInControl = inControl;
        if (!inControl) {
            // The release itself is queued, so held buttons are let go on the client thread at the
            // next tick start, not here.
            releaseEverything();
        }
    }

    /** Resets the interaction and screen pointer state once the mouse is released. */
    public static void onMouseReleased() {
        submit(() -> {
            CBDInteraction.reset();
            ScreenBridge.reset();
        });
    }

    // --- Thread-safe event entry points -----------------------------

    /** Sets the movement stick. Both axes are clamped to {@code [-1, 1]}. */
    public static void setStick(float forward, float right) {
        stickForward = Math.clamp(forward, -1f, 1f);
        stickRight = Math.clamp(right, -1f, 1f);
        // The small dead zone keeps rounding noise from counting as engagement; clearStick is the
        // only other writer of the flag.
        stickEngaged = Math.abs(stickForward) > 1e-3f || Math.abs(stickRight) > 1e-3f;
    }

    /** Zeroes the stick. */
    public static void clearStick() {
        stickForward = 0f;
        stickRight = 0f;
        stickEngaged = false;
    }

    /** Whether a stick is currently being held. */
    public static boolean hasStickInput() {
        return stickEngaged;
    }

    /** The stick's forward axis in {@code [-1, 1]}. */
    public static float stickForward() {
        return stickForward;
    }

    /** The stick's strafe axis in {@code [-1, 1]}. */
    public static float stickRight() {
        return stickRight;
    }

    /**
     * Adds raw look deltas, consumed at render-frame rate.
     */
    public static void addLook(double deltaX, double deltaY) {
        synchronized (LOOK_LOCK) {
            pendingYaw += deltaX;
            pendingPitch += deltaY;
        }
    }

    /**
     * Presses or releases a virtual button. The button is re-asserted every tick while it is held.
     *
     * @param actionId the {@link ActionRegistry} id
     * @param down     {@code true} to press, {@code false} to release
     */
    public static void setAction(String actionId, boolean down) {
        // Null or blank ids are dropped here, before anything is queued.
        if (actionId == null || actionId.isBlank()) {
            return;
        }
        submit(() -> {
            if (down) {
                // The set and ActionRegistry.setDown are changed in the same queued task, so the
                // tick re-assert and the registry agree on which buttons are held.
                HELD_ACTIONS.add(actionId);
            } else {
                HELD_ACTIONS.remove(actionId);
            }
            ActionRegistry.setDown(actionId, down);
        });
    }

    /**
     * A single tap at a normalised point: pressed and released in an open screen, otherwise queued
     * as a world tap.
     *
     * @param nx x in {@code [0,1]}
     * @param ny y in {@code [0,1]}
     */
    public static void tapWorld(float nx, float ny) {
        submit(() -> {
            if (ScreenBridge.isScreenOpen()) {
                // Phase 0 then phase 2 in one task gives a press and a release at the same point
                // within one tick.
                ScreenBridge.touch(nx, ny, 0);
                ScreenBridge.touch(nx, ny, 2);
            } else {
                CBDInteraction.queueTap(nx, ny);
            }
        });
    }

    /**
     * A touch-down: a press in an open screen, otherwise the start of a world hold.
     */
    public static void holdStart(float nx, float ny) {
        submit(() -> {
            if (ScreenBridge.isScreenOpen()) {
                ScreenBridge.touch(nx, ny, 0);
            } else {
                CBDInteraction.beginHold(nx, ny);
            }
        });
    }

    /**
     * A touch-drag while held.
     */
    public static void holdMove(float nx, float ny) {
        submit(() -> {
            if (ScreenBridge.isScreenOpen()) {
                ScreenBridge.touch(nx, ny, 1);
            } else {
                CBDInteraction.moveHold(nx, ny);
            }
        });
    }

    /**
     * The pointer is up.
     */
    public static void holdEnd(float nx, float ny) {
        submit(() -> {
            if (ScreenBridge.isScreenOpen()) {
                ScreenBridge.touch(nx, ny, 2);
            } else {
                CBDInteraction.endHold();
            }
        });
    }

    /** Sets the selected hotbar slot, clamped to {@code [0, 8]}. */
    public static void selectHotbarSlot(int slot) {
        // An out-of-range slot is clamped, so -3 selects "hotbar:0" and 12 selects "hotbar:8".
        submit(() -> ActionRegistry.setDown(ActionRegistry.HOTBAR + Math.clamp(slot, 0, 8), true));
    }

    /**
     * Sends a chat message or "/command" line as if the player had typed it.
     */
    public static void sendChatMessage(String text) {
        submit(() -> ChatBridge.send(text));
    }

    /**
     * Requests command suggestions for {@code text} at {@code cursor} from the client.
     */
    public static void requestSuggestions(String text, int cursor) {
        if (text == null) {
            return;
        }
        submit(() -> CommandSuggest.request(text, cursor));
    }

    /**
     * Resizes the client window and optionally changes fullscreen.
     *
     * @param width  the target window width in pixels
     * @param height the target window height in pixels
     * @param fullscreen whether to request fullscreen; {@code null} leaves it unchanged
     */
    public static void setDisplay(int width, int height, Boolean fullscreen) {
        submit(() -> {
            if (fullscreen != null) {
                DisplayControl.setFullscreen(fullscreen);
            }
            // A zero or negative size leaves the window alone, while a fullscreen change still
            // applies.
            if (width > 0 && height > 0) {
                DisplayControl.setWindowSize(width, height);
            }
        });
    }

    // --- Screen menu control -------------------------------------------------------------------------

    /** A pointer event for the open screen. */
    public static void screenTouch(float nx, float ny, int phase) {
        submit(() -> ScreenBridge.touch(nx, ny, phase));
    }

    /** A scroll tick at a normalised point for the open screen. */
    public static void screenScroll(float nx, float ny, double amount) {
        submit(() -> ScreenBridge.scroll(nx, ny, amount));
    }

    /**
     * Types a string into the open screen. No-op without a screen.
     */
    public static void screenText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        submit(() -> ScreenBridge.typeText(text));
    }

    /** Presses a named control key ({@code "ESCAPE"}, {@code "BACKSPACE"}) on the open screen. */
    public static void screenKey(String key) {
        if (key == null || key.isBlank()) {
            return;
        }
        submit(() -> ScreenBridge.pressKey(key));
    }

    /** Closes any open screen and drops back to gameplay. */
    public static void closeScreen() {
        submit(ScreenBridge::closeScreen);
    }

    /** Whether a screen is open. */
    public static boolean isScreenOpen() {
        return ScreenBridge.isScreenOpen();
    }

    // --- Tick integration -------------------------------------------

    /**
     * Called at the start of each client tick, on the client thread.
     */
    public static void onClientTickStart() {
        clientTickInProgress = true;

        // Queued events run first, so a press or a release submitted before this tick is seen by
        // the re-assert and the steps after it.
        drainQueue();
        // Run every tick because the player may be replaced, for example on respawn or world
        // change, and the new one must be wrapped again.
        installInputWrapper();
        // The held buttons are asserted again every tick, so a key stays down for as long as it
        // sits in the held set.
        reassertHeldActions();
        ElytraAssist.tick();
        CBDInteraction.onTickStart();
    }

    /**
     * Called at the end of each client tick, on the client thread.
     */
    public static void onClientTickEnd() {
        clientTickInProgress = false;
        CBDInteraction.onTickEnd();
    }

    /**
     * Applies accumulated look deltas to the player - called every render frame.
     */
    public static void onRenderFrame() {
        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;

        // With no player, or while a screen is open, pending look is thrown away so it does not
        // snap the camera once play resumes.
        if (player == null || mc.field_1755 != null) {
            drainLook();
            return;
        }

        CBDSettings settings = ConfigManager.settings();

        // Exponential smoothing: consume a fraction of the pending delta per call.
        // Higher keep means more inertia. take = 1-keep
        double keep = settings.lookSmoothing;
        double yaw;
        double pitch;
        synchronized (LOOK_LOCK) {
            // Worked example, with keep 0.75 and 8 pending: take is 0.25, so this frame turns by 2
            // and leaves 6; the next frame turns by 1.5 and leaves 4.5.
            double take = 1.0 - keep;
            yaw = pendingYaw * take;
            pitch = pendingPitch * take;
            pendingYaw -= yaw;
            pendingPitch -= pitch;
            // Zero out sub-threshold residuals to avoid infinite tiny-turn calls.
            if (Math.abs(pendingYaw) < 1e-4) {
                pendingYaw = 0;
            }
            if (Math.abs(pendingPitch) < 1e-4) {
                pendingPitch = 0;
            }
        }

        // Both can be zero only when nothing was pending, because each residual is either kept in
        // full or zeroed only after this frame's share is taken.
        if (yaw == 0 && pitch == 0) {
            return;
        }

        // Scale the configured sensitivity into the delta units the turn call takes.
        double sensitivity = settings.lookSensitivity * LOOK_SCALE;

        // Invert Y negates the pitch.
        double invert = settings.invertLook ? -1.0 : 1.0;

        // Only pitch is multiplied by the invert factor; yaw keeps its sign.
        player.method_5872(yaw * sensitivity, pitch * sensitivity * invert);
    }

    // --- Internals -----------------------------------------------------------------------------

    private static void submit(Runnable task) {
        // The size check and the add are separate steps, so under concurrent callers the limit can
        // be overshot by a few events.
        if (QUEUE.size() >= MAX_QUEUED) {
            CBD.LOG.warn("CBD input queue is full - dropping an event. Is the client thread stalled?");
            return;
        }
        QUEUE.add(task);
    }

    private static void drainQueue() {
        Runnable task;
        // Tasks added while draining run in this same pass.
        while ((task = QUEUE.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                CBD.LOG.error("A CBD input event failed", e);
            }
        }
    }

    private static void drainLook() {
        synchronized (LOOK_LOCK) {
            pendingYaw = 0;
            pendingPitch = 0;
        }
    }

    /**
     * Wraps the player's input in a {@link CBDInput} once. No-op if already wrapped.
     */
    private static void installInputWrapper() {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }

        // The instanceof check stops the wrapper being wrapped again every tick.
        if (!(player.field_3913 instanceof CBDInput)) {
            player.field_3913 = new CBDInput(player.field_3913);
        }
    }

    private static void reassertHeldActions() {
        if (HELD_ACTIONS.isEmpty()) {
            return;
        }

        for (String actionId : HELD_ACTIONS) {
            ActionRegistry.hold(actionId);
        }
    }

    /**
     * Releases every held button, zeroes the stick, and drops pending look and interaction state.
     * Called when the remote leaves control.
     */
    private static void releaseEverything() {
        // Queued past the MAX_QUEUED limit that submit applies, so a full queue cannot drop the
        // release and leave held buttons re-asserted every tick.
        QUEUE.add(() -> {
            // Each button is released through ActionRegistry before the set is cleared, so no key
            // is left down in the game.
            for (String actionId : HELD_ACTIONS) {
                ActionRegistry.setDown(actionId, false);
            }

            HELD_ACTIONS.clear();
            clearStick();
            drainLook();
            CBDInteraction.reset();
            ScreenBridge.reset();
            ElytraAssist.reset();
        });
    }
}
