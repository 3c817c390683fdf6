/*
 * Stand-in for Paper's lifecycle event types: a named token.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {

    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
