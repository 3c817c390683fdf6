/*
 * A handle to cancel or inspect a scheduled task; none returns a shared enum singleton that stands
 * for no task and always reports cancelled.
 */
package com.draronia.fleetview.libs.frontiercore.paper.scheduler;

/**
 * A handle over a scheduled task.
 */
public interface TaskHandle {

    /** Cancels the task. */
    void cancel();

    /** Whether the task is cancelled (and therefore will not run anymore). */
    boolean isCancelled();

    /** Handle with no task behind it, already cancelled. */
    static TaskHandle none() {
        return NoTask.INSTANCE;
    }

    /** The handle with no task behind it. */
    enum NoTask implements TaskHandle {

        INSTANCE;

        @Override
        public void cancel() {
            // There is no task to cancel.
        }

        @Override
        public boolean isCancelled() {
            // Reporting true lets callers such as Debouncer treat the absent task as one that will
            // never run.
            return true;
        }
    }
}
