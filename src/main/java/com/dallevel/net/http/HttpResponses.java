package com.dallevel.net.http;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

/** Ready-to-write HTTP/1.1 responses; the pipeline has no HTTP encoder. */
public final class HttpResponses {

    private HttpResponses() {
    }

    /** 200 with the body, or with the headers alone when answering a HEAD request. */
    public static ByteBuf ok(byte[] body, String contentType, boolean keepAlive, boolean head) {
        return response("200 OK", contentType, body, keepAlive, head);
    }

    /** A short text/plain answer; the connection is to be closed after it. */
    public static ByteBuf error(int status, String reason, String message) {
        byte[] body = (message + "\n").getBytes(StandardCharsets.UTF_8);
        return response(status + " " + reason, "text/plain; charset=utf-8", body, false, false);
    }

    /** The 101 answer completing a WebSocket handshake. */
    public static ByteBuf switchingProtocols(String acceptKey) {
        return Unpooled.copiedBuffer("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + acceptKey + "\r\n\r\n", StandardCharsets.ISO_8859_1);
    }

    private static ByteBuf response(String status, String contentType, byte[] body, boolean keepAlive, boolean head) {
        String headers = "HTTP/1.1 " + status + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length
                + "\r\nConnection: " + (keepAlive ? "keep-alive" : "close") + "\r\n\r\n";
        ByteBuf top = Unpooled.copiedBuffer(headers, StandardCharsets.ISO_8859_1);
        return head ? top : Unpooled.wrappedBuffer(top, Unpooled.wrappedBuffer(body));
    }
}
