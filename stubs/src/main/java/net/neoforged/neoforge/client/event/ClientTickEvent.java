// Stand-in for NeoForge's ClientTickEvent (game bus).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired around each client tick. */
public abstract class ClientTickEvent extends Event {

    /** Start of a client tick. */
    public static class Pre extends ClientTickEvent {
    }

    /** End of a client tick. */
    public static class Post extends ClientTickEvent {
    }
}
