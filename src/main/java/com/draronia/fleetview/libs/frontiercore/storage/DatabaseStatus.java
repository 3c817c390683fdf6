/*
 * A snapshot of one database target for diagnostics: its dialect and schema version, the work
 * queued, completed and failed, and the timings.
 */
package com.draronia.fleetview.libs.frontiercore.storage;

/** The state of one database. */
public record DatabaseStatus(String target, Dialect dialect, int schemaVersion, int queued, long completed,
        long failed, double averageMillis, long maxMillis, boolean closed) {

    /** The database engines. */
    public enum Dialect { SQLITE, MYSQL }
}
