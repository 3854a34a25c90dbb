package com.dallevel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connecting a phone to the real server inside the stand-in host. */
class ConnectTest {

    static int port;

    @BeforeAll
    static void start() {
        TestGame.fabric();
        // One server runs for the whole class, and every test connects to this port.
        port = TestGame.startServer();
    }

    /** Each test starts with no device admitted, so an earlier test's phone does not count against maxClients. */
    @BeforeEach
    void noDevices() {
        TestGame.waitUntil(() -> SessionManager.all().isEmpty(), 5_000);
    }

    /** Changes the settings on the game thread (as the settings screen does), runs the test, then restores them. */
    static void withSettings(Consumer<CBDSettings> change, Runnable test) {
        TestGame.onGame(() -> {
            change.accept(ConfigManager.settings());
            ConfigManager.saveSettings();
        });
        try {
            test.run();
        } finally {
            // The restore runs even when the test fails and always sets maxClients 2 and
            // requirePin true, the values the other tests expect.
            TestGame.onGame(() -> {
                ConfigManager.settings().maxClients = 2;
                ConfigManager.settings().requirePin = true;
                ConfigManager.saveSettings();
            });
        }
    }

    /**
     * The server dropped the connection: a write fails. (java.net.http does not always report a drop
     * without a close frame to the listener, but its next writes fail.)
     */
    static void awaitClosed(Phone phone) {
        // The probe waits through join for each send's outcome. A failed write counts as closed,
        // like a close frame.
        TestGame.waitUntil(() -> phone.closed
                || phone.socket.sendText("{}", true).handle((sent, error) -> error != null).join(), 5_000);
    }

    @Test
    void wrongPinIsDeniedThenTheRightPinIsWelcomed() throws InterruptedException {
        // "0000" is wrong, because the server's PIN here is 1234.
        Phone phone = Phone.connect(port, "0000");
        assertEquals("pin", phone.expect("denied").get("reason").getAsString());
        // Nothing but hello is read before the PIN is right.
        phone.send("{\"t\":\"ping\"}");
        phone.send("{\"t\":\"hello\",\"protocol\":2,\"pin\":\"1234\",\"w\":800,\"h\":400}");
        // The ping went unanswered: the very next message is the welcome.
        JsonObject welcome = phone.messages.poll(10, TimeUnit.SECONDS);
        assertEquals("welcome", welcome.get("t").getAsString());
        // The welcome carries the whole client state in one message.
        for (String key : new String[] {"settings", "layout", "layouts", "actions", "chat", "display", "screen", "hotbar"}) {
            assertTrue(welcome.has(key), key);
        }
        assertFalse(phone.closed);
        phone.close();
    }

    @Test
    void theFifthWrongPinClosesTheConnection() {
        Phone phone = new Phone(port);
        // Each of the five wrong PINs ("0000" to "0004") is denied with reason pin, and after the
        // fifth the server drops the connection.
        for (int i = 0; i < 5; i++) {
            phone.send("{\"t\":\"hello\",\"protocol\":2,\"pin\":\"000" + i + "\"}");
            assertEquals("pin", phone.expect("denied").get("reason").getAsString());
        }
        awaitClosed(phone);
    }

    @Test
    void wrongProtocolIsDeniedAndClosed() {
        Phone phone = new Phone(port);
        // Protocol 1 is refused with reason protocol even with the right PIN. No welcome arrives
        // before the close.
        phone.send("{\"t\":\"hello\",\"protocol\":1,\"pin\":\"1234\"}");
        assertEquals("protocol", phone.expect("denied").get("reason").getAsString());
        awaitClosed(phone);
        assertTrue(phone.messages.stream().noneMatch(m -> m.get("t").getAsString().equals("welcome")));
    }

    @Test
    void deviceBeyondMaxClientsIsTurnedAwayFull() {
        withSettings(s -> s.maxClients = 1, () -> {
            Phone first = Phone.connect(port, "1234");
            first.expect("welcome");
            // The second device is refused during the handshake, so only the first one counts as
            // authenticated.
            assertEquals("full", refusedAtHandshake().get("reason").getAsString());
            assertEquals(1, SessionManager.authenticatedCount());
            first.close();
        });
    }

    /**
     * Opens /ws on a plain socket and reads until the server closes it: the handshake answer, then
     * one text frame. (java.net.http can fail with an InternalError, and lose the message, when the
     * close comes right behind the opening.)
     */
    static JsonObject refusedAtHandshake() {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // A 10 s read timeout makes readAllBytes fail instead of hanging if the server never
            // closes.
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(("GET /ws HTTP/1.1\r\nHost: phone\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // readAllBytes returns only when the server closes, so the whole answer is in hand.
            byte[] answer = socket.getInputStream().readAllBytes();
            String head = new String(answer, StandardCharsets.ISO_8859_1);
            assertTrue(head.startsWith("HTTP/1.1 101 "), head);
            // The first frame starts right after the blank line that ends the headers.
            int frame = head.indexOf("\r\n\r\n") + 4;
            // 0x81 is a WebSocket frame with the FIN bit set and the text opcode.
            assertEquals(0x81, answer[frame] & 0xFF, "one final text frame");
            // The second byte is read as the payload length. This holds only for an unmasked
            // payload under 126 bytes.
            return JsonParser.parseString(new String(answer, frame + 2, answer[frame + 1], StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void withoutPinRequiredADeviceIsAdmittedAtOnce() {
        withSettings(s -> s.requirePin = false, () -> {
            // With requirePin off, a welcome arrives without a hello carrying a PIN.
            Phone phone = new Phone(port);
            JsonObject welcome = phone.expect("welcome");
            assertEquals(2, welcome.get("protocol").getAsInt());
            assertEquals(1, SessionManager.authenticatedCount());
            phone.close();
        });
    }
}
