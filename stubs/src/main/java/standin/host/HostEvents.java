// Stand-in host hooks: the points where a loader (Fabric/NeoForge stand-in) hangs its client events
// onto the stand-in game loop of class_310. Not part of Minecraft.
package standin.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_332;

/** Listener lists the stand-in client fires from its game loop, all on the game thread. */
public final class HostEvents {
    /** Start and end of each 20 TPS client tick. */
    public static final List<Consumer<class_310>> TICK_START = new CopyOnWriteArrayList<>();
    public static final List<Consumer<class_310>> TICK_END = new CopyOnWriteArrayList<>();
    /** After a frame was shown (after the frame TAIL injection). */
    public static final List<Consumer<class_310>> FRAME_END = new CopyOnWriteArrayList<>();
    /** Once, when the client stops, before the window goes. */
    public static final List<Consumer<class_310>> STOPPING = new CopyOnWriteArrayList<>();
    /** After the vanilla HUD, before the open screen; gets the draw context and the tick delta. */
    public static final List<BiConsumer<class_332, Float>> HUD = new CopyOnWriteArrayList<>();

    private HostEvents() {
    }

    /** Runs each listener with the client. */
    public static void fire(List<Consumer<class_310>> listeners, class_310 client) {
        for (Consumer<class_310> listener : listeners) {
            listener.accept(client);
        }
    }
}
