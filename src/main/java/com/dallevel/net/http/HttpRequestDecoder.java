package com.dallevel.net.http;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the byte stream into {@link HttpRequest}s, one request head at a time, so pipelined
 * requests come out in order. A request line without method, target and version fails the
 * decoder, and the handler closes the connection.
 */
public class HttpRequestDecoder extends ByteToMessageDecoder {

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        String requestLine = null;
        Map<String, String> headers = new HashMap<>();
        int pos = in.readerIndex();
        while (true) {
            int lf = in.indexOf(pos, in.writerIndex(), (byte) '\n');
            if (lf < 0) return;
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
            headers.merge(line.substring(0, colon).toLowerCase(Locale.ROOT), line.substring(colon + 1).trim(),
                    (a, b) -> a + ", " + b);
        }
        in.readerIndex(pos);

        String[] parts = requestLine.split(" ");
        out.add(new HttpRequest(parts[0], parts[1], parts[2], headers));
    }
}
