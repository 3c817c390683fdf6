/*
 * Reports changes in the server's state to the outbox. It sends a start event once the server is
 * loaded, plugin enable and disable events from then on, the world count, and the inventory
 * whenever its identity changes. started is the gate: nothing about other plugins is reported
 * before it has run. It does its work only once, even though both the load event and a scheduled
 * task call it.
 */
package com.draronia.fleetview.agent;

import com.draronia.fleetview.agent.link.Outbox;
import com.draronia.fleetview.agent.measure.InventoryCollector;
import com.draronia.fleetview.agent.measure.WorldCounter;
import com.draronia.fleetview.protocol.message.Inventory;
import com.draronia.fleetview.protocol.message.ServerEvents;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.Plugin;

/**
 * The observation of the server state and the pushing of its changes to the outbox.
 */
public final class ServerWatcher implements Listener {

    private final Plugin self;
    private final InventoryCollector inventory;
    private final WorldCounter worlds;
    private final Outbox outbox;
    private final Clock clock;
    private final long startedAt;
    private final Supplier<List<Inventory.AllowedAction>> actions;

    /**
     * Identity of the last inventory sent, compared against on each refresh.
     */
    private volatile String lastInventory = "";
    /**
     * Set to true once in started and never reset.
     */
    private boolean loaded;

    public ServerWatcher(Plugin self, InventoryCollector inventory, WorldCounter worlds,
            Outbox outbox, Clock clock, long startedAt,
            Supplier<List<Inventory.AllowedAction>> actions) {
        this.actions = actions;
        this.self = self;
        this.inventory = inventory;
        this.worlds = worlds;
        this.outbox = outbox;
        this.clock = clock;
        this.startedAt = startedAt;
    }

    /** The server is ready: announce it, send the inventory, count the worlds. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLoad(ServerLoadEvent event) {
        started();
    }

    /** Runs only once, whether called by the load event or by the scheduled task. */
    public void started() {
        if (loaded) {
            return;
        }
        loaded = true;
        outbox.event(new ServerEvents.Event(ServerEvents.Kind.STARTED, clock.millis(), Optional.empty()));
        // started sends with always set to true, so the first inventory after start goes out even
        // if an identical one was sent before.
        refreshInventory(true);
        countWorlds();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDisable(PluginDisableEvent event) {
        // Events about this plugin itself, and any event before the server has finished loading,
        // are ignored. Plugins enabled during start-up are therefore covered by the single
        // inventory sent in started.
        if (event.getPlugin() == self || !loaded) {
            return;
        }
        outbox.event(new ServerEvents.Event(ServerEvents.Kind.PLUGIN_DISABLED, clock.millis(),
                Optional.of(clip(event.getPlugin().getName()))));
        refreshInventory(false);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnable(PluginEnableEvent event) {
        if (event.getPlugin() == self || !loaded) {
            return;
        }
        outbox.event(new ServerEvents.Event(ServerEvents.Kind.PLUGIN_ENABLED, clock.millis(),
                Optional.of(clip(event.getPlugin().getName()))));
        refreshInventory(false);
    }

    /** Recomputes the inventory and sends it if it changed ({@code always}: sends it anyway). */
    public void refreshInventory(boolean always) {
        InventoryCollector.Data data = inventory.read(startedAt, actions.get());
        String id = data.id();
        // With always false, the inventory goes out only when its id differs from the last one
        // sent. The id is recorded before the parts are handed to the outbox.
        if (always || !id.equals(lastInventory)) {
            lastInventory = id;
            outbox.inventory(data.parts());
        }
    }

    /** Counts the worlds now and sends the count. */
    public void countWorlds() {
        outbox.worlds(worlds.count());
    }

    /**
     * Plugin names longer than 64 characters are cut to their first 64; shorter names pass
     * unchanged.
     */
    private static String clip(String name) {
        return name.length() <= 64 ? name : name.substring(0, 64);
    }
}
