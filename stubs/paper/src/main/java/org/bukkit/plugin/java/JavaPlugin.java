/*
 * Stand-in for Paper's JavaPlugin: the base class of a plugin's main class. The stand-in server
 * hands it its server, description, data folder and lifecycle manager through init, then enables
 * and disables it.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public abstract class JavaPlugin implements Plugin {

    private @Nullable Server server;
    private @Nullable PluginMeta meta;
    private @Nullable File dataFolder;
    private @Nullable Logger logger;
    private final LifecycleEventManager<Plugin> lifecycle = new LifecycleEventManager<>();
    private boolean enabled;

    protected JavaPlugin() {
    }

    /** Called once by the stand-in server before the plugin is enabled. */
    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enables or disables the plugin, calling onEnable or onDisable on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return getPluginMeta().getName();
    }

    @Override
    public final Server getServer() {
        return java.util.Objects.requireNonNull(server, "the plugin is not initialised");
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return java.util.Objects.requireNonNull(meta, "the plugin is not initialised");
    }

    @Override
    public final File getDataFolder() {
        return java.util.Objects.requireNonNull(dataFolder, "the plugin is not initialised");
    }

    @Override
    public final Logger getLogger() {
        return java.util.Objects.requireNonNull(logger, "the plugin is not initialised");
    }

    @Override
    public final @Nullable InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    @Override
    public final LifecycleEventManager<Plugin> getLifecycleManager() {
        return lifecycle;
    }
}
