/*
 * Creates a CoreRuntime for a plugin, with default options (system UTC clock) unless options are
 * given, and throws IllegalStateException when the plugin is not yet enabled.
 */
package com.draronia.fleetview.libs.frontiercore.paper;

import java.util.Objects;

import org.bukkit.plugin.java.JavaPlugin;

public final class FrontierCore {

  private FrontierCore() {}

  public static CoreRuntime bootstrap(JavaPlugin plugin) {
    return bootstrap(plugin, CoreOptions.defaults());
  }

  public static CoreRuntime bootstrap(JavaPlugin plugin, CoreOptions options) {
    Objects.requireNonNull(plugin, "plugin");
    if (!plugin.isEnabled()) {
      throw new IllegalStateException(
          plugin.getName() + " must be enabled to bootstrap Frontier Core: call it from onEnable");
    }
    return new CoreRuntime(plugin, options);
  }
}
