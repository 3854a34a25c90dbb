package com.dallevel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connecting a phone to the real server inside the stand-in host. */
class ConnectTest {

    static int port;

    @BeforeAll
    static void start() {
        TestGame.fabric();
        port = TestGame.startServer();
    }

    @Test
    void wrongPinIsDeniedThenTheRightPinIsWelcomed() {
        Phone phone = Phone.connect(port, "0000");
        assertEquals("pin", phone.expect("denied").get("reason").getAsString());
        phone.send("{\"t\":\"hello\",\"protocol\":2,\"pin\":\"1234\",\"w\":800,\"h\":400}");
        JsonObject welcome = phone.expect("welcome");
        for (String key : new String[] {"settings", "layout", "layouts", "actions", "chat", "display", "screen", "hotbar"}) {
            assertTrue(welcome.has(key), key);
        }
        phone.close();
    }
}
