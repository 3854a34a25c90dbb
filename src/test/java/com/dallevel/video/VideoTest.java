/*
 * Drives the mod's video stream end to end against one game client and server started once for all
 * tests. A Phone connects with a hello that carries its viewport. Frames are read from the Phone's
 * queue and acknowledged with a five-byte message that echoes the frame's int number. Each frame
 * is a nine-byte header (type byte, int frame number, width and height as unsigned shorts)
 * followed by a JPEG. Settings are read and changed on the game thread through TestGame.onGame,
 * and several tests put changed settings back before closing.
 */
package com.dallevel.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.Xdotool;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.SessionManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFWNativeX11;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.libffi.FFICIF;
import org.lwjgl.system.libffi.LibFFI;
import org.lwjgl.system.linux.X11;

/** Video frames streamed to a connected phone: header, JPEG body, size, the two-frame ack window, quality and pauses. */
class VideoTest {

    static class_310 mc;
    static int port;

    @BeforeAll
    static void start() {
        mc = TestGame.fabric();
        port = TestGame.startServer();
        // Fixed quality ladder, so the size depends on the settings and the viewport alone.
        TestGame.onGame(() -> ConfigManager.settings().adaptiveQuality = false);
    }

    static Phone phone(int viewportHeight) {
        Phone phone = new Phone(port);
        // The hello gives protocol 2, the PIN and a 400-wide viewport of the given height; no
        // frame is read until the welcome reply has come.
        phone.send("{\"t\":\"hello\",\"protocol\":2,\"pin\":\"1234\",\"w\":400,\"h\":" + viewportHeight + "}");
        phone.expect("welcome");
        return phone;
    }

