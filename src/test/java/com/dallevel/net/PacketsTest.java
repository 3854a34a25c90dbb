/*
 * Sends binary packets from one phone connected in @BeforeAll and watches their effect on the
 * player, key bindings, cursor and screens. Each packet starts with a type byte. floats() appends
 * big-endian floats, phased() a phase byte and an x, y pair, and Phone.action builds press and
 * release packets. Before each test the screen is closed, and the player goes back to (0.5, 0,
 * 0.5) at yaw 0, pitch 0, slot 0, followed by one tick. Game state is read through game() on the
 * game thread, and until() polls such reads for up to 10 s. Tests that change settings put them
 * back in finally.
 */
package com.dallevel.net;

import static com.dallevel.Phone.action;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.config.InteractionModel;
import com.dallevel.input.CBDInput;
import com.dallevel.input.HotbarHitTest;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostEvents;

/** Binary packets 1 to 10 from a phone, each seen in the stand-in game on the next ticks. */
class PacketsTest {

    static class_310 mc;
    /**
     * One connection shared by every test, so tests after one that broke it would fail too.
     */
    static Phone phone;

    @BeforeAll
    static void start() {
        mc = TestGame.fabric();
        phone = Phone.connect(TestGame.startServer(), "1234");
        phone.expect("welcome");
    }

    @BeforeEach
    void reset() {
        TestGame.onGame(() -> {
            // Closes any screen a previous test left open, so taps and sticks act on the world.
            mc.method_1507(null);
            class_746 p = mc.field_1724;
            p.x = 0.5;
            p.y = 0;
            p.z = 0.5;
            p.yaw = 0;
            p.pitch = 0;
            p.method_31548().field_7545 = 0;
        });
        // One tick so the reset is in place before the first packet.
        TestGame.ticks(1);
    }

    static byte[] floats(int type, float... values) {
        // One type byte plus four per float, e.g. floats(1, 0f, 1f) is 9 bytes; ByteBuffer writes
        // big-endian by default.
        ByteBuffer b = ByteBuffer.allocate(1 + 4 * values.length).put((byte) type);
        for (float v : values) {
            b.putFloat(v);
        }
        return b.array();
    }

    static byte[] phased(int type, int phase, float x, float y) {
        // Ten bytes: type, phase, then two 4-byte floats; the tests send phase 0 to start a
        // gesture, 1 to move it and 2 to end it.
        return ByteBuffer.allocate(10).put((byte) type).put((byte) phase).putFloat(x).putFloat(y).array();
    }

    static <T> T game(Callable<T> read) {
        return TestGame.onGame(read);
    }

    static void until(BooleanSupplier condition) {
        // The condition runs on the game thread at each poll.
        TestGame.waitUntil(() -> game(condition::getAsBoolean), 10_000);
    }

    @Test
    void stickMovesThePlayerThroughCBDInput() {
        // Values (0, 1) move the player toward -X; below, (1, 0) moves it toward +Z.
        phone.sendBinary(floats(1, 0f, 1f));
        until(() -> mc.field_1724.x < -0.2);
        // The player's field_3913 has been replaced by CBDInput.
        assertTrue(game(() -> mc.field_1724.field_3913 instanceof CBDInput));
        assertEquals(0.5, game(() -> mc.field_1724.z), 1e-9, "a push right only strafes right (-X at yaw 0)");

        phone.sendBinary(floats(1, 1f, 0f));
        until(() -> mc.field_1724.z > 1.2);
        // A zero stick stops the player: after two ticks to settle, three more ticks leave x and z
        // unchanged.
        phone.sendBinary(floats(1, 0f, 0f));
        TestGame.ticks(2);
        double[] at = game(() -> new double[] {mc.field_1724.x, mc.field_1724.z});
        TestGame.ticks(3);
        assertEquals(at[0], game(() -> mc.field_1724.x));
        assertEquals(at[1], game(() -> mc.field_1724.z));
    }

