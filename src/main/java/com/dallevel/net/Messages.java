package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.client.ChatBridge;
import com.dallevel.client.DisplayControl;
import com.dallevel.config.ConfigManager;
import com.dallevel.input.CBDInteraction;
import com.dallevel.input.HotbarHitTest;
import com.dallevel.input.InputBridge;
import com.dallevel.input.KeyBindCatalog;
import com.dallevel.input.ScreenBridge;
import com.dallevel.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.class_310;

/**
 * Builders for the JSON control messages sent to clients.
 *
 * <p>Every message is an object with a string field {@code t} naming its type.</p>
 */
public final class Messages {

    private Messages() {}

    /**
     * This is the same Gson that handleJson uses to read settings and layouts, so what is sent
     * comes back in the shape that gets parsed.
     */
    private static Gson gson() { return ConfigManager.gson(); }

    /**
     * The first message a client receives once admitted. Carries everything the
     * control page needs to render itself so no second round trip is required.
     */
    public static String welcome() {
        // typed adds "t" first, so every message carries its type.
        JsonObject o = typed(Protocol.T_WELCOME);
        o.addProperty("protocol", CBD.PROTOCOL_VERSION);
        o.addProperty("loader", Platform.get().loaderName());
        o.addProperty("version", Platform.get().modVersion());
        o.add("settings", gson().toJsonTree(ConfigManager.settings()));
        o.add("layout", gson().toJsonTree(ConfigManager.activeLayout()));
        o.add("layouts", gson().toJsonTree(ConfigManager.layoutNames()));
        o.add("actions", gson().toJsonTree(KeyBindCatalog.all()));
        o.add("chat", gson().toJsonTree(ChatBridge.history()));
        o.add("display", displayObject());
        o.add("screen", screenObject());
        o.add("hotbar", hotbarObject());
        // The message is built fresh on each call from current state; nothing is cached between
        // clients.
        return gson().toJson(o);
    }

    /** Current settings and layouts. */
    public static String config() {
        JsonObject o = typed(Protocol.T_CONFIG);
        o.add("settings", gson().toJsonTree(ConfigManager.settings()));
        o.add("layout", gson().toJsonTree(ConfigManager.activeLayout()));
        o.add("layouts", gson().toJsonTree(ConfigManager.layoutNames()));
        return gson().toJson(o);
    }

    /** The bindable-action list. */
    public static String actions() {
        JsonObject o = typed(Protocol.T_ACTIONS);
        o.add("entries", gson().toJsonTree(KeyBindCatalog.all()));
        return gson().toJson(o);
    }

    /** Tells a client why it was refused. */
    public static String denied(String reason) {
        JsonObject o = typed(Protocol.T_DENIED);
        o.addProperty("reason", reason);
        return gson().toJson(o);
    }

    /** Current interactive-screen state: whether a screen is open, and its title. */
    public static String screenState() {
        JsonObject o = typed(Protocol.T_SCREEN);
        o.add("screen", screenObject());
        return gson().toJson(o);
    }

    /** One chat line, as styled runs. */
    public static String chatLine(JsonArray runs) {
        JsonObject o = typed(Protocol.T_CHAT_LINE);
        o.add("runs", runs);
        return gson().toJson(o);
    }

    /** Completions for a {@code suggest} request, with the range they replace. */
    public static String suggestions(List<String> suggestions, int start, int end) {
        JsonObject o = typed(Protocol.T_SUGGESTIONS);
        o.add("items", gson().toJsonTree(suggestions));
        o.addProperty("start", start);
        o.addProperty("end", end);
        return gson().toJson(o);
    }

    /** Current display state. */
    public static String display() {
        JsonObject o = typed(Protocol.T_DISPLAY);
        o.add("display", displayObject());
        return gson().toJson(o);
    }

    /** Live performance figures for the control page's status strip. */
    public static String status(double streamFps, long streamKbps) {
        class_310 mc = class_310.method_1551();
        JsonObject o = typed(Protocol.T_STATUS);
        // inWorld requires both field_1724 and field_1687, the same test that sets hotbar
        // availability.
        o.addProperty("inWorld", mc.field_1724 != null && mc.field_1687 != null);
        // Math.round on a double gives a whole number, so 29.6 is sent as 30.
        o.addProperty("fps", Math.round(streamFps));
        o.addProperty("kbps", streamKbps);
        // The worst measured RTT across everyone watching.
        o.addProperty("rttMs", Math.round(SessionManager.worstRoundTripMillis()));
        o.addProperty("clients", SessionManager.authenticatedCount());
        o.addProperty("gameFps", currentGameFps());
        // mining is reported false whenever remote input is not in control, whatever
        // CBDInteraction says.
        o.addProperty("mining", InputBridge.isRemoteInControl() && CBDInteraction.isMining());
        o.add("hotbar", hotbarObject());
        return gson().toJson(o);
    }

    public static String pong() {
        return gson().toJson(typed(Protocol.T_PONG));
    }

    // ------------------------------------------------------------------

    private static JsonObject screenObject() {
        JsonObject screen = new JsonObject();
        boolean open = ScreenBridge.isScreenOpen();
        screen.addProperty("open", open);
        // The title is an empty string while no screen is open, so the field is always present.
        screen.addProperty("title", open ? ScreenBridge.screenTitle() : "");
        return screen;
    }

    /** Display state: fullscreen flag, current size and the preset list. */
    private static JsonObject displayObject() {
        JsonObject display = new JsonObject();
        display.addProperty("fullscreen", DisplayControl.isFullscreen());
        display.addProperty("width", DisplayControl.width());
        display.addProperty("height", DisplayControl.height());
        display.add("presets", gson().toJsonTree(DisplayControl.PRESETS));
        return display;
    }

    /** Hotbar availability, selected slot and on-screen geometry. */
    private static JsonObject hotbarObject() {
        class_310 mc = class_310.method_1551();
        HotbarHitTest.Geometry geometry = HotbarHitTest.geometry();

        JsonObject hotbar = new JsonObject();
        // Only available while in a world.
        hotbar.addProperty("available", mc.field_1724 != null && mc.field_1687 != null);
        // selected reads 0 when field_1724 is null, the same case in which available is false.
        hotbar.addProperty("selected", mc.field_1724 == null ? 0 : mc.field_1724.method_31548().field_7545);
        hotbar.addProperty("left", geometry.left());
        hotbar.addProperty("top", geometry.top());
        hotbar.addProperty("width", geometry.width());
        hotbar.addProperty("height", geometry.height());
        hotbar.addProperty("vanillaHidden", mc.field_1690.field_1842);
        return hotbar;
    }

    private static int currentGameFps() {
        try {
            // Any Throwable, including a linkage error, yields 0 instead of breaking the status
            // message.
            return class_310.method_1551().method_47599();
        } catch (Throwable t) {
            return 0;
        }
    }

    private static JsonObject typed(String type) {
        JsonObject object = new JsonObject();
        object.addProperty("t", type);
        return object;
    }
}
