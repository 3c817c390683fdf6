/*
 * The plugin's storage as the runtime sees it: created on first request, closed with the shutdown
 * sequence, and described in diagnostics. No database is opened through it yet, so its status
 * lists no target and closing has nothing to release.
 */
package com.draronia.fleetview.libs.frontiercore.storage;

import com.draronia.fleetview.libs.frontiercore.common.Log;

import java.nio.file.Path;
import java.time.Clock;
import java.util.List;

/** The databases of one plugin. */
public final class StorageService implements AutoCloseable {

    private final String name;
    private final Log log;

    public StorageService(Path dataFolder, String name, Log log, Clock clock) {
        this.name = name;
        this.log = log;
    }

    /** One status per open database; none is open. */
    public List<DatabaseStatus> status() {
        return List.of();
    }

    /** Flushes and stops the coalescing writers. */
    public void closeWriters() {
        log.debug("No coalescing writer to close", "storage", name);
    }

    @Override
    public void close() {
        log.debug("No database to close", "storage", name);
    }
}
