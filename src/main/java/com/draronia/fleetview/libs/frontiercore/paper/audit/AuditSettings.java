/*
 * Holds the three audit options as an immutable value, read from a config node with fallbacks or
 * built directly. AuditLog takes it at construction and again through apply().
 */
package com.draronia.fleetview.libs.frontiercore.paper.audit;

import com.draronia.fleetview.libs.frontiercore.config.ConfigNode;

/**
 * The {@code audit} section of a plugin's {@code config.yml}: whether business events are
 * written, how long the daily files are kept, and whether lines are hash-chained for
 * {@link AuditVerifier tamper detection}.
 */
public record AuditSettings(boolean enabled, int retentionDays, boolean chained) {

    public AuditSettings {
        // This bound matches the one read() passes, so settings built directly in code are held to
        // it too. A value of 1 keeps only the current day's file.
        if (retentionDays < 1 || retentionDays > 3650) {
            throw new IllegalArgumentException("audit.retention-days must be between 1 and 3650");
        }
    }

    /** Enabled, 30 days, unchained. */
    public static AuditSettings defaults() {
        return new AuditSettings(true, AuditLog.DEFAULT_RETENTION_DAYS, false);
    }

    /**
     * @throws IllegalArgumentException for a value out of range
     */
    public static AuditSettings read(final ConfigNode audit) {
        // The fallbacks here are the same values defaults() uses, so a missing key behaves like
        // the default settings.
        audit.closed("enabled", "retention-days", "chained");
        return new AuditSettings(
                audit.get("enabled").bool(true),
                audit.get("retention-days").integer(AuditLog.DEFAULT_RETENTION_DAYS, 1, 3650),
                audit.get("chained").bool(false)
        );
    }
}
