/*
 * Connects phones with PIN 1234 to a server started once and sends each JSON message type. Each
 * effect is checked through game-side state: the network handler's last chat and command,
 * ConfigManager's settings and layouts, the action list, command suggestions, DisplayControl's
 * window and a focused text field. Settings and layout changes make the server send config to
 * every connected phone. Tests with two phones therefore read it from both before the next step.
 * Each test closes its phones, and the display test restores the window size in finally.
 */
package com.dallevel.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallevel.Phone;
import com.dallevel.TestGame;
import com.dallevel.client.DisplayControl;
import com.dallevel.client.screens.CBDConfigScreen;
import com.dallevel.config.ConfigManager;
import com.dallevel.config.ControlLayout;
import com.dallevel.config.DefaultLayouts;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_634;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The phone's JSON messages, each with its effect in the stand-in game. */
class MessagesTest {

    static class_310 client;
    /**
     * Reassigned by screenTextAndKeysReachTheFocusedField after that test moves the server.
     */
    static int port;

    @BeforeAll
    static void start() {
        client = TestGame.fabric();
        port = TestGame.startServer();
    }

    /**
     * Waits for welcome, so the phone is admitted before anything else is sent.
     */
    static Phone phone() {
        Phone phone = Phone.connect(port, "1234");
        phone.expect("welcome");
        return phone;
    }

    /** Both phones get the config broadcast; returns the first one's. */
    static JsonObject config(Phone a, Phone b) {
        // b's copy is read only to drain it; if it were left queued, the next config() on b would
        // return this stale broadcast.
        b.expect("config");
        return a.expect("config");
    }