    @Test
    void lookTurnsEachFrameWithSmoothingSensitivityAndInvert() {
        // CopyOnWriteArrayList because the frame hook adds to it while this thread streams it.
        List<float[]> frames = new CopyOnWriteArrayList<>();
        Consumer<class_310> record = c -> frames.add(new float[] {c.field_1724.yaw, c.field_1724.pitch});
        HostEvents.FRAME_END.add(record);
        CBDSettings s = ConfigManager.settings();
        try {
            // Smoothing 0.25: each frame takes 75% of what is pending; 0.01 x 1000 x 0.15 = 1.5 degrees in all.
            phone.sendBinary(floats(2, 0.01f, 0.01f));
            // The first non-zero frame holds 75% of 1.5 = 1.125 on both axes, and later frames
            // close the rest of the gap.
            until(() -> Math.abs(mc.field_1724.yaw - 1.5) < 0.01);
            float[] first = frames.stream().filter(f -> f[0] != 0).findFirst().orElseThrow();
            assertEquals(1.125, first[0], 1e-3);
            assertEquals(1.125, first[1], 1e-3);
            assertEquals(1.5, game(() -> mc.field_1724.pitch), 0.01);

            // Resets the angles and sets smoothing 0, sensitivity 2 and invert on, on the game
            // thread.
            TestGame.onGame(() -> {
                mc.field_1724.yaw = 0;
                mc.field_1724.pitch = 0;
                s.lookSmoothing = 0;
                s.lookSensitivity = 2;
                s.invertLook = true;
            });
            frames.clear();
            // The same packet now gives 0.01 x 1000 x 0.15 x 2 = 3.0 degrees in the first frame,
            // with pitch negated.
            phone.sendBinary(floats(2, 0.01f, 0.01f));
            until(() -> mc.field_1724.yaw != 0);
            float[] turned = frames.stream().filter(f -> f[0] != 0).findFirst().orElseThrow();
            assertEquals(3.0, turned[0], 1e-3, "whole turn in one frame, doubled");
            assertEquals(-3.0, turned[1], 1e-3, "inverted pitch");
        } finally {
            // Removes the recorder and restores smoothing 0.25, sensitivity 1 and no invert, the
            // values the first half depends on.
            HostEvents.FRAME_END.remove(record);
            TestGame.onGame(() -> {
                s.lookSmoothing = 0.25f;
                s.lookSensitivity = 1;
                s.invertLook = false;
            });
        }
    }

    @Test
    void actionsPressAndReleaseBindingsAndAHeldOneStaysDown() {
        class_304 jump = mc.field_1690.field_1903;
        // Holds builtin:jump down; y above 0.3 shows a jump happened.
        phone.sendBinary(action(true, "builtin:jump"));
        until(() -> mc.field_1724.y > 0.3);
        // Releases the binding from game code; the held action presses it again on a later tick.
        TestGame.onGame(() -> jump.method_23481(false));
        TestGame.ticks(2);
        assertTrue(game(jump::isPressed), "re-asserted on the next tick");
        phone.sendBinary(action(false, "builtin:jump"));
        until(() -> !jump.isPressed());
        // Two ticks after the release packet check that nothing presses it again.
        TestGame.ticks(2);
        assertFalse(game(jump::isPressed));

        int drops = game(() -> mc.field_1724.dropCount);
        // A key: action goes through that binding: one press gives exactly one more drop.
        phone.sendBinary(action(true, "key:key.drop"));
        until(() -> mc.field_1724.dropCount == drops + 1);
        phone.sendBinary(action(false, "key:key.drop"));
        until(() -> !mc.field_1690.field_1869.isPressed());

        // hotbar:4 sets the inventory's field_7545 to 4.
        phone.sendBinary(action(true, "hotbar:4"));
        until(() -> mc.field_1724.method_31548().field_7545 == 4);
        // A chat: action starting with / runs as a command; without it the text goes out as chat.
        phone.sendBinary(action(true, "chat:/time set night"));
        until(() -> mc.field_1724.field_3944.timeOfDay == 13000);
        phone.sendBinary(action(true, "chat:hello there"));
        until(() -> "hello there".equals(mc.field_1724.field_3944.lastChat));
    }

