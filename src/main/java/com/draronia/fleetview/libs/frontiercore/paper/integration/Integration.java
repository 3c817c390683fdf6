/*
 * Defines the hook lifecycle that Integrations drives. Integrations calls enable once, after the
 * factory's probe and version checks pass. It calls disable when the hook is replaced, fails to
 * start, or the manager closes. describe supplies the detail text of an ACTIVE status.
 */
package com.draronia.fleetview.libs.frontiercore.paper.integration;

/**
 * A single optional integration with another plugin.
 *
 * <p>The contract is written for integrations that <em>enrich</em> the plugin rather
 * than being required by it: an instance is created only once its
 * {@linkplain IntegrationFactory#probeClass() probe class} is known to be present, and
 * {@link #enable()} may rely on the other plugin being enabled.
 */
public interface Integration {

    /**
     * Registers the hooks. Throwing aborts only this integration; the plugin and the
     * other integrations carry on.
     */
    void enable() throws Exception;

    /** Removes the hooks again. Default does nothing. */
    default void disable() {}

    /**
     * A short human-readable description of what the integration provides, shown in the
     * integration report (for example {@code "3 placeholders"}). Default is empty.
     */
    default String describe() {
        // An empty string still passes the non-null detail check of IntegrationStatus, so the
        // report shows no detail rather than failing.
        return "";
    }
}