    static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        array.forEach(e -> list.add(e.getAsString()));
        return list;
    }

    @Test
    void chatAndCommandsReachTheNetworkHandler() {
        class_634 handler = client.field_1724.field_3944;
        Phone phone = phone();
        // The padding is trimmed: lastChat becomes the text without its leading and trailing
        // spaces.
        phone.send("{\"t\":\"chat\",\"text\":\"  hello from the phone \"}");
        TestGame.waitUntil(() -> "hello from the phone".equals(handler.lastChat), 5_000);
        // A chatSend starting with / runs as a command: lastCommand gets the text without the
        // slash, and lastChat keeps the earlier chat.
        phone.send("{\"t\":\"chatSend\",\"text\":\"/time set night\"}");
        // Waiting for timeOfDay 13000 shows the command ran, not only that it was recorded.
        TestGame.waitUntil(() -> handler.timeOfDay == 13000, 5_000);
        assertEquals("time set night", handler.lastCommand);
        assertEquals("hello from the phone", handler.lastChat);
        phone.close();
    }

    @Test
    void setSettingsKeepsThePinAndEveryPhoneGetsConfig() {
        Phone a = phone();
        Phone b = phone();
        // Starts from the current settings serialised with ConfigManager's Gson, so only quality
        // and pin differ from what is stored.
        JsonObject settings = ConfigManager.gson().toJsonTree(ConfigManager.settings()).getAsJsonObject();
        settings.addProperty("quality", 80);
        settings.addProperty("pin", "9999");
        JsonObject message = new JsonObject();
        message.addProperty("t", "setSettings");
        message.add("settings", settings);
        a.send(message.toString());
        JsonObject config = config(a, b);
        assertEquals(80, config.getAsJsonObject("settings").get("quality").getAsInt());
        assertEquals(80, ConfigManager.settings().quality);
        // quality 80 was applied but the pin sent as 9999 was not: it stays 1234.
        assertEquals("1234", ConfigManager.settings().pin);
        a.close();
        b.close();
    }

    @Test
    void layoutMessagesChangeConfigManagerAndEveryPhoneGetsConfig() {
        Phone a = phone();
        Phone b = phone();
        // saveLayout creates Mine from the sent JSON, scale 1.5 included, and the broadcast
        // layouts list names it.
        a.send("{\"t\":\"saveLayout\",\"layout\":{\"name\":\"Mine\",\"scale\":1.5,\"elements\":[]}}");
        assertTrue(strings(config(a, b).getAsJsonArray("layouts")).contains("Mine"));
        assertEquals(1.5f, ConfigManager.layout("Mine").scale);

        // setLayout from the other phone switches the active layout, and both phones get the new
        // layout object.
        b.send("{\"t\":\"setLayout\",\"name\":\"Mine\"}");
        assertEquals("Mine", config(a, b).getAsJsonObject("layout").get("name").getAsString());
        assertEquals("Mine", ConfigManager.settings().activeLayout);

        // duplicateLayout carries scale 1.5 over to the copy.
        a.send("{\"t\":\"duplicateLayout\",\"from\":\"Mine\",\"to\":\"Copy\"}");
        config(a, b);
        assertEquals(1.5f, ConfigManager.layout("Copy").scale);

        // Renaming the active layout moves activeLayout to the new name.
        a.send("{\"t\":\"renameLayout\",\"from\":\"Mine\",\"to\":\"Renamed\"}");
        List<String> names = strings(config(a, b).getAsJsonArray("layouts"));
        assertTrue(names.contains("Renamed") && !names.contains("Mine"), names::toString);
        assertEquals("Renamed", ConfigManager.settings().activeLayout);

        // resetLayout acts on the active layout, Renamed: scale returns to 1.0 and the elements
        // match the bedrock default count.
        a.send("{\"t\":\"resetLayout\"}");
        config(a, b);
        ControlLayout reset = ConfigManager.layout("Renamed");
        assertEquals(1.0f, reset.scale);
        assertEquals(DefaultLayouts.bedrock().elements.size(), reset.elements.size());

        // After the active layout is deleted, activeLayout becomes the first name in the broadcast
        // list.
        a.send("{\"t\":\"deleteLayout\",\"name\":\"Renamed\"}");
        names = strings(config(a, b).getAsJsonArray("layouts"));
        assertFalse(names.contains("Renamed"), names::toString);
        assertNull(ConfigManager.layout("Renamed"));
        assertEquals(names.get(0), ConfigManager.settings().activeLayout);
        // Removing Copy as well leaves the layout list as it was before this test.
        a.send("{\"t\":\"deleteLayout\",\"name\":\"Copy\"}");
        config(a, b);
        a.close();
        b.close();
    }

    @Test
    void getActionsAndPingAreAnswered() {
        Phone phone = phone();
        phone.send("{\"t\":\"getActions\"}");
        List<String> ids = new ArrayList<>();
        phone.expect("actions").getAsJsonArray("entries").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsString()));
        // The list must include builtin ids, hotbar:0 and hotbar:8, and key bindings by key name,
        // the mod's own key.cbd.open among them.
        for (String id : new String[] {"builtin:jump", "hotbar:0", "hotbar:8", "key:key.cbd.open", "key:key.jump"}) {
            assertTrue(ids.contains(id), id);
        }
        phone.send("{\"t\":\"ping\"}");
        phone.expect("pong");
        phone.close();
    }

    @Test
    void suggestAnswersFromTheCommandTree() {
        Phone phone = phone();
        // Cursor 11 is the end of "/time set n"; the partial word n starts at index 10, so start
        // 10 and end 11 mark the span a suggestion replaces.
        phone.send("{\"t\":\"suggest\",\"text\":\"/time set n\",\"cursor\":11}");
        JsonObject suggestions = phone.expect("suggestions");
        assertEquals(List.of("night", "noon"), strings(suggestions.getAsJsonArray("items")));
        assertEquals(10, suggestions.get("start").getAsInt());
        assertEquals(11, suggestions.get("end").getAsInt());
        // Plain chat text clears the panel.
        phone.send("{\"t\":\"suggest\",\"text\":\"time set n\",\"cursor\":10}");
        // Text without a leading slash gets an empty items array and end 0.
        suggestions = phone.expect("suggestions");
        assertEquals(0, suggestions.getAsJsonArray("items").size());
        assertEquals(0, suggestions.get("end").getAsInt());
        phone.close();
    }

    /**
     * Reads all three values together on the game thread at each poll, up to 5 s.
     */
    static void awaitWindow(int width, int height, boolean fullscreen) {
        TestGame.waitUntil(() -> TestGame.onGame(() -> DisplayControl.width() == width
                && DisplayControl.height() == height && DisplayControl.isFullscreen() == fullscreen), 5_000);
    }

    @Test
    void setDisplayResizesTheWindowAndTogglesFullscreen() {
        Phone phone = phone();
        try {
            phone.send("{\"t\":\"setDisplay\",\"width\":1000,\"height\":600}");
            awaitWindow(1000, 600, false);
            phone.send("{\"t\":\"setDisplay\",\"fullscreen\":true}");
            // Fullscreen takes the monitor's size, 1920x1080 here.
            awaitWindow(1920, 1080, true);
            // A size leaves fullscreen first; sizes are clamped to 640x360 and the monitor less 60 px.
            phone.send("{\"t\":\"setDisplay\",\"width\":100,\"height\":100}");
            // 100x100 is raised to the 640x360 minimum and also leaves fullscreen.
            awaitWindow(640, 360, false);
            phone.send("{\"t\":\"setDisplay\",\"width\":4000,\"height\":4000}");
            // 4000x4000 is capped at 1920 wide and 1080 - 60 = 1020 high.
            awaitWindow(1920, 1020, false);
        } finally {
            // Runs even when an assertion failed, so later tests get the 854x480 windowed size
            // back.
            phone.send("{\"t\":\"setDisplay\",\"width\":854,\"height\":480,\"fullscreen\":false}");
            awaitWindow(854, 480, false);
            phone.close();
        }
    }

    @Test
    void screenTextAndKeysReachTheFocusedField() {
        // Opens CBDConfigScreen on the game thread and focuses its first class_342 widget, which
        // the check below shows holds the server port.
        class_342 field = TestGame.onGame(() -> {
            class_437 screen = new CBDConfigScreen(null);
            client.method_1507(screen);
            class_342 port = (class_342) screen.children().stream().filter(w -> w instanceof class_342).findFirst().get();
            screen.setFocused(port);
            return port;
        });
        Phone phone = phone();
        String typed = String.valueOf(TestGame.freeTypedPort());
        try {
            assertEquals(String.valueOf(port), field.getText());
            // SELECT_ALL then BACKSPACE empty the field before screenText types the new port.
            phone.send("{\"t\":\"screenKey\",\"key\":\"SELECT_ALL\"}");
            phone.send("{\"t\":\"screenKey\",\"key\":\"BACKSPACE\"}");
            phone.send("{\"t\":\"screenText\",\"text\":\"" + typed + "\"}");
            TestGame.waitUntil(() -> typed.equals(field.getText()), 5_000);
        } finally {
            TestGame.onGame(() -> client.method_1507(null));
            // The field saved the port, which moved the server; put it back on a free port.
            port = TestGame.startServer();
        }
    }
}
