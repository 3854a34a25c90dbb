// Stand-in for Fabric API's Event (array-backed callback event).
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A callback event: listeners are registered with {@link #register}; {@link #invoker()} calls them all in order.
 *
 * @param <T> the listener type
 */
public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code combiner} builds the invoker over the live listener list. */
    public Event(Function<List<T>, T> combiner) {
        this.invoker = combiner.apply(listeners);
    }

    public void register(T listener) {
        // Null is taken here; Fabric API rejects a null listener.
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
