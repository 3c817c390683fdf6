package com.draronia.fleetview.libs.frontiercore.paper.scheduler;

import java.time.Duration;
import java.util.concurrent.Executor;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Single scheduling abstraction of the library, covering the global,
 * region-bound and asynchronous scheduling.
 */
public interface Scheduler {

    /** The executor bound to the main thread. */
    Executor mainThread();

    /** Runs now when possible, otherwise schedules the task on the global thread. */
    TaskHandle runNowOrSchedule(Runnable task);

    /** Runs on the global thread, a delay later. */
    TaskHandle runLater(Duration delay, Runnable task);

    /** Runs on the global thread, repeatedly a fixed period apart. */
    TaskHandle runRepeating(Duration delay, Duration period, Runnable task);

    /** The scheduling tied to one entity. */
    RegionTasks forEntity(Entity entity);

    /** The scheduling tied to one location. */
    RegionTasks forLocation(Location location);

    /** Runs asynchronously, off any main thread. */
    TaskHandle async(Runnable task);

    /** Tells whether the current thread is the main thread. */
    boolean isMainThread();

    /** Whether the scheduled work can still run. */
    boolean isActive();
}