    @Test
    void tapUsesTheBlockUnderTheFingerAndAttacksTheZombie() {
        // Counts taken first, so the checks below compare increments rather than absolute values.
        int uses = game(() -> mc.useCount);
        int attacks = game(() -> mc.attackCount);
        // Low on the screen the ray meets the ground within reach; the crosshair itself hits nothing.
        phone.sendBinary(floats(4, 0.5f, 0.8f));
        until(() -> mc.useCount == uses + 1);
        class_3965 block = assertInstanceOf(class_3965.class, game(() -> mc.lastUseHit));
        assertEquals(class_239.class_240.field_1332, block.method_17783());
        // The hit block sits at y -1, one below the player's y of 0.
        assertEquals(-1, block.blockY);

        class_1297 zombie = mc.field_1687.entities().stream().filter(e -> e.name.equals("zombie")).findFirst().orElseThrow();
        int hurt = zombie.hurtCount;
        // Project the zombie's middle from the eye (0.5, 1.62, 0.5) looking +Z, fov 70, +X to the left.
        double dx = zombie.x - 0.5;
        double dy = zombie.y + zombie.height / 2 - 1.62;
        double dz = zombie.z - 0.5;
        // tan of half of 70 degrees (about 0.70): the view's half-height at distance 1, and its
        // half-width once multiplied by the aspect ratio.
        double t = Math.tan(Math.toRadians(35));
        double aspect = game(() -> (double) mc.method_22683().method_4489() / mc.method_22683().method_4506());
        // Screen fractions with (0, 0) at the top left: a point straight ahead gives (0.5, 0.5),
        // and positive dx (+X, to the left) or dy (above the eye) makes its value smaller.
        phone.sendBinary(floats(4, (float) ((1 - dx / dz / (t * aspect)) / 2), (float) ((1 - dy / dz / t) / 2)));
        until(() -> mc.attackCount == attacks + 1);
        class_3966 hit = assertInstanceOf(class_3966.class, game(() -> mc.lastAttackHit));
        assertSame(zombie, hit.method_17782());
        assertEquals(hurt + 1, game(() -> zombie.hurtCount));
        // useCount stays at uses + 1, so the tap on the zombie attacked without also using.
        assertEquals(uses + 1, game(() -> mc.useCount));
    }

    @Test
    void aTapWithTheCrosshairModelIsDroppedNotATouchAtThatPoint() {
        int uses = game(() -> mc.useCount);
        // Switches to CROSSHAIR on the game thread; finally puts TOUCH back even if the wait times
        // out.
        TestGame.onGame(() -> ConfigManager.settings().interactionModel = InteractionModel.CROSSHAIR);
        try {
            // The tap that uses the ground in the touch model; the slot packet after it shows it was handled.
            phone.sendBinary(floats(4, 0.5f, 0.8f));
            phone.sendBinary((byte) 6, (byte) 5);
            until(() -> mc.field_1724.method_31548().field_7545 == 5);
        } finally {
            TestGame.onGame(() -> ConfigManager.settings().interactionModel = InteractionModel.TOUCH);
        }
        // Three ticks after switching back to TOUCH show the dropped tap is not handled late.
        TestGame.ticks(3);
        assertEquals(uses, game(() -> mc.useCount), "no use, then or after the switch back");
    }

    @Test
    void holdAimsAtTheFingerAndMinesAfterTheDelay() {
        // A 400 ms delay, checked against wall-clock time below; finally restores 120.
        TestGame.onGame(() -> ConfigManager.settings().holdToMineDelayMs = 400);
        try {
            int mined = game(() -> mc.miningTicks);
            long started = System.currentTimeMillis();
            phone.sendBinary(phased(5, 0, 0.5f, 0.8f));
            until(() -> mc.miningTicks > mined);
            // The first mining tick came at least 400 ms after the hold began.
            assertTrue(System.currentTimeMillis() - started >= 400, "mining waited for the delay");
            long end = System.currentTimeMillis() + 10_000;
            // Reads status messages until one reports mining true, failing once 10 s have passed.
            while (!phone.expect("status").get("mining").getAsBoolean()) {
                assertTrue(System.currentTimeMillis() < end, "status never said mining");
            }

            // Moved to the sky: the aim follows, nothing to mine.
            phone.sendBinary(phased(5, 1, 0.5f, 0.2f));
            // Waits until the type of mc.field_1765 becomes field_1333, which shows the aim
            // followed the move.
            until(() -> mc.field_1765.method_17783() == class_239.class_240.field_1333);
            int still = game(() -> mc.miningTicks);
            TestGame.ticks(3);
            // No new mining ticks over three ticks, while field_1886 stays pressed as long as the
            // finger is down.
            assertEquals(still, game(() -> mc.miningTicks));
            assertTrue(game(mc.field_1690.field_1886::isPressed));

            // Phase 2 at the same point releases field_1886.
            phone.sendBinary(phased(5, 2, 0.5f, 0.2f));
            until(() -> !mc.field_1690.field_1886.isPressed());
        } finally {
            TestGame.onGame(() -> ConfigManager.settings().holdToMineDelayMs = 120);
        }
    }

