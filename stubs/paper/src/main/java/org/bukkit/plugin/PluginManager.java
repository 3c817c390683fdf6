/*
 * Stand-in for Paper's plugin manager.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.jspecify.annotations.Nullable;

/**
 * Paper's PluginManager also declares callEvent and enablePlugin; this stub does not.
 */
public interface PluginManager {

    Plugin[] getPlugins();

    @Nullable Plugin getPlugin(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
