/*
 * Gathers Brigadier command trees from any number of callers and registers them through one
 * COMMANDS lifecycle handler per lifecycle manager. register finds or creates the shared registry
 * under a global lock, then adds its entry under the registry's own lock. Whenever the event
 * fires, the handler takes that same lock and registers every entry collected so far.
 */
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Collects the commands registered by the plugin's modules and registers them all from
 * a single command handler per lifecycle manager.
 */
public final class CommandRegistry {

    /**
     * The aliases are copied into an immutable list when stored, so later changes to the caller's
     * list are not seen.
     */
    private record Entry(LiteralArgumentBuilder<CommandSourceStack> root, String description,
            List<String> aliases) {}

    /** One registry per lifecycle manager, however many modules use it. */
    private static final Map<Object, WeakReference<CommandRegistry>> REGISTRIES = new WeakHashMap<>();

    /**
     * Keyed by literal in insertion order, so commands register in the order first added. A
     * re-registered literal keeps its original position.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    private CommandRegistry() {}

    /**
     * Adds a command to the plugin's registry. A later call with the same literal
     * replaces the earlier one.
     */
    public static void register(Plugin plugin, LiteralArgumentBuilder<CommandSourceStack> root,
            String description, List<String> aliases) {
        CommandRegistry registry;
        // WeakHashMap holds the keys weakly and WeakReference holds the values weakly, so this map
        // alone keeps neither a manager nor a registry reachable. A cleared reference is treated
        // like a missing one, and a fresh registry with a fresh handler is created.
        synchronized (REGISTRIES) {
            Object lifecycle = plugin.getLifecycleManager();
            WeakReference<CommandRegistry> ref = REGISTRIES.get(lifecycle);
            registry = ref == null ? null : ref.get();
            if (registry == null) {
                registry = new CommandRegistry();
                // The handler is registered only when a registry is first created for this
                // manager. This happens inside the global lock, so two callers cannot both add
                // one.
                registerHandler(plugin, registry);
                REGISTRIES.put(lifecycle, new WeakReference<>(registry));
            }
        }
        // Guarded by the registry's own lock, which the command handler also takes
        synchronized (registry) {
            // Example: registering a root with the literal fleet twice keeps only the second
            // description and aliases.
            registry.entries.put(root.getLiteral(), new Entry(root, description, List.copyOf(aliases)));
        }
    }

    private static void registerHandler(Plugin plugin, CommandRegistry registry) {
        // The handler holds the plugin only weakly, so it never keeps it reachable. Once
        // the plugin is gone or disabled, the handler registers nothing.
        WeakReference<Plugin> ref = new WeakReference<>(plugin);
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                (ReloadableRegistrarEvent<Commands> event) -> {
                    Plugin current = ref.get();
                    if (current == null || !current.isEnabled()) {
                        return;
                    }
                    synchronized (registry) {
                        for (Entry entry : registry.entries.values()) {
                            // build() runs on every event, so each registration gets a new command
                            // node from the stored builder.
                            event.registrar().register(entry.root().build(), entry.description(), entry.aliases());
                        }
                    }
                });
    }
}
