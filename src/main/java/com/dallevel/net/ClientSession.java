package com.dallevel.net;

import com.dallevel.net.ws.WsFrame;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-connection state: identity, reported viewport, and the backpressure
 * accounting that decides whether the next frame may be sent.
 *
 * <p>A frame is only sent when the channel is writable and fewer than
 * {@link #MAX_FRAMES_IN_FLIGHT} earlier frames are still unacknowledged.
 * Round-trip time is measured from the same frame ACKs.</p>
 */
public final class ClientSession {

    /** How many unacknowledged frames may be in flight before sending pauses. */
    private static final int MAX_FRAMES_IN_FLIGHT = 2;

    private final Channel channel;
    private final String remoteAddress;
    /**
     * Wall-clock milliseconds at construction.
     */
    private final long connectedAt = System.currentTimeMillis();

    /** True once the connection is trusted to send and receive frames. */
    private volatile boolean authenticated;

    /** Viewport size reported by the client. */
    private volatile int viewportWidth = 0;
    private volatile int viewportHeight = 0;

    /** Unacknowledged frame count – the frame-level backpressure signal. */
    private final AtomicInteger framesInFlight = new AtomicInteger();
    /**
     * Only the most recent send is remembered, so the round-trip time is measured against
     * whichever frame went out last.
     */
    private volatile int lastSentFrameId;
    private volatile long lastFrameSentAtNanos;

    /** Smoothed round-trip time of acknowledged frames, in nanoseconds. */
    private volatile long roundTripNanos;

    /**
     * Counts payload bytes as they are handed to the channel, before the write completes.
     */
    private volatile long bytesSent;

    public ClientSession(Channel channel) {
        this.channel = channel;
        this.remoteAddress = NetworkUtil.describe(channel.remoteAddress());
    }

    public Channel channel() { return channel; }
    public String remoteAddress() { return remoteAddress; }
    public long connectedAt() { return connectedAt; }

    public boolean isAuthenticated() { return authenticated; }
    public void setAuthenticated(boolean value) { this.authenticated = value; }

    public void setViewport(int width, int height) {
        // Negative sizes clamp to 0, which is the same value as a viewport that was never
        // reported.
        this.viewportWidth = Math.max(0, width);
        this.viewportHeight = Math.max(0, height);
    }
    public int viewportWidth() { return viewportWidth; }
    public int viewportHeight() { return viewportHeight; }

    /** Measured round-trip time, or 0 until known. */
    public double roundTripMillis() { return roundTripNanos / 1_000_000.0; }

    public long bytesSent() { return bytesSent; }

    public boolean isOpen() { return channel.isActive(); }

    /**
     * True when another frame is worth producing for this client – in other
     * words, when neither the channel nor the unacknowledged frames are backed up.
     */
    public boolean readyForFrame() {
        // An unauthenticated session never reports ready, whatever its channel state.
        return authenticated
                && channel.isActive()
                && channel.isWritable()
                && framesInFlight.get() < MAX_FRAMES_IN_FLIGHT;
    }

    // ------------------------------------------------------------------
    // Sending
    // ------------------------------------------------------------------

    /** Sends a JSON control message. Safe to call from any thread. */
    public void sendJson(String json) {
        if (!channel.isActive()) return;
        channel.writeAndFlush(WsFrame.text(json));
    }

    /**
     * Sends one encoded frame and records it for ACK accounting. Takes ownership
     * of {@code payload}; it is released here if the socket has died underneath us.
     */
    public void sendFrame(ByteBuf payload, int frameId) {
        if (!channel.isActive()) {
            payload.release();
            return;
        }
        // The frame counts as in flight from the moment it is queued, not from when it reaches the
        // socket.
        framesInFlight.incrementAndGet();
        lastSentFrameId = frameId;
        lastFrameSentAtNanos = System.nanoTime();
        bytesSent += payload.readableBytes();
        channel.writeAndFlush(WsFrame.binary(payload));
    }

    /** The client acknowledges frame {@code frameId}; frees a send slot. */
    public void onAck(int frameId) {
        // Clamped at 0, so a duplicate or extra ACK cannot drive the count negative and let more
        // than MAX_FRAMES_IN_FLIGHT frames out.
        framesInFlight.updateAndGet(current -> Math.max(0, current - 1));
        // Only the newest frame is timed.
        if (frameId == lastSentFrameId && lastFrameSentAtNanos != 0L) {
            long elapsed = System.nanoTime() - lastFrameSentAtNanos;
            // The first sample is taken as it is; later samples are weighted 1/4, so 40 ms
            // followed by 20 ms gives (40*3+20)/4 = 35 ms.
            roundTripNanos = roundTripNanos == 0 ? elapsed : (roundTripNanos * 3 + elapsed) / 4;
        }
    }

    public void close() {
        if (channel.isActive()) channel.close();
    }
}
