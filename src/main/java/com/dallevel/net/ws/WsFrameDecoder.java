package com.dallevel.net.ws;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Reads masked client frames into {@link WsFrame}s; lengths may be 7, 16 or 64 bits. Continuation
 * frames are joined into one message carrying the first frame's opcode, and control frames may
 * arrive in between.
 */
public class WsFrameDecoder extends ByteToMessageDecoder {

    /** The fragments of an unfinished message, or {@code null}. */
    private CompositeByteBuf partial;
    private int partialOpcode;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int readable = in.readableBytes();
        if (readable < 2) return;
        int start = in.readerIndex();
        int b0 = in.getUnsignedByte(start);
        int b1 = in.getUnsignedByte(start + 1);
        boolean fin = (b0 & 0x80) != 0;
        int opcode = b0 & 0x0F;
        boolean control = opcode >= 8;
        long length = b1 & 0x7F;
        int headerLength = 2;
        if (length == 126) {
            if (readable < 4) return;
            length = in.getUnsignedShort(start + 2);
            headerLength = 4;
        } else if (length == 127) {
            if (readable < 10) return;
            length = in.getLong(start + 2);
            headerLength = 10;
        }
        if (readable < headerLength + 4 + length) return;

        int maskAt = start + headerLength;
        int dataAt = maskAt + 4;
        ByteBuf payload = ctx.alloc().buffer((int) length);
        for (int i = 0; i < length; i++) {
            payload.writeByte(in.getByte(dataAt + i) ^ in.getByte(maskAt + (i & 3)));
        }
        in.skipBytes(headerLength + 4 + (int) length);

        if (control || (fin && partial == null)) {
            out.add(new WsFrame(opcode, payload));
            return;
        }
        if (partial == null) {
            partial = ctx.alloc().compositeBuffer();
            partialOpcode = opcode;
        }
        partial.addComponent(true, payload);
        if (fin) {
            out.add(new WsFrame(partialOpcode, partial));
            partial = null;
        }
    }

    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) {
        if (partial != null) {
            partial.release();
            partial = null;
        }
    }
}
