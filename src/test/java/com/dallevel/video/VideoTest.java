package com.dallevel.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Video frames streamed to a connected phone: header, JPEG body, size and the two-frame ack window. */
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
        phone.sendBinary(ByteBuffer.allocate(5).put((byte) 9).putInt(frame.getInt(1)).array());
    }

    /** The size the rules give: window height x scale, capped by maxHeight and the viewport, within 180..2160, even. */
    static int[] expectedSize(int viewportHeight) {
        return TestGame.onGame(() -> {
            CBDSettings s = ConfigManager.settings();
            int w = mc.method_22683().method_4489();
            int h = mc.method_22683().method_4506();
            int height = Math.clamp(Math.min(Math.min(Math.round(h * s.resolutionScale), s.maxHeight), viewportHeight), 180, 2160);
            return new int[] {Math.max(2, Math.round(height * (float) w / h)) & ~1, height & ~1};
        });
    }

    /** Acknowledges frames as they come until one of the expected size arrives. */
    static ByteBuffer frameOfSize(Phone phone, int[] size) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ByteBuffer frame = next(phone, 200);
            if (frame != null) {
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
        byte[] jpeg = new byte[frame.remaining() - 9];
        frame.get(9, jpeg);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertNotNull(image, "a JPEG body");
        assertEquals(frame.getChar(5), image.getWidth());
        assertEquals(frame.getChar(7), image.getHeight());

        // A tiny viewport still gets the 180-line floor; a tall one is capped by the settings.
        phone.send("{\"t\":\"viewport\",\"w\":400,\"h\":100}");
        assertEquals(180, frameOfSize(phone, expectedSize(100)).getChar(7));
        TestGame.onGame(() -> ConfigManager.settings().maxHeight = 240);
        phone.send("{\"t\":\"viewport\",\"w\":2000,\"h\":1000}");
        assertEquals(240, frameOfSize(phone, expectedSize(1000)).getChar(7));
        TestGame.onGame(() -> ConfigManager.settings().maxHeight = 900);
        phone.close();
    }

    @Test
    void sendingPausesAfterTwoUnacknowledgedFramesUntilAnAck() {
        Phone phone = phone(400);
        ByteBuffer first = next(phone, 10_000);
        ByteBuffer second = next(phone, 10_000);
        assertNotNull(second);
        assertNull(next(phone, 600), "a third frame before any ack");
        ack(phone, first);
        ByteBuffer third = next(phone, 10_000);
        assertNotNull(third, "the ack freed a slot");
        assertTrue(third.getInt(1) > second.getInt(1));
        assertNull(next(phone, 600), "two in flight again");
        phone.close();
    }
}
