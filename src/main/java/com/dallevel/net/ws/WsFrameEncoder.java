package com.dallevel.net.ws;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

/**
 * Writes server frames: FIN set, unmasked, 7-, 16- or 64-bit length. The header goes in a small
 * buffer of its own and the payload is passed on as is, so large video frames are not copied.
 */
public class WsFrameEncoder extends MessageToMessageEncoder<WsFrame> {

    @Override
    protected void encode(ChannelHandlerContext ctx, WsFrame frame, List<Object> out) {
        ByteBuf payload = frame.content();
        int length = payload.readableBytes();
        ByteBuf header = ctx.alloc().buffer(10);
        header.writeByte(0x80 | frame.opcode());
        if (length < 126) {
            header.writeByte(length);
        } else if (length <= 0xFFFF) {
            header.writeByte(126).writeShort(length);
        } else {
            header.writeByte(127).writeLong(length);
        }
        out.add(header);
        // The encoder releases the frame afterwards, so the payload it passes on is retained.
        out.add(payload.retain());
    }
}
