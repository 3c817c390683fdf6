package com.draronia.fleetview.libs.frontiercore.paper.scheduler;

import java.time.Duration;

/**
 * Scheduling of the work tied to one entity or one location, obtained
 * through {@link Scheduler}.
 */
public interface RegionTasks {

    /** Runs on the thread tied to the entity or the location, as soon as possible. */
    TaskHandle run(Runnable task);

    /** Runs on the thread tied to the entity or the location, a delay later. */
    TaskHandle runLater(Duration delay, Runnable task);

    /**
     * Runs on the thread tied to the entity or the location, repeatedly a
     * fixed period apart.
     */
    TaskHandle runRepeating(Duration delay, Duration period, Runnable task);
}
