/*
 * Stand-in for Paper's handler lists: the listeners registered with the server, by priority.
 * The stand-in server fires events through it.
 */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private record Handler(Listener listener, Plugin plugin, Method method, EventPriority priority) {}

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    /** Registers every {@link EventHandler} method of a listener. */
    public static void register(Listener listener, Plugin plugin) {
        // Public methods only, inherited included; Bukkit also registers the class's own private
        // ones.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler mark = method.getAnnotation(EventHandler.class);
            // Other parameter counts are skipped silently; Bukkit logs a severe invalid-signature
            // message.
            if (mark != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                HANDLERS.add(new Handler(listener, plugin, method, mark.priority()));
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Calls the handlers that take this event, by priority; a failing handler is reported. */
    public static void fire(Object event) {
        List<Handler> due = new ArrayList<>();
        for (Handler handler : HANDLERS) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                due.add(handler);
            }
        }
        due.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : due) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException failure) {
                handler.plugin().getLogger().log(java.util.logging.Level.SEVERE,
                        "Could not pass " + event.getClass().getSimpleName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
