// Stand-in for Fabric API's ClientTickEvents (client tick start/end).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Events fired at the start and end of each client tick. */
public final class ClientTickEvents {

    public static final Event<StartTick> START_CLIENT_TICK =
            new Event<>(ls -> client -> ls.forEach(l -> l.onStartTick(client)));
    public static final Event<EndTick> END_CLIENT_TICK =
            new Event<>(ls -> client -> ls.forEach(l -> l.onEndTick(client)));

    private ClientTickEvents() {}

    /** Start-of-tick listener; gets the client. */
    @FunctionalInterface
    public interface StartTick {
        void onStartTick(class_310 client);
    }

    /** End-of-tick listener; gets the client. */
    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
