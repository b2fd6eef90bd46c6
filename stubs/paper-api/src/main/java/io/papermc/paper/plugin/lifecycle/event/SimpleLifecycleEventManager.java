// Stand-in for the Paper API: the handlers a plugin registered, which the stand-in server fires (not public API).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;

public final class SimpleLifecycleEventManager<O extends LifecycleEventOwner> implements LifecycleEventManager<O> {
    private record Entry(LifecycleEventType<?, ?> type, LifecycleEventHandler<?> handler) {}

    private final List<Entry> handlers = new ArrayList<>();

    @Override
    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E> eventType,
                                                                LifecycleEventHandler<? super E> eventHandler) {
        handlers.add(new Entry(eventType, eventHandler));
    }

    /** Runs every handler registered for type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> type, E event) {
        for (Entry e : List.copyOf(handlers)) {
            if (e.type() == type) ((LifecycleEventHandler<E>) e.handler()).run(event);
        }
    }
}
