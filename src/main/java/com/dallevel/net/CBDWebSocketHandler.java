package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.config.CBDSettings;
import com.dallevel.config.ConfigManager;
import com.dallevel.config.ControlLayout;
import com.dallevel.input.InputBridge;
import com.dallevel.net.ws.WsFrame;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Handles a client's WebSocket connection: handshake, JSON control messages,
 * and touch input arriving as binary frames.
 *
 * <p>Binary packets are parsed by hand from the Netty buffer. Every read is
 * length-checked, and a truncated packet is dropped rather than trusted.</p>
 */
public class CBDWebSocketHandler extends SimpleChannelInboundHandler<WsFrame> {

    /** Wrong PINs one connection may send before it is closed. */
    private static final int MAX_PIN_ATTEMPTS = 5;

    /** Wrong PINs sent on this connection; one handler serves one connection. */
    private int wrongPins;

    /**
     * Runs once per connection, after the WebSocket upgrade and before any frame from this client
     * is read.
     */
    public void onHandshakeComplete(Channel channel) {
        CBDSettings settings = ConfigManager.settings();

        // The LAN check comes before the capacity check, so a remote client is told DENY_LAN even
        // when the server is also full.
        if (settings.lanOnly && !NetworkUtil.isLocalNetwork(channel.remoteAddress())) {
            refuse(channel, Protocol.DENY_LAN);
            return;
        }
        // Only authenticated sessions are counted, so clients still waiting to send a PIN take no
        // slot here; handleHello checks the limit again.
        if (SessionManager.authenticatedCount() >= settings.maxClients) {
            refuse(channel, Protocol.DENY_FULL);
            return;
        }

        // The session is registered before authentication so that the hello can find it;
        // channelRead0 drops frames from channels without a session.
        ClientSession session = SessionManager.open(channel);
        CBD.LOG.info("CBD client connected: {}", session.remoteAddress());

        // Without a PIN the session is trusted the moment it arrives; with one, the
        // client has to present it in a hello message before anything else gets read.
        if (!settings.requirePin) {
            authenticate(session);
        }
    }

