/*
 * Drives LinkLoop on one daemon thread. Each cycle schedules the next with the delay the loop
 * returned, wake cancels the pending one and runs a cycle now (or has a cycle due or running
 * schedule the next at once), submit runs other tasks on the same thread between cycles, and close
 * sends a final stopping report before shutting the executor down. next, woken and closed are
 * guarded by the object's monitor.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.libs.frontiercore.common.Log;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Dedicated thread of the agent exchanges: a single-threaded scheduled
 * executor, so two exchanges never overlap. Other threads submit work with
 * {@link #submit} and wait on the future.
 */
public final class LinkThread implements AutoCloseable {

    private final ScheduledExecutorService executor;
    private final LinkLoop loop;
    private final Log log;

    /**
     * The most recently scheduled cycle, replaced by each schedule call.
     */
    private ScheduledFuture<?> next;
    /**
     * Set by a wake while a cycle is due or running, so that cycle schedules the next one at once.
     */
    private boolean woken;
    private boolean closed;

    public LinkThread(final LinkLoop loop, final Log log) {
        this.loop = loop;
        this.log = log;
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "FleetView-Agent-Link");
            // A daemon thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Starts the cycles with an immediate exchange. */
    public synchronized void start() {
        this.schedule(Duration.ZERO);
    }

    /** Re-evaluates the configuration and exchanges now, without waiting. */
    public synchronized void wake() {
        // A cycle due or running now is not joined by a second chain: it reschedules at once.
        if (this.next != null && this.next.getDelay(TimeUnit.MILLISECONDS) <= 0) {
            this.woken = true;
            return;
        }
        if (this.next != null) {
            // cancel(false) never interrupts a cycle that is already running.
            this.next.cancel(false);
        }
        this.schedule(Duration.ZERO);
    }

    private synchronized void schedule(final Duration delay) {
        // Once closed, the finally of a running cycle schedules nothing more.
        if (this.closed) {
            return;
        }
        try {
            this.next = this.executor.schedule(
                    this::cycle, this.woken ? 0 : delay.toMillis(), TimeUnit.MILLISECONDS);
            this.woken = false;
        } catch (final RejectedExecutionException stopping) {
            this.log.debug("Link thread stopped: no further exchange");
        }
    }

    private void cycle() {
        // Starts at IDLE so a cycle that throws is retried after five seconds.
        Duration delay = LinkLoop.IDLE;
        try {
            delay = this.loop.cycle();
        } catch (final RuntimeException failure) {
            this.log.error("Unexpected error of the FleetView link; it keeps running", failure);
        } finally {
            // The finally also reschedules when an Error escapes the loop; the Error itself ends
            // up in the discarded future.
            this.schedule(delay);
        }
    }

    /** Runs {@code task} on the link thread and returns the result. */
    public <T> CompletableFuture<T> submit(final Callable<T> task) {
        // Not synchronized: the task is queued behind any due cycle and runs on the link thread,
        // never concurrently with a cycle.
        final CompletableFuture<T> result = new CompletableFuture<>();
        try {
            this.executor.execute(() -> {
                try {
                    result.complete(task.call());
                } catch (final Exception failure) {
                    result.completeExceptionally(failure);
                }
            });
        } catch (final RejectedExecutionException stopping) {
            result.completeExceptionally(stopping);
        }
        return result;
    }

    @Override
    public void close() {
        // closed is set and the pending cycle canceled under the lock, so a cycle finishing
        // afterwards cannot reschedule.
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            if (this.next != null) {
                this.next.cancel(false);
            }
        }
        // Last exchange on the link thread, bounded by its own timeout.
        final CompletableFuture<Boolean> stop = this.submit(() -> {
            this.loop.stopping();
            return true;
        });
        try {
            // If a cycle is running, the stop task waits behind it, and the three seconds may run
            // out before stopping even starts.
            stop.get(3, TimeUnit.SECONDS);
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (final ExecutionException | TimeoutException failure) {
            this.log.debug("The stop of the server was not delivered to the proxy", "cause", failure.getMessage());
        }
        // shutdownNow interrupts whatever still runs on the link thread, including a late stop
        // task.
        this.executor.shutdownNow();
    }
}
