package com.dallevel.net;

import com.dallevel.CBD;
import com.dallevel.input.InputBridge;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks every connected phone and pushes frames/state out to them.
 *
 * <p>Multiple phones are supported: the game is under remote control while any of them is
 * authenticated, and frames go to every phone that is ready for one.
 */
public final class SessionManager {

    /**
     * Copy-on-write lets the loops here run while sessions are added or removed elsewhere, without
     * a ConcurrentModificationException. Each loop walks a snapshot, and every add or remove
     * copies the array.
     */
    private static final List<ClientSession> SESSIONS = new CopyOnWriteArrayList<>();

    private SessionManager() {}

    public static ClientSession open(Channel channel) {
        ClientSession s = new ClientSession(channel);
        SESSIONS.add(s);
        return s;
    }

    public static void close(ClientSession session) {
        // The disconnect is logged only the first time. Control state is recomputed either way, so
        // a repeated close only recomputes.
        if (SESSIONS.remove(session)) {
            CBD.LOG.info("CBD client disconnected: {}", session.remoteAddress());
        }
        updateControlState();
    }

    public static ClientSession find(Channel channel) {
        for (ClientSession s : SESSIONS) {
            if (s.channel() == channel) return s;
        }
        return null;
    }

    /**
     * Returns the live list, not a copy. Callers see later changes, and anything they add or
     * remove affects tracking here.
     */
    public static List<ClientSession> all() {
        return SESSIONS;
    }

    public static int authenticatedCount() {
        int n = 0;
        for (ClientSession s : SESSIONS) if (s.isAuthenticated()) n++;
        return n;
    }

    /** Tell the input manager whether phones are currently allowed to drive the game. */
    public static void updateControlState() {
        // Any single authenticated phone keeps remote control. Control is released only when the
        // last one is gone.
        InputBridge.setRemoteInControl(authenticatedCount() > 0);
    }

    /** Sends a JSON message to every authenticated phone. */
    public static void broadcastJson(String json) {
        for (ClientSession s : SESSIONS) if (s.isAuthenticated()) s.sendJson(json);
    }

    /** Is at least one phone ready to receive the next frame? */
    public static boolean anyReadyForFrame() {
        for (ClientSession s : SESSIONS) {
            if (s.readyForFrame()) return true;
        }
        return false;
    }

    /**
     * Sends a JPEG frame to every phone that is ready for one.
     *
     * <p>The frame is wrapped once and a retained duplicate is handed to each session, so the
     * payload is not copied per phone.
     *
     * @param jpeg raw JPEG bytes (not copied)
     */
    public static void broadcastFrame(byte[] jpeg, int width, int height, int frameId) {
        // The header is exactly 9 bytes: opcode 1 + frameId 4 + width 2 + height 2. Width and
        // height are written as 16-bit values, so anything above 65535 loses its high bits.
        ByteBuf header = Unpooled.buffer(1 + 4 + 2 + 2, 1 + 4 + 2 + 2);
        header.writeByte(Protocol.S2C_VIDEO);
        header.writeInt(frameId);
        header.writeShort(width);
        header.writeShort(height);

        // Wrap rather than copy the payload: it is shared read-only across every session.
        ByteBuf body = Unpooled.wrappedBuffer(jpeg);
        // The composite starts with one reference, which this method owns.
        ByteBuf composite = Unpooled.wrappedBuffer(header, body);

        // The loop must finish before the composite's own reference is released. After that, the
        // buffer lives only as long as the sessions' duplicates.
        boolean anySent = false;
        for (ClientSession s : SESSIONS) {
            if (s.readyForFrame()) {
                // Each duplicate has its own reader index and one extra reference. Sessions
                // therefore don't consume each other's bytes, and each is responsible for
                // releasing its copy.
                s.sendFrame(composite.retainedDuplicate(), frameId);
                anySent = true;
            }
        }
        // If no phone was ready the frame is dropped rather than queued.
        composite.release();
        if (!anySent) {
            CBD.LOG.trace("Dropped frame {} - no session ready", frameId);
        }
    }

    /** Worst measured round-trip time across all authenticated phones, in ms. */
    public static double worstRoundTripMillis() {
        double worst = 0;
        for (ClientSession s : SESSIONS) {
            if (s.isAuthenticated()) worst = Math.max(worst, s.roundTripMillis());
        }
        return worst;
    }

    /**
     * The tallest viewport height any authenticated phone reported, or 0 when there is no
     * authenticated phone.
     */
    public static int preferredHeight() {
        // Unauthenticated phones are ignored. Example: viewports of 720 and 1080 give 1080.
        int h = 0;
        for (ClientSession s : SESSIONS) {
            if (s.isAuthenticated()) h = Math.max(h, s.viewportHeight());
        }
        return h;
    }

    /** Disconnects everyone. */
    public static void closeAll() {
        // Every session is closed before the list is cleared. The recompute afterwards hands
        // control back from the phones.
        for (ClientSession s : SESSIONS) s.close();
        SESSIONS.clear();
        updateControlState();
    }
}