    /**
     * The close waits on the write's future, so the denial reason is flushed before the socket
     * goes down.
     */
    private void refuse(Channel channel, String reason) {
        channel.writeAndFlush(WsFrame.text(Messages.denied(reason)))
               .addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * The flag is set first; from then on channelRead0 accepts binary input and authenticatedCount
     * includes this session.
     */
    private void authenticate(ClientSession session) {
        session.setAuthenticated(true);

        // Records that a client got through, which stops the firewall hint.
        ConnectionHelp.onClientConnected();

        SessionManager.updateControlState();
        session.sendJson(Messages.welcome());
    }

    // ------------------------------------------------------------------
    // WebSocket frames
    // ------------------------------------------------------------------

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WsFrame frame) {
        switch (frame.opcode()) {
            // The pong echoes the ping's payload; retainedDuplicate gives it its own reference to
            // the bytes, so they outlive the release of the incoming frame.
            case WsFrame.PING -> ctx.writeAndFlush(WsFrame.pong(frame.content().retainedDuplicate()));
            case WsFrame.PONG -> { }
            // A close frame is answered with a close frame before the channel is closed.
            case WsFrame.CLOSE -> ctx.writeAndFlush(WsFrame.close()).addListener(ChannelFutureListener.CLOSE);
            default -> {
                ClientSession session = SessionManager.find(ctx.channel());
                // Frames on a channel with no session, whether not yet opened or already closed,
                // are dropped.
                if (session == null) return;
                if (frame.isText()) {
                    handleJson(session, frame.text());
                } else if (frame.isBinary() && session.isAuthenticated()) {
                    // Binary input from an unauthenticated session is dropped silently; only text
                    // can carry the hello.
                    handleBinary(session, frame.content());
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // JSON control messages
    // ------------------------------------------------------------------

    private void handleJson(ClientSession session, String text) {
        JsonObject msg;
        try {
            JsonElement parsed = JsonParser.parseString(text);
            // Valid JSON that is not an object, such as an array or a bare number, is dropped just
            // like malformed text.
            if (!parsed.isJsonObject()) return;
            msg = parsed.getAsJsonObject();
        } catch (Exception e) {
            // A malformed message is dropped rather than answered; the connection stays usable.
            CBD.LOG.debug("Ignoring malformed message from {}", session.remoteAddress());
            return;
        }

        String type = optString(msg, "t");
        // A message whose "t" is missing or not a primitive has no type and is ignored.
        if (type == null) return;

        if (!session.isAuthenticated()) {
            // The only thing accepted before authentication is a hello -
            // everything else is ignored rather than queued.
            if (Protocol.T_HELLO.equals(type)) handleHello(session, msg);
            return;
        }

        switch (type) {
            // A repeated hello after authentication does nothing, because handleHello returns at
            // its first check.
            case Protocol.T_HELLO -> handleHello(session, msg);

            // Missing or non-numeric sizes read as 0, and setViewport also clamps negatives to 0.
            case Protocol.T_VIEWPORT -> session.setViewport(optInt(msg, "w", 0), optInt(msg, "h", 0));

            case Protocol.T_GET_ACTIONS -> session.sendJson(Messages.actions());

            case Protocol.T_PING -> session.sendJson(Messages.pong());

            case Protocol.T_CHAT -> {
                String chatText = optString(msg, "text");
                if (chatText != null && !chatText.isBlank()) InputBridge.sendChatMessage(chatText);
            }

            case Protocol.T_SET_SETTINGS -> {
                CBDSettings incoming = ConfigManager.gson()
                        .fromJson(msg.get("settings"), CBDSettings.class);
                ConfigManager.applySettings(incoming);
            }

            case Protocol.T_SAVE_LAYOUT -> {
                ControlLayout layout = ConfigManager.gson()
                        .fromJson(msg.get("layout"), ControlLayout.class);
                ConfigManager.putLayout(layout);
            }
            case Protocol.T_SET_LAYOUT -> {
                String name = optString(msg, "name");
                if (name != null) ConfigManager.setActiveLayout(name);
            }
            case Protocol.T_DELETE_LAYOUT -> {
                String name = optString(msg, "name");
                if (name != null) ConfigManager.deleteLayout(name);
            }
            case Protocol.T_RESET_LAYOUT -> ConfigManager.resetActiveLayoutToDefault();
            case Protocol.T_RENAME_LAYOUT -> {
                String from = optString(msg, "from");
                String to = optString(msg, "to");
                if (from != null && to != null) ConfigManager.renameLayout(from, to);
            }
            case Protocol.T_DUPLICATE_LAYOUT -> {
                String from = optString(msg, "from");
                String to = optString(msg, "to");
                if (from != null && to != null) ConfigManager.duplicateLayout(from, to);
            }

            case Protocol.T_CHAT_SEND -> {
                String chatText = optString(msg, "text");
                if (chatText != null && !chatText.isBlank()) InputBridge.sendChatMessage(chatText);
            }

            case Protocol.T_SUGGEST -> InputBridge.requestSuggestions(
                    optString(msg, "text"), optInt(msg, "cursor", 0));

            // When "fullscreen" is missing or not a primitive, null is passed rather than false,
            // so its absence stays distinguishable from false.
            case Protocol.T_SET_DISPLAY -> InputBridge.setDisplay(
                    optInt(msg, "width", 0), optInt(msg, "height", 0),
                    optBool(msg, "fullscreen", null));

            case Protocol.T_SCREEN_TEXT -> {
                String typed = optString(msg, "text");
                if (typed != null && !typed.isEmpty()) InputBridge.screenText(typed);
            }
            case Protocol.T_SCREEN_KEY -> {
                String keyName = optString(msg, "key");
                if (keyName != null) InputBridge.screenKey(keyName);
            }

            default -> CBD.LOG.debug("Unknown message type '{}' from {}", type, session.remoteAddress());
        }
    }

    private void handleHello(ClientSession session, JsonObject msg) {
        if (session.isAuthenticated()) return;

        // A missing or non-integer protocol field is read as -1. A mismatch is answered with a
        // reason and the connection is closed, with no retry on it.
        if (optInt(msg, "protocol", -1) != CBD.PROTOCOL_VERSION) {
            session.sendJson(Messages.denied(Protocol.DENY_PROTOCOL));
            session.close();
            return;
        }

        CBDSettings settings = ConfigManager.settings();
        if (settings.requirePin) {
            String claimed = optString(msg, "pin");
            // A missing pin counts as a wrong attempt, and constantTimeEquals also gives false
            // when the configured pin is null.
            if (claimed == null || !constantTimeEquals(claimed, settings.pin)) {
                // Not closed at first, so a mistyped PIN can be retried; after MAX_PIN_ATTEMPTS the
                // connection is closed, so PINs cannot be guessed one after another on it.
                session.sendJson(Messages.denied(Protocol.DENY_PIN));
                // The counter is never reset, so wrong PINs add up whether or not they come in a
                // row; the fifth closes the connection.
                if (++wrongPins >= MAX_PIN_ATTEMPTS) session.close();
                return;
            }
        }
        // The limit is checked again here, since devices that connected before any of them sent
        // the right PIN all passed the handshake check.
        if (SessionManager.authenticatedCount() >= settings.maxClients) {
            // Unlike a wrong PIN, a full server closes the connection once the reason has been
            // flushed.
            refuse(session.channel(), Protocol.DENY_FULL);
            return;
        }

        // The hello's viewport is applied only after every check has passed, just before the
        // welcome is sent.
        session.setViewport(optInt(msg, "w", 0), optInt(msg, "h", 0));
        authenticate(session);
    }

    // ------------------------------------------------------------------
    // Binary input packets
    // ------------------------------------------------------------------

    private void handleBinary(ClientSession session, ByteBuf buf) {
        try {
            // One binary frame may hold several packets back to back. Each case reads exactly its
            // own bytes, so the next read lands on the next type byte.
            while (buf.readableBytes() > 0) {
                byte packetType = buf.readByte();
                switch (packetType) {
                    // [type u8][x f32][y f32]
                    case Protocol.C2S_STICK -> {
                        // 8 = two 4-byte floats, since the type byte has already been read.
                        require(buf, 8);
                        InputBridge.setStick(buf.readFloat(), buf.readFloat());
                    }
                    // [type u8][dx f32][dy f32]
                    case Protocol.C2S_LOOK -> {
                        require(buf, 8);
                        InputBridge.addLook(buf.readFloat(), buf.readFloat());
                    }
                    // [type u8][active u8][idLen u16][id utf8]
                    case Protocol.C2S_ACTION -> {
                        // 3 = the active byte plus the 2-byte length. The id bytes are checked
                        // once the length is known, so a 4-byte id needs 3 + 4 bytes after the
                        // type.
                        require(buf, 3);
                        boolean active = buf.readByte() != 0;
                        int len = buf.readUnsignedShort();
                        // len is unsigned and can reach 65535; this check keeps readCharSequence
                        // within the frame.
                        require(buf, len);
                        String actionId = buf.readCharSequence(len, StandardCharsets.UTF_8).toString();
                        InputBridge.setAction(actionId, active);
                    }
                    // [type u8][x f32][y f32]
                    case Protocol.C2S_TAP -> {
                        require(buf, 8);
                        InputBridge.tapWorld(buf.readFloat(), buf.readFloat());
                    }
                    // [type u8][phase u8][x f32][y f32]
                    case Protocol.C2S_HOLD -> {
                        // 9 = one phase byte plus two 4-byte floats.
                        require(buf, 9);
                        int phase = buf.readUnsignedByte();
                        float nx = buf.readFloat();
                        float ny = buf.readFloat();
                        switch (phase) {
                            case Protocol.PHASE_START -> InputBridge.holdStart(nx, ny);
                            case Protocol.PHASE_MOVE -> InputBridge.holdMove(nx, ny);
                            // Any phase other than start or move ends the hold, so an unexpected
                            // value still releases it.
                            default -> InputBridge.holdEnd(nx, ny);
                        }
                    }
                    // [type u8][slot u8]
                    case Protocol.C2S_HOTBAR -> {
                        require(buf, 1);
                        InputBridge.selectHotbarSlot(buf.readUnsignedByte());
                    }
                    // [type u8][phase u8][x f32][y f32]
                    case Protocol.C2S_SCREEN_TOUCH -> {
                        require(buf, 9);
                        int phase = buf.readUnsignedByte();
                        InputBridge.screenTouch(buf.readFloat(), buf.readFloat(), phase);
                    }
                    // [type u8][x f32][y f32][amount f32]
                    case Protocol.C2S_SCREEN_SCROLL -> {
                        // 12 = three 4-byte floats.
                        require(buf, 12);
                        InputBridge.screenScroll(buf.readFloat(), buf.readFloat(), buf.readFloat());
                    }
                    // [type u8][frameId i32] - flow control and latency measurement
                    case Protocol.C2S_ACK -> {
                        require(buf, 4);
                        session.onAck(buf.readInt());
                    }
                    // [type u8] - close the open screen
                    case Protocol.C2S_CLOSE_SCREEN -> InputBridge.closeScreen();
                    default -> {
                        // An unknown type has an unknown length, so the rest of this
                        // packet cannot be trusted: abandon it rather than guess.
                        CBD.LOG.debug("Unknown binary packet {} from {}", packetType, session.remoteAddress());
                        // Packets earlier in this frame have already been applied and stay
                        // applied; only the rest of the frame is dropped.
                        return;
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // A short packet is caught before any of its fields reach InputBridge, while earlier
            // packets in the frame keep their effect.
            CBD.LOG.debug("Truncated input packet from {}", session.remoteAddress());
        }
    }

    /** Readable-bytes check used by the binary parser. */
    private static void require(ByteBuf buf, int bytes) {
        // This throws the same exception type that ByteBuf reads throw, so the single catch in
        // handleBinary covers both.
        if (buf.readableBytes() < bytes) throw new IndexOutOfBoundsException("expected " + bytes + " more bytes");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        ClientSession session = SessionManager.find(ctx.channel());
        // The session is removed however the socket went away, whether this side or the client
        // closed it.
        if (session != null) SessionManager.close(session);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        CBD.LOG.debug("WebSocket error from {}", NetworkUtil.describe(ctx.channel().remoteAddress()), cause);
        // Any pipeline error closes the connection, and channelInactive then removes its session.
        ctx.close();
    }

    /** Constant-time comparison so the PIN is not leaked one checked character at a time. */
    private static boolean constantTimeEquals(String a, String b) {
        // A null on either side counts as a mismatch rather than an error.
        if (a == null || b == null) return false;
        // MessageDigest.isEqual examines every byte instead of stopping at the first difference,
        // and inputs of different lengths give false.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------
    // JSON accessors – tolerant of a missing or wrongly-typed field, so a bad
    // message does not throw inside Netty's read loop.
    // ------------------------------------------------------------------

    private static String optString(JsonObject object, String key) {
        JsonElement el = object.get(key);
        // A number or boolean comes back as its text form, while objects, arrays and JSON null
        // give null.
        return el == null || !el.isJsonPrimitive() ? null : el.getAsString();
    }

    private static Boolean optBool(JsonObject object, String key, Boolean fallback) {
        JsonElement el = object.get(key);
        try {
            return el == null || !el.isJsonPrimitive() ? fallback : el.getAsBoolean();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static int optInt(JsonObject object, String key, int fallback) {
        JsonElement el = object.get(key);
        try {
            // A string such as "12" parses to 12, a fraction like 2.7 truncates to 2, and a
            // non-numeric string or a boolean throws NumberFormatException and gives the fallback.
            return el == null || !el.isJsonPrimitive() ? fallback : el.getAsInt();
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
