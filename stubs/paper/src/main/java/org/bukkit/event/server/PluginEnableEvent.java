/*
 * Stand-in for Paper's plugin enable event.
 */
package org.bukkit.event.server;

import org.bukkit.plugin.Plugin;

public class PluginEnableEvent {

    private final Plugin plugin;

    public PluginEnableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
