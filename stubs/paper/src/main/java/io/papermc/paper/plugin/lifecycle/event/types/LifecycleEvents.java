/*
 * Stand-in for Paper's lifecycle events: only the command registration event.
 */
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    /** Fired when the server registers commands. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS =
            new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
