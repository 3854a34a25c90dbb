package com.dallevel.net;

/**
 * Wire protocol between the browser and the server.
 *
 * <h3>Why two formats</h3>
 * <ul>
 *   <li><b>JSON text frames</b> for everything except video. These are small and need to be
 *       extensible.</li>
 *   <li><b>A compact binary frame</b> for the video stream: the largest payload by far, so it
 *       gets a fixed 9-byte header and a raw JPEG body with no Base64 overhead.</li>
 * </ul>
 */
public final class Protocol {

    /**
     * Constants only, never instantiated. Opcode values are scoped by direction: 0x01 is a stick
     * event when read from the phone and a video frame when written to it. A handler therefore has
     * to know which way a frame travels.
     */
    private Protocol() {}

    // ---- Client -> server binary opcodes ------------------------------------

    /** Analog stick deflection. */
    public static final byte C2S_STICK = 0x01;
    /** Look delta. */
    public static final byte C2S_LOOK = 0x02;
    /** Action start/stop. */
    public static final byte C2S_ACTION = 0x03;
    /** Quick tap. */
    public static final byte C2S_TAP = 0x04;
    /** Continuous hold. */
    public static final byte C2S_HOLD = 0x05;
    /** Hotbar slot selection. */
    public static final byte C2S_HOTBAR = 0x06;
    /** Touch on an open screen. */
    public static final byte C2S_SCREEN_TOUCH = 0x07;
    /** Scroll on an open screen. */
    public static final byte C2S_SCREEN_SCROLL = 0x08;
    /** Video frame acknowledgement. */
    public static final byte C2S_ACK = 0x09;
    /** Close the open screen from the phone. */
    public static final byte C2S_CLOSE_SCREEN = 0x0A;


    // ---- Server -> client binary opcodes ------------------------------------

    /** JPEG frame. Body: u32 frameId, u16 width, u16 height, then JPEG bytes. */
    public static final byte S2C_VIDEO = 0x01;

    // ---- Touch phases (shared by stick and button) --------------------------

    public static final int PHASE_START = 0;
    /**
     * These numbers travel on the wire. START=0, MOVE=1, END=2 must match what the phone page
     * sends.
     */
    public static final int PHASE_MOVE = 1;
    public static final int PHASE_END = 2;

    // ---- JSON message types -------------------------------------------------

    public static final String T_HELLO = "hello";
    /**
     * Type strings are compared as exact text on both ends, case included. Renaming one on only
     * one side makes that message unrecognised.
     */
    public static final String T_WELCOME = "welcome";
    public static final String T_DENIED = "denied";
    public static final String T_CONFIG = "config";
    public static final String T_SET_SETTINGS = "setSettings";

    /**
     * Layout operations sent by the phone. Each is a separate type rather than a sub-field, so the
     * same exact-match rule applies.
     */
    public static final String T_SAVE_LAYOUT = "saveLayout";
    public static final String T_SET_LAYOUT = "setLayout";
    public static final String T_DELETE_LAYOUT = "deleteLayout";
    public static final String T_RENAME_LAYOUT = "renameLayout";
    public static final String T_DUPLICATE_LAYOUT = "duplicateLayout";
    public static final String T_RESET_LAYOUT = "resetLayout";

    public static final String T_GET_ACTIONS = "getActions";
    public static final String T_ACTIONS = "actions";

    public static final String T_STATUS = "status";
    public static final String T_CHAT = "chat";
    public static final String T_VIEWPORT = "viewport";
    public static final String T_PING = "ping";
    public static final String T_PONG = "pong";

    public static final String T_SCREEN = "screen";
    public static final String T_CHAT_LINE = "chatLine";
    public static final String T_CHAT_SEND = "chatSend";
    public static final String T_SUGGEST = "suggest";
    public static final String T_SUGGESTIONS = "suggestions";
    public static final String T_DISPLAY = "display";
    public static final String T_SET_DISPLAY = "setDisplay";
    public static final String T_SCREEN_TEXT = "screenText";
    public static final String T_SCREEN_KEY = "screenKey";

    // ---- Denial reasons -----------------------------------------------------

    public static final String DENY_PIN = "pin";
    /**
     * Values carried as the reason of a denied message. Like the type strings, they are compared
     * as exact text.
     */
    public static final String DENY_FULL = "full";
    public static final String DENY_LAN = "lan";
    public static final String DENY_PROTOCOL = "protocol";
}
