package com.dallevel.net.ws;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

/**
 * One WebSocket message or control frame: an opcode and its payload. Reference counted through
 * the payload, so whoever consumes it (e.g. SimpleChannelInboundHandler, the encoder) releases it.
 */
public final class WsFrame extends DefaultByteBufHolder {

    public static final int TEXT = 1;
    public static final int BINARY = 2;
    public static final int CLOSE = 8;
    public static final int PING = 9;
    public static final int PONG = 10;

    private final int opcode;

    WsFrame(int opcode, ByteBuf content) {
        super(content);
        this.opcode = opcode;
    }

    public static WsFrame text(String text) {
        return new WsFrame(TEXT, Unpooled.copiedBuffer(text, StandardCharsets.UTF_8));
    }

    /** Takes ownership of {@code payload}. */
    public static WsFrame binary(ByteBuf payload) {
        return new WsFrame(BINARY, payload);
    }

    /** Takes ownership of {@code payload}, normally the ping's payload. */
    public static WsFrame pong(ByteBuf payload) {
        return new WsFrame(PONG, payload);
    }

    /** A close frame without a status code. */
    public static WsFrame close() {
        return new WsFrame(CLOSE, Unpooled.EMPTY_BUFFER);
    }

    public int opcode() {
        return opcode;
    }

    public boolean isText() {
        return opcode == TEXT;
    }

    public boolean isBinary() {
        return opcode == BINARY;
    }

    /** The payload decoded as UTF-8, leaving the reader index alone. */
    public String text() {
        return content().toString(StandardCharsets.UTF_8);
    }
}