    @Test
    void hotbarPacketAndATapOnTheHotbarBandSelectSlots() {
        phone.sendBinary((byte) 6, (byte) 7);
        until(() -> mc.field_1724.method_31548().field_7545 == 7);
        // The byte 200 ends at slot 8.
        phone.sendBinary((byte) 6, (byte) 200);
        until(() -> mc.field_1724.method_31548().field_7545 == 8);

        int uses = game(() -> mc.useCount);
        HotbarHitTest.Geometry band = game(HotbarHitTest::geometry);
        // x = left + width x 2.5 / 9 is the middle of the third of nine equal cells, at half the
        // band's height, so slot 2.
        phone.sendBinary(floats(4, band.left() + band.width() * 2.5f / 9, band.top() + band.height() / 2));
        until(() -> mc.field_1724.method_31548().field_7545 == 2);
        TestGame.ticks(2);
        // Two ticks with no new use show the hotbar tap did not also reach the world.
        assertEquals(uses, game(() -> mc.useCount), "a hotbar tap is not a world click");
    }

    @Test
    void screenTouchDragScrollTapAndCloseReachThePauseMenu() {
        class_339 back = openMenu();
        // The button centre divided by method_4486 and method_4502 gives the 0 to 1 fractions
        // these packets carry.
        float bx = game(() -> (back.getX() + back.getWidth() / 2f) / mc.method_22683().method_4486());
        float by = game(() -> (back.getY() + back.getHeight() / 2f) / mc.method_22683().method_4502());

        // Type 8 with the centre and 1f moves the cursor onto Back to Game, as pointedAt shows.
        phone.sendBinary(floats(8, bx, by, 1f));
        until(() -> pointedAt() == back);
        // Phase 0 near the corner is off the button, phase 1 drags onto it and phase 2 ends there;
        // the menu stays open, so the drag presses nothing.
        phone.sendBinary(phased(7, 0, 0.02f, 0.02f));
        until(() -> pointedAt() == null);
        phone.sendBinary(phased(7, 1, bx, by));
        until(() -> pointedAt() == back);
        phone.sendBinary(phased(7, 2, bx, by));
        TestGame.ticks(2);
        assertInstanceOf(class_433.class, game(() -> mc.field_1755), "dragging onto a button does not press it");
        // A start and end both on the button close the menu.
        phone.sendBinary(phased(7, 0, bx, by));
        phone.sendBinary(phased(7, 2, bx, by));
        until(() -> mc.field_1755 == null);

        openMenu();
        // A type 4 tap on the button closes it too.
        phone.sendBinary(floats(4, bx, by));
        until(() -> mc.field_1755 == null);

        openMenu();
        // Type 10 with no payload closes the open screen.
        phone.sendBinary((byte) 10);
        until(() -> mc.field_1755 == null);
    }

    /** Opens the pause menu through builtin:menu and returns its Back to Game button. */
    static class_339 openMenu() {
        // Press then release of builtin:menu, as one tap.
        phone.sendBinary(action(true, "builtin:menu"));
        phone.sendBinary(action(false, "builtin:menu"));
        until(() -> mc.field_1755 instanceof class_433);
        // Finds the button by its label; orElseThrow fails the test if no child has that text.
        return game(() -> mc.field_1755.children().stream()
                .filter(c -> c.getMessage().getString().equals("Back to Game")).findFirst().orElseThrow());
    }

    /** The open screen's widget under the mouse cursor. */
    static class_339 pointedAt() {
        class_437 screen = mc.field_1755;
        // Scales the cursor by method_4486 over method_4480, e.g. field_1795 of 960 with 480 and
        // 1920 gives 240, matching the units childAt takes.
        double x = mc.field_1729.field_1795 * mc.method_22683().method_4486() / mc.method_22683().method_4480();
        double y = mc.field_1729.field_1794 * mc.method_22683().method_4502() / mc.method_22683().method_4507();
        return screen == null ? null : screen.childAt(x, y);
    }

    @Test
    void truncatedPacketsAreDroppedAndTheConnectionStaysUsable() {
        // Type 6 with no slot byte.
        phone.sendBinary((byte) 6);
        // A five-byte type 3 packet, which the server also drops.
        phone.sendBinary((byte) 3, (byte) 1, (byte) 0, (byte) 40, (byte) 'x');
        // A complete slot packet after them is still handled, so reading did not stop at the short
        // packets.
        phone.sendBinary((byte) 6, (byte) 3);
        until(() -> mc.field_1724.method_31548().field_7545 == 3);
        assertFalse(phone.closed);
    }
}
