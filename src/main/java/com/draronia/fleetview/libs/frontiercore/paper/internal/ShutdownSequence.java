/*
 * Collects closeable hooks per shutdown stage and closes each of them once, stage by stage. While
 * the sequence is open, register files each resource under its stage. run sets the closed flag and
 * takes the registered lists under the same lock, then closes everything outside it: stages go in
 * enum declaration order, and each stage's list goes from last to first. A close failure is logged
 * and the walk continues; once run has started, register closes a new resource at once and later
 * run calls return immediately.
 */
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.paper.ShutdownStage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The ordered closing of the library. Every registration carries the
 * {@link ShutdownStage} in which its hook must run, and the stages run in
 * the declaration order of {@link ShutdownStage}. A hook failing aborts
 * nothing: the rest of the order still runs.
 *
 * <p>Instances are thread-safe: a hook may be registered from any thread,
 * and a hook added after the shutdown has started is closed on the spot
 * instead of being silently lost.</p>
 */
public final class ShutdownSequence {

    private final Log log;
    /**
     * Holds lists only for stages that received a hook; guarded by this instance's lock.
     */
    private final Map<ShutdownStage, List<Entry>> stages = new EnumMap<>(ShutdownStage.class);
    /**
     * Set once by run and never cleared; read and written only under the lock.
     */
    private boolean closed;

    /** Creates an empty, still-open sequence. */
    public ShutdownSequence(final Log log) {
        this.log = log;
    }

    /**
     * Registers a hook into its stage.
     *
     * @param name the name of the hook, used in error reports
     */
    public synchronized void register(final ShutdownStage stage, final String name,
            final AutoCloseable resource) {
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(resource, "resource");
        // run sets this flag before it closes anything, so a hook registered from another thread
        // during the run is closed here rather than waiting for a stage that has already passed.
        if (this.closed) {
            // Too late for the stages: close the resource now so it does
            // not leak.
            close(new Entry(name, resource));
            return;
        }
        this.stages.computeIfAbsent(stage, key -> new ArrayList<>())
                .add(new Entry(name, resource));
    }

    /** Whether the sequence has run and rejects new hooks. */
    public synchronized boolean isClosed() {
        return this.closed;
    }

    /** Runs every stage in order, each in reverse registration order. */
    public void run() {
        final Map<ShutdownStage, List<Entry>> drained;
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            // The copy plus clear hands the lists to this run alone; later registrations see the
            // flag and no longer touch the map.
            drained = new EnumMap<>(this.stages);
            this.stages.clear();
        }
        // Closing runs outside the lock, so register and isClosed stay callable from other threads
        // while slow hooks close.
        for (final ShutdownStage stage : ShutdownStage.values()) {
            final List<Entry> entries = drained.getOrDefault(stage, List.of());
            // Walking backwards closes later registrations first: hooks A then B in one stage
            // close as B, then A.
            for (int index = entries.size() - 1; index >= 0; index--) {
                this.close(entries.get(index));
            }
        }
    }

    private void close(final Entry entry) {
        try {
            entry.resource().close();
        } catch (Exception | LinkageError failure) {
            this.log.error("Failed to close " + entry.name(), failure);
        }
    }

    /** A registered hook. */
    private record Entry(String name, AutoCloseable resource) {
    }
}