    static ByteBuffer next(Phone phone, long millis) {
        try {
            return phone.frames.poll(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void ack(Phone phone, ByteBuffer frame) {
        // An ack is five bytes: the byte 9, then the frame number copied from bytes 1 to 4 of the
        // frame (ByteBuffer is big-endian by default, so it goes back in the order it came).
        phone.sendBinary(ByteBuffer.allocate(5).put((byte) 9).putInt(frame.getInt(1)).array());
    }

    /** The size the rules give: window height x scale, capped by maxHeight and the viewport, within 180..2160, even. */
    static int[] expectedSize(int viewportHeight) {
        return TestGame.onGame(() -> {
            CBDSettings s = ConfigManager.settings();
            int w = mc.method_22683().method_4489();
            int h = mc.method_22683().method_4506();
            // Example with w=1920, h=1080, resolutionScale 0.5, maxHeight 900 and viewport 200:
            // round(540)=540, min with 900 gives 540, min with 200 gives 200, and the clamp keeps
            // 200; a viewport of 100 would give 100, raised to 180 by the clamp.
            int height = Math.clamp(Math.min(Math.min(Math.round(h * s.resolutionScale), s.maxHeight), viewportHeight), 180, 2160);
            // Width keeps the window's aspect: round(200 * 1920 / 1080) = round(355.6) = 356.
            // Math.max(2, ...) stops it reaching zero, and & ~1 clears the low bit so both sides
            // round down to even.
            return new int[] {Math.max(2, Math.round(height * (float) w / h)) & ~1, height & ~1};
        });
    }

    /** Acknowledges frames as they come until one of the expected size arrives. */
    static ByteBuffer frameOfSize(Phone phone, int[] size) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ByteBuffer frame = next(phone, 200);
            if (frame != null) {
                // Every frame is acked, including those of the wrong size, so the two-frame window
                // never fills while waiting for the new size.
                ack(phone, frame);
                if (frame.getChar(5) == size[0] && frame.getChar(7) == size[1]) {
                    return frame;
                }
            }
        }
        throw new AssertionError("no " + size[0] + "x" + size[1] + " frame arrived");
    }

    @Test
    void framesCarryTheHeaderAndAJpegAtTheSizeChosenFromSettingsAndViewport() throws Exception {
        Phone phone = phone(200);
        ByteBuffer frame = frameOfSize(phone, expectedSize(200));
        assertEquals(1, frame.get(0));
        assertTrue(frame.getInt(1) > 0);
        // The JPEG is everything after the nine-byte header; the absolute get below leaves the
        // buffer's position where it was.
        byte[] jpeg = new byte[frame.remaining() - 9];
        frame.get(9, jpeg);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertNotNull(image, "a JPEG body");
        assertEquals(frame.getChar(5), image.getWidth());
        assertEquals(frame.getChar(7), image.getHeight());

        // A tiny viewport still gets the 180-line floor; a tall one is capped by the settings.
        phone.send("{\"t\":\"viewport\",\"w\":400,\"h\":100}");
        assertEquals(180, frameOfSize(phone, expectedSize(100)).getChar(7));
        // With a 1000-line viewport the cap of 240 from maxHeight is the smallest bound, provided
        // the window height times the scale is at least 240.
        TestGame.onGame(() -> ConfigManager.settings().maxHeight = 240);
        phone.send("{\"t\":\"viewport\",\"w\":2000,\"h\":1000}");
        assertEquals(240, frameOfSize(phone, expectedSize(1000)).getChar(7));
        // Puts maxHeight back to 900 for later tests.
        TestGame.onGame(() -> ConfigManager.settings().maxHeight = 900);
        phone.close();
    }

    @Test
    void sendingPausesAfterTwoUnacknowledgedFramesUntilAnAck() {
        Phone phone = phone(400);
        ByteBuffer first = next(phone, 10_000);
        ByteBuffer second = next(phone, 10_000);
        assertNotNull(second);
        // Nothing has been acked yet, so 600 ms without a frame shows the sender stopped at two in
        // flight.
        assertNull(next(phone, 600), "a third frame before any ack");
        ack(phone, first);
        ByteBuffer third = next(phone, 10_000);
        assertNotNull(third, "the ack freed a slot");
        // Frame numbers grow, so the frame freed by the ack is a new one and not a resend.
        assertTrue(third.getInt(1) > second.getInt(1));
        assertNull(next(phone, 600), "two in flight again");
        phone.close();
    }

    /** Acks the newest frame 250 ms after one came, as over a slow network, until the condition holds. */
    static void ackSlowlyUntil(Phone phone, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            ByteBuffer frame = next(phone, 10_000);
            Thread.sleep(250);
            // Frames that queued up during the 250 ms wait are skipped and only the newest is
            // acknowledged, as a slow client would do.
            for (ByteBuffer newer; (newer = phone.frames.poll()) != null; ) {
                frame = newer;
            }
            ack(phone, frame);
        }
    }

    @Test
    void adaptiveQualityStepsDownOnSlowAcksAndKeepsTheSetQualityWhenOff() throws InterruptedException {
        int set = ConfigManager.settings().quality;
        Phone phone = phone(400);
        TestGame.onGame(() -> ConfigManager.settings().adaptiveQuality = true);
        // Waits until the streamer's quality drops below the configured value; the condition is
        // checked on the game thread.
        ackSlowlyUntil(phone, () -> TestGame.onGame(VideoStreamer::currentQuality) < set);
        TestGame.onGame(() -> ConfigManager.settings().adaptiveQuality = false);
        long end = System.currentTimeMillis() + 2_500;
        // Keeps acking slowly for 2.5 s after adaptive quality is off; the quality must then equal
        // the configured value again.
        ackSlowlyUntil(phone, () -> System.currentTimeMillis() > end);
        assertEquals(set, TestGame.onGame(VideoStreamer::currentQuality));
        phone.close();
    }

