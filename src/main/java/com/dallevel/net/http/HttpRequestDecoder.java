package com.dallevel.net.http;

import com.dallevel.CBD;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the byte stream into {@link HttpRequest}s, one request head at a time, so pipelined
 * requests come out in order. A request body is skipped by its Content-Length. An oversized or
 * malformed head is answered 400 and the connection closed.
 */
public class HttpRequestDecoder extends ByteToMessageDecoder {

    /** Largest accepted request line plus headers. */
    private static final int MAX_HEAD = 16 * 1024;

    /** Body bytes of the previous request still to discard. */
    private long skip;
    private boolean failed;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (failed) {
            in.skipBytes(in.readableBytes());
            return;
        }
        if (skip > 0) {
            int n = (int) Math.min(skip, in.readableBytes());
            in.skipBytes(n);
            skip -= n;
            if (skip > 0) return;
        }
        int limit = Math.min(in.writerIndex(), in.readerIndex() + MAX_HEAD);
        String requestLine = null;
        Map<String, String> headers = new HashMap<>();
        int pos = in.readerIndex();
        while (true) {
            int lf = in.indexOf(pos, limit, (byte) '\n');
            if (lf < 0) {
                if (in.readableBytes() >= MAX_HEAD) fail(ctx, in, "Request head too large.");
                return;
            }
            int len = lf - pos;
            if (len > 0 && in.getByte(lf - 1) == '\r') len--;
            String line = in.toString(pos, len, StandardCharsets.ISO_8859_1);
            pos = lf + 1;
            if (requestLine == null) {
                // Blank lines before the request line are tolerated.
                if (!line.isEmpty()) requestLine = line;
                continue;
            }
            if (line.isEmpty()) break;
            int colon = line.indexOf(':');
            if (colon <= 0 || Character.isWhitespace(line.charAt(0)) || Character.isWhitespace(line.charAt(colon - 1))) {
                fail(ctx, in, "Malformed header.");
                return;
            }
            headers.merge(line.substring(0, colon).toLowerCase(Locale.ROOT), line.substring(colon + 1).trim(),
                    (a, b) -> a + ", " + b);
        }
        in.readerIndex(pos);

        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || !parts[2].startsWith("HTTP/1.")
                || headers.containsKey("transfer-encoding")) {
            fail(ctx, in, "Malformed request.");
            return;
        }
        String length = headers.get("content-length");
        if (length != null) {
            try {
                skip = Long.parseLong(length);
            } catch (NumberFormatException e) {
                skip = -1;
            }
            if (skip < 0) {
                fail(ctx, in, "Bad Content-Length.");
                return;
            }
        }
        out.add(new HttpRequest(parts[0], parts[1], parts[2], headers));
    }

    private void fail(ChannelHandlerContext ctx, ByteBuf in, String message) {
        CBD.LOG.debug("Bad HTTP request from {}: {}", ctx.channel().remoteAddress(), message);
        failed = true;
        in.skipBytes(in.readableBytes());
        ctx.writeAndFlush(HttpResponses.error(400, "Bad Request", message)).addListener(ChannelFutureListener.CLOSE);
    }
}
