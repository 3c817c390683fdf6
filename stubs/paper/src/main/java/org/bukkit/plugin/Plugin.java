/*
 * Stand-in for Paper's plugin interface.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.jspecify.annotations.Nullable;

/**
 * Paper's Plugin also declares onEnable, onDisable and getConfig; this stub does not.
 */
public interface Plugin {

    String getName();

    Server getServer();

    PluginMeta getPluginMeta();

    boolean isEnabled();

    File getDataFolder();

    Logger getLogger();

    @Nullable InputStream getResource(String name);

    LifecycleEventManager<Plugin> getLifecycleManager();
}
