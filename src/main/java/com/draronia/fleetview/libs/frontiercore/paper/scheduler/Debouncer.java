/*
 * Collapses repeated trigger calls into one run of the action. The first trigger wins the pending
 * flag with a compare-and-set and schedules a zero-delay task; later triggers return while the
 * flag is set. The task clears the flag before running the action. cancel cancels the last stored
 * handle and clears the flag itself.
 */
package com.draronia.fleetview.libs.frontiercore.paper.scheduler;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Merges bursts of triggers into a single execution, scheduled without
 * delay through the {@link Scheduler} used to build the debouncer.
 *
 * <p>{@link #trigger()} is safe from any thread; the merge goes through a
 * single guard, which {@link #cancel()} resets. A trigger arriving while
 * the execution is running starts a fresh burst.</p>
 */
public final class Debouncer {

    private final Scheduler scheduler;
    private final Runnable action;
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Starts as the no-task handle, so cancel before any trigger does nothing to the scheduler.
     */
    private volatile TaskHandle handle = TaskHandle.none();

    /** Creates a debouncer executing {@code action} through {@code scheduler}. */
    public Debouncer(final Scheduler scheduler, final Runnable action) {
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.action = Objects.requireNonNull(action, "action");
    }

    /**
     * Requests an execution; an already pending one absorbs the trigger.
     * Safe from any thread.
     */
    public void trigger() {
        // Only the thread that flips the flag from false to true schedules; every other trigger is
        // absorbed into that pending run.
        if (!this.pending.compareAndSet(false, true)) {
            return;
        }
        final TaskHandle scheduled = this.scheduler.runLater(Duration.ZERO, () -> {
            // Reset before the action runs: a trigger arriving during the
            // execution must start a new burst.
            this.pending.set(false);
            this.action.run();
        });
        if (scheduled.isCancelled()) {
            // The task will not run (or already ran): release the guard so
            // later triggers are not absorbed forever.
            this.pending.set(false);
        }
        // Stored after scheduling, so cancel reaches the latest task.
        this.handle = scheduled;
    }

    /** Whether an execution is currently pending. */
    public boolean isPending() {
        return this.pending.get();
    }

    /**
     * Cancels a pending execution. Safe from any thread; the next trigger
     * works normally.
     */
    public void cancel() {
        this.handle.cancel();
        // Reset immediately: the cancelled task will not release the guard.
        this.pending.set(false);
    }
}
