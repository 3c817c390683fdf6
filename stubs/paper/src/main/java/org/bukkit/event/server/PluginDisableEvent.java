/*
 * Stand-in for Paper's plugin disable event.
 */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginDisableEvent {

    private final Plugin plugin;

    public PluginDisableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
