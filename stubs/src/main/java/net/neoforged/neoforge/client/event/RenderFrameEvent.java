// Stand-in for NeoForge's RenderFrameEvent (game bus).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired around each rendered frame. */
public abstract class RenderFrameEvent extends Event {

    /** After a complete frame. */
    public static class Post extends RenderFrameEvent {
    }
}