    @Test
    void stoppingAndStartingWhileAFrameIsEncodingLeavesOneEncoder() {
        // Starts only when no phone sessions remain, so no other client's frames reach the encoder
        // during this test.
        TestGame.waitUntil(() -> SessionManager.all().isEmpty(), 10_000);
        // A large frame, so the encoder is still busy with it while streaming stops and starts.
        JpegEncoder.submit(new FrameCapture.CapturedFrame(new byte[4000 * 3000 * 3], 4000, 3000));
        TestGame.waitUntil(JpegEncoder::isIdle, 5_000);
        TestGame.onGame(() -> {
            VideoStreamer.stop();
            VideoStreamer.start();
        });
        // The check is done by thread name: exactly one live thread named CBD-encoder must exist
        // within 3 s of the restart.
        TestGame.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("CBD-encoder")).count() == 1, 3_000);
    }

    /** Acks the frames that came, then gives another a second and a half to come. */
    static ByteBuffer nextAfterAcks(Phone phone) {
        // Acking every queued frame after ten game ticks leaves the window open, so a null within
        // 1.5 s means the streamer held frames back rather than waiting for acks.
        TestGame.ticks(10);
        for (ByteBuffer frame; (frame = phone.frames.poll()) != null; ) {
            ack(phone, frame);
        }
        return next(phone, 1_500);
    }

    /** Sets the window's WM_STATE, which GLFW reads, to minimised (3) or normal (1), as the window manager Xvfb lacks would. */
    static void minimise(boolean minimised) {
        TestGame.onGame(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                long display = GLFWNativeX11.glfwGetX11Display();
                // XInternAtom(display, "WM_STATE", 0) through JNI; a 0 last argument makes the
                // atom if it is not there yet.
                long wmState = JNI.invokePPJ(display, MemoryUtil.memAddress(stack.ASCII("WM_STATE")), 0,
                        X11.getLibrary().getFunctionAddress("XInternAtom"));
                // XChangeProperty(display, window, WM_STATE, WM_STATE, 32, PropModeReplace, {state, no icon}, 2)
                LongBuffer args = stack.longs(display, GLFWNativeX11.glfwGetX11Window(mc.method_22683().method_4490()),
                        wmState, wmState, 32, 0, MemoryUtil.memAddress(stack.longs(minimised ? 3 : 1, 0)), 2);
                // libffi takes an array of pointers, one for each argument value; each value sits
                // in its own 8-byte slot of args, so slot i is at base + 8 * i.
                PointerBuffer values = stack.mallocPointer(8);
                for (int i = 0; i < 8; i++) {
                    values.put(i, MemoryUtil.memAddress(args) + 8L * i);
                }
                FFICIF cif = FFICIF.malloc(stack);
                // The argument types match the C signature of XChangeProperty. The int arguments
                // are read from the low four bytes of their 8-byte slots, which hold the value on
                // little-endian machines.
                LibFFI.ffi_prep_cif(cif, LibFFI.FFI_DEFAULT_ABI, LibFFI.ffi_type_sint32, stack.pointers(
                        LibFFI.ffi_type_pointer, LibFFI.ffi_type_uint64, LibFFI.ffi_type_uint64, LibFFI.ffi_type_uint64,
                        LibFFI.ffi_type_sint32, LibFFI.ffi_type_sint32, LibFFI.ffi_type_pointer, LibFFI.ffi_type_sint32));
                // The int result goes into 8 scratch bytes and is not read.
                LibFFI.ffi_call(cif, X11.getLibrary().getFunctionAddress("XChangeProperty"), stack.malloc(8), values);
            }
        });
    }

    @Test
    void noFramesWhileUnfocusedOrMinimisedUnlessTheSettingsAllowThem() {
        Phone phone = phone(400);
        Xdotool.unfocus();
        TestGame.onGame(() -> ConfigManager.settings().streamWhenUnfocused = false);
        assertNull(nextAfterAcks(phone), "a frame while unfocused");
        TestGame.onGame(() -> ConfigManager.settings().streamWhenUnfocused = true);
        assertNotNull(nextAfterAcks(phone));

        minimise(true);
        assertNull(nextAfterAcks(phone), "a frame while minimised");
        // Still minimised here, so a frame arriving now comes only from pauseWhenMinimised being
        // off.
        TestGame.onGame(() -> ConfigManager.settings().pauseWhenMinimised = false);
        assertNotNull(nextAfterAcks(phone));
        // Puts the minimise setting and the window state back for later tests.
        TestGame.onGame(() -> ConfigManager.settings().pauseWhenMinimised = true);
        minimise(false);
        phone.close();
    }
}
