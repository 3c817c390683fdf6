/*
 * Stand-in for Paper's lifecycle manager: handlers by event type, which the stand-in server fires.
 */
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleEventManager<O> {

    private record Registration(LifecycleEventType<?> type, LifecycleEventHandler<?> handler) {}

    private final List<Registration> handlers = new ArrayList<>();

    public synchronized <E> void registerEventHandler(LifecycleEventType<E> type,
            LifecycleEventHandler<? super E> handler) {
        handlers.add(new Registration(type, handler));
    }

    /** Runs every handler registered for the type. */
    @SuppressWarnings("unchecked")
    public <E> void fire(LifecycleEventType<E> type, E event) {
        // Paper's manager has no such method; here handlers run in registration order, on the
        // calling thread.
        List<Registration> due;
        synchronized (this) {
            due = new ArrayList<>(handlers);
        }
        for (Registration registration : due) {
            if (registration.type() == type) {
                ((LifecycleEventHandler<E>) registration.handler()).run(event);
            }
        }
    }
}
