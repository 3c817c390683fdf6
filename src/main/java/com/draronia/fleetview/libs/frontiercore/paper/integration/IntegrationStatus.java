/*
 * Holds one immutable result row per integration id, and Integrations keeps only the latest row
 * for each id. ABSENT and DISABLED rows carry an empty version because the target's metadata is
 * never read for them.
 */
package com.draronia.fleetview.libs.frontiercore.paper.integration;

import java.util.Objects;

/**
 * The outcome of one integration, as it appears in logs and the reports.
 */
public record IntegrationStatus(String id, String plugin, IntegrationStatus.State state, String version, String detail) {

    /** The possible outcomes. */
    public enum State {
        /** Switched off in the configuration. */
        DISABLED,
        /** The other plugin is not installed or not enabled. Normal, not an error. */
        ABSENT,
        /** Present, but its API is missing or the version is outside the supported range. */
        INCOMPATIBLE,
        /** Hooked in. */
        ACTIVE,
        /** Present and compatible, but hooking in failed. */
        ERROR
    }

    /**
     * Every component is required, so outcomes with nothing to say use empty strings rather than
     * null.
     */
    public IntegrationStatus {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(version, "version");
        Objects.requireNonNull(detail, "detail");
    }
}
