package com.dallevel.net.ws;

import com.dallevel.CBD;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * Reads client frames into {@link WsFrame}s. Client frames must be masked; lengths may be 7, 16
 * or 64 bits, up to {@link #MAX_MESSAGE} per message. Continuation frames are joined into one
 * message carrying the first frame's opcode, and control frames may arrive in between. A protocol
 * error sends a close frame with its status code and closes the connection.
 */
public class WsFrameDecoder extends ByteToMessageDecoder {

    /** Largest message accepted, fragments joined. */
    private static final int MAX_MESSAGE = 1024 * 1024;

    /** The fragments of an unfinished message, or {@code null}. */
    private CompositeByteBuf partial;
    private int partialOpcode;
    private boolean failed;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (failed) {
            in.skipBytes(in.readableBytes());
            return;
        }
        int readable = in.readableBytes();
        if (readable < 2) return;
        int start = in.readerIndex();
        int b0 = in.getUnsignedByte(start);
        int b1 = in.getUnsignedByte(start + 1);
        boolean fin = (b0 & 0x80) != 0;
        int opcode = b0 & 0x0F;
        boolean control = opcode >= 8;
        if ((b0 & 0x70) != 0 || (b1 & 0x80) == 0) {
            fail(ctx, in, 1002, "reserved bits set or frame unmasked");
            return;
        }
        if (control ? !fin || opcode > WsFrame.PONG || (b1 & 0x7F) > 125
                : opcode > WsFrame.BINARY || (opcode == 0) != (partial != null)) {
            fail(ctx, in, 1002, "bad opcode " + opcode);
            return;
        }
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
        long total = length + (partial != null && !control ? partial.readableBytes() : 0);
        if (length < 0 || total > MAX_MESSAGE) {
            fail(ctx, in, 1009, "message too big");
            return;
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

    private void fail(ChannelHandlerContext ctx, ByteBuf in, int status, String why) {
        CBD.LOG.debug("WebSocket protocol error from {}: {}", ctx.channel().remoteAddress(), why);
        failed = true;
        in.skipBytes(in.readableBytes());
        // Written from the channel's tail so the frame passes through the encoder.
        ctx.channel().writeAndFlush(new WsFrame(WsFrame.CLOSE, Unpooled.buffer(2).writeShort(status)))
                .addListener(ChannelFutureListener.CLOSE);
    }

    @Override
    protected void handlerRemoved0(ChannelHandlerContext ctx) {
        if (partial != null) {
            partial.release();
            partial = null;
        }
    }
}
