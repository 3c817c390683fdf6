/*
 * Tells Integrations how to decide whether to hook into another plugin without touching that
 * plugin's classes first. id selects the configuration switch and the status key. pluginName looks
 * the target up in the plugin manager. probeClass is loaded through the target's class loader.
 * supportedVersions and refusesOutOfRange then choose between refusing and warning. Only after all
 * of these checks is create called, and its result is enabled and tracked as active.
 */
package com.draronia.fleetview.libs.frontiercore.paper.integration;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

/**
 * A service-discovered recipe for one optional integration with another plugin.
 *
 * <p>Each integration is a pair: this factory and, when they are actually on the
 * server, the {@link Integration} it creates.
 *
 * <p>These classes are usually discovered in {@code META-INF/services} — declare the
 * file and {@link Integrations#enableAll} instantiates them. The integration is created
 * only after the probe class has been verified, so referencing another plugin's API
 * from it is safe. Startup never fails because an optional plugin is missing, disabled,
 * or the wrong version.
 *
 * <p>Implementations should have a public no-argument constructor.
 */
public interface IntegrationFactory {

    /**
     * A stable identifier, used in logs, the report, and the configuration
     * ({@code <id>: true|false}).
     */
    String id();

    /** The name the other plugin registers under. */
    String pluginName();

    /**
     * The class to probe before {@linkplain #create creating} the integration. It must
     * ship with the other plugin's own API, so its presence is proof the expected API
     * is there.
     */
    String probeClass();

    /** The versions the target is known to work with. Default accepts any version. */
    default Optional<VersionRange> supportedVersions() {
        // An empty range skips the version check entirely, so refusesOutOfRange is never consulted
        // for such a factory.
        return Optional.empty();
    }

    /**
     * Whether an out-of-range version disables the integration. Default {@code false}:
     * warn and try anyway.
     */
    default boolean refusesOutOfRange() {
        // Read only when a range is present and the reported version falls outside it. True
        // records INCOMPATIBLE; false logs a warning and goes on to create.
        return false;
    }

    /**
     * Creates the integration. Called only once the target is present and its probe
     * class loads; throwing here is reported and the integration is skipped.
     *
     * @param plugin this plugin, as a hook owner
     * @param target the verified target plugin
     */
    Integration create(Plugin plugin, Plugin target) throws Exception;
}
