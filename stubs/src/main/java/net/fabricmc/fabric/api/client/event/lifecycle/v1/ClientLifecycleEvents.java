// Stand-in for Fabric API's ClientLifecycleEvents (client stopping).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Client lifecycle events. */
public final class ClientLifecycleEvents {

    public static final Event<ClientStopping> CLIENT_STOPPING =
            new Event<>(ls -> client -> ls.forEach(l -> l.onClientStopping(client)));

    private ClientLifecycleEvents() {}

    /** Stopping listener; gets the client. */
    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
