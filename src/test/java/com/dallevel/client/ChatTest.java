/*
 * Checks chat in both directions between game and phones. A line sent from a phone comes back as
 * styled runs and stays in the welcome history of phones that connect later. That history is
 * capped at the newest 100 lines. The game's chat HUD hides while a phone is connected, unless the
 * chat screen is open or hideGameChat is off. The game and server start once for the class, and
 * after each test every session is closed, so a phone from one test neither hides chat nor joins
 * the next.
 */
package com.dallevel.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.config.ConfigManager;
import com.dallevel.net.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Game chat reaching the phone, and the game's chat HUD hiding while a phone plays. */
class ChatTest {

    static class_310 client;
    static int port;

    @BeforeAll
    static void start() {
        client = TestGame.fabric();
        // Every test connects to this port with the PIN 1234 that startServer saves.
        port = TestGame.startServer();
    }

    @AfterEach
    void disconnectPhones() {
        // Runs on the game thread so the sessions are gone before the next test starts.
        TestGame.onGame(SessionManager::closeAll);
    }

    @Test
    void sentChatComesBackAsStyledRunsAndWaitsInALaterPhonesHistory() {
        Phone phone = Phone.connect(port, "1234");
        phone.expect("welcome");
        phone.send("{\"t\":\"chatSend\",\"text\":\"hello from the phone\"}");
        // The echoed line is split into runs of text "t" with optional colour "c" and bold "b";
        // the player name is its own run between the plain "<" and "> …" pieces.
        JsonArray runs = phone.expect("chatLine").getAsJsonArray("runs");
        JsonArray expected = JsonParser.parseString("[{\"t\":\"<\"},{\"t\":\"Player\",\"c\":\"#FFFF55\",\"b\":true},"
                + "{\"t\":\"> hello from the phone\"}]").getAsJsonArray();
        assertEquals(expected, runs);

        Phone later = Phone.connect(port, "1234");
        JsonArray history = later.expect("welcome").getAsJsonArray("chat");
        // The newest entry in the later phone's welcome history is the same styled line.
        assertEquals(expected, history.get(history.size() - 1));
    }

    @Test
    void historyKeepsTheNewestHundredLines() {
        TestGame.onGame(() -> {
            for (int i = 0; i < 130; i++) {
                client.chatHud.method_1812(class_2561.method_43470("line " + i));
            }
        });
        Phone phone = Phone.connect(port, "1234");
        JsonArray history = phone.expect("welcome").getAsJsonArray("chat");
        assertEquals(100, history.size());
        assertEquals("line 30", text(history.get(0).getAsJsonArray()));
        assertEquals("line 129", text(history.get(99).getAsJsonArray()));
    }

    @Test
    void gameChatHidesWhileAPhoneIsConnectedUnlessTheChatIsOpen() {
        String line = "chat HUD marker";
        TestGame.onGame(() -> client.chatHud.method_1812(class_2561.method_43470(line)));
        shown(line, true);

        Phone phone = Phone.connect(port, "1234");
        phone.expect("welcome");
        shown(line, false);
        // Opening a class_408 makes the HUD draw the line again even though a phone is still
        // connected.
        TestGame.onGame(() -> client.method_1507(new class_408("")));
        shown(line, true);
        TestGame.onGame(() -> client.method_1507(null));
        shown(line, false);

        // hideGameChat is changed without saving, so the HUD follows the in-memory setting.
        TestGame.onGame(() -> {
            ConfigManager.settings().hideGameChat = false;
        });
        shown(line, true);
        TestGame.onGame(() -> {
            ConfigManager.settings().hideGameChat = true;
        });
        shown(line, false);

        phone.close();
        shown(line, true);
    }

    /** Waits for a frame that does (or does not) draw the line. */
    static void shown(String line, boolean drawn) {
        // Polls the strings drawn in the last frame for up to 5 s, until the line's presence
        // matches drawn.
        TestGame.waitUntil(() -> class_332.lastFrameStrings().contains(line) == drawn, 5_000);
    }

    /**
     * Joins every run's "t" text in order and ignores styling.
     */
    static String text(JsonArray runs) {
        StringBuilder out = new StringBuilder();
        runs.forEach(run -> out.append(run.getAsJsonObject().get("t").getAsString()));
        return out.toString();
    }

}
