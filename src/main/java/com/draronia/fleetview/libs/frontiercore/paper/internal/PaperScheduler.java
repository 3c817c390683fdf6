/*
 * Implements Scheduler on Paper's region-aware schedulers. Global work goes to the global region
 * scheduler, entity work to the entity's own scheduler, location work to the region scheduler, and
 * async work to the async scheduler. Every handle-returning path goes through submit, which
 * refuses work once closed or disabled. Tasks are wrapped by consumer and guard, so they are
 * skipped after close or cancellation and their failures are logged. close sets the shared closed
 * flag and cancels global and async tasks; entity and region tasks see the flag when they run.
 */
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.RegionTasks;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.Scheduler;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.TaskHandle;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * [Scheduler] for Paper, routing every task into the scheduler that owns it.
 */
public final class PaperScheduler implements Scheduler, AutoCloseable {

    private final Plugin plugin;
    private final Log log;
    /**
     * One fixed executor instance, so mainThread returns the same object every time. It has no
     * handle, so its tasks cannot be cancelled individually.
     */
    private final Executor mainThread = this::executeOnMain;

    /**
     * Volatile so tasks running on region and async threads see the flag that close sets, without
     * extra locking.
     */
    private volatile boolean closed;

    public PaperScheduler(Plugin plugin, Log log) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.log = Objects.requireNonNull(log, "log");
    }

    @Override
    public Executor mainThread() {
        return mainThread;
    }

    private void executeOnMain(Runnable task) {
        Objects.requireNonNull(task, "task");
        // A rejected task is only logged at debug level, so callers of the Executor get no
        // exception for work dropped after shutdown.
        if (!accepting("main thread task")) {
            return;
        }
        // Always handed to the global region scheduler (instead of [#runNowOrSchedule]),
        // so the task is never run inline, even from the server thread.
        try {
            // guard has no handle to check, unlike consumer, so only the closed flag can skip a
            // queued task of this executor.
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, guard(task));
        } catch (IllegalPluginAccessException disabled) {
            log.debug("Dropped a server thread task submitted while the plugin is disabled");
        }
    }

    @Override
    public TaskHandle runNowOrSchedule(Runnable task) {
        Objects.requireNonNull(task, "task");
        if (!accepting("task")) {
            return TaskHandle.none();
        }
        // Because of guard, an inline failure is logged rather than thrown to the caller. There is
        // nothing left to cancel, hence TaskHandle.none().
        if (isMainThread()) {
            // Already on the server thread: run now
            guard(task).run();
            return TaskHandle.none();
        }
        return submit(handle -> plugin.getServer().getGlobalRegionScheduler()
                .run(plugin, consumer(handle, task)));
    }

    @Override
    public TaskHandle runLater(Duration delay, Runnable task) {
        // Ticks.of runs before submit's closed check, so an exception it throws for the duration
        // reaches the caller directly.
        long ticks = Ticks.of(delay);
        Objects.requireNonNull(task, "task");
        return submit(handle -> plugin.getServer().getGlobalRegionScheduler()
                .runDelayed(plugin, consumer(handle, task), ticks));
    }

    @Override
    public TaskHandle runRepeating(Duration initialDelay, Duration period, Runnable task) {
        long delayTicks = Ticks.of(initialDelay);
        long periodTicks = Ticks.of(period);
        Objects.requireNonNull(task, "task");
        // Paper reruns the same consumer each period, so the closed and cancelled check runs
        // before every repetition, not only the first.
        return submit(handle -> plugin.getServer().getGlobalRegionScheduler()
                .runAtFixedRate(plugin, consumer(handle, task), delayTicks, periodTicks));
    }

    @Override
    public RegionTasks forEntity(Entity entity) {
        Objects.requireNonNull(entity, "entity");
        // The returned RegionTasks captures the entity, so each call schedules on the entity's own
        // scheduler at that moment.
        return new RegionTasks() {
            @Override
            public TaskHandle run(Runnable task) {
                // No retired callback: if the entity is removed, the task is dropped.
                return submit(handle -> entity.getScheduler().run(plugin, consumer(handle, task), null));
            }

            @Override
            public TaskHandle runLater(Duration delay, Runnable task) {
                long ticks = Ticks.of(delay);
                return submit(handle -> entity.getScheduler()
                        .runDelayed(plugin, consumer(handle, task), null, ticks));
            }

            @Override
            public TaskHandle runRepeating(Duration initialDelay, Duration period, Runnable task) {
                long delayTicks = Ticks.of(initialDelay);
                long periodTicks = Ticks.of(period);
                return submit(handle -> entity.getScheduler()
                        .runAtFixedRate(plugin, consumer(handle, task), null, delayTicks, periodTicks));
            }
        };
    }

    @Override
    public RegionTasks forLocation(Location location) {
        Objects.requireNonNull(location, "location");
        // Region scheduling needs a world to find the region, so a location without one is
        // rejected here rather than at submit time.
        Objects.requireNonNull(location.getWorld(), "location world");
        // A private copy: the caller may mutate its own [Location] right after asking.
        Location copy = location.clone();
        return new RegionTasks() {
            @Override
            public TaskHandle run(Runnable task) {
                // Every task uses the copy taken in forLocation, so all tasks from this
                // RegionTasks target the same place even if the caller's Location changes.
                return submit(handle -> plugin.getServer().getRegionScheduler()
                        .run(plugin, copy, consumer(handle, task)));
            }

            @Override
            public TaskHandle runLater(Duration delay, Runnable task) {
                long ticks = Ticks.of(delay);
                return submit(handle -> plugin.getServer().getRegionScheduler()
                        .runDelayed(plugin, copy, consumer(handle, task), ticks));
            }

            @Override
            public TaskHandle runRepeating(Duration initialDelay, Duration period, Runnable task) {
                long delayTicks = Ticks.of(initialDelay);
                long periodTicks = Ticks.of(period);
                return submit(handle -> plugin.getServer().getRegionScheduler()
                        .runAtFixedRate(plugin, copy, consumer(handle, task), delayTicks, periodTicks));
            }
        };
    }

    @Override
    public TaskHandle async(Runnable task) {
        Objects.requireNonNull(task, "task");
        // Async tasks are cancelled by close, and they also pass through consumer, so a run that
        // starts after close is skipped.
        return submit(handle -> plugin.getServer().getAsyncScheduler()
                .runNow(plugin, consumer(handle, task)));
    }

    @Override
    public boolean isMainThread() {
        return plugin.getServer().isPrimaryThread();
    }

    @Override
    public boolean isActive() {
        // Both conditions count: a plugin disabled by the server stops accepting tasks even if
        // close was never called.
        return !closed && plugin.isEnabled();
    }

    @Override
    public void close() {
        // A repeated call returns early, so the platform cancellation is requested once per close.
        if (closed) {
            return;
        }
        closed = true;
        // Cancel what is still scheduled globally and asynchronously; entity and region
        // tasks are skipped by the closed flag instead
        try {
            plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
            plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
        } catch (RuntimeException failure) {
            // A failure is logged and shutdown continues. Tasks that still run are skipped,
            // because closed is already true.
            log.warn("Unable to cancel the scheduled tasks", failure);
        }
    }

    /**
     * Whether this scheduler still accepts tasks; logs the dropped task otherwise.
     */
    private boolean accepting(String what) {
        if (isActive()) {
            return true;
        }
        log.debug("Dropped a " + what + " submitted after the plugin was disabled");
        return false;
    }

    private TaskHandle submit(TaskSubmission submission) {
        // Checked here so every path that returns a handle drops work after close, including those
        // that do not call accepting themselves.
        if (!accepting("task")) {
            return TaskHandle.none();
        }
        // The handle is created before the Paper task so the consumer can capture it. The Paper
        // task is linked afterwards through attach.
        Handle handle = new Handle(log);
        try {
            ScheduledTask task = submission.submit(handle);
            // Paper's entity scheduler returns null instead of a task when the entity has been
            // removed; such a submission yields TaskHandle.none().
            if (task == null) {
                return TaskHandle.none();
            }
            handle.attach(task);
            return handle;
        } catch (IllegalPluginAccessException disabled) {
            // No scheduler left for the plugin: drop the task rather than crash the caller
            log.debug("Dropped a task submitted while the plugin is disabled");
            return TaskHandle.none();
        }
    }

    /**
     * Wraps a task so a failure is logged at the point where the developer can fix it,
     * instead of dying silently inside the scheduler.
     */
    private Runnable guard(Runnable task) {
        return () -> {
            // Checked at run time, since a task queued before close may start after it.
            if (closed) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException | LinkageError failure) {
                log.error("A scheduled task of " + plugin.getName() + " failed", failure);
            }
        };
    }

    /**
     * Adapts a [Runnable] to the consumer a Paper scheduler expects, guarding the run
     * and honouring a cancellation that raced with scheduling.
     */
    private Consumer<ScheduledTask> consumer(Handle handle, Runnable task) {
        Runnable guarded = guard(task);
        return scheduled -> {
            // Cancelling the Paper task here too stops a repeating task from being invoked again,
            // not just this run.
            if (closed || handle.isCancelled()) {
                Handle.cancelOnPlatform(scheduled, log);
                return;
            }
            guarded.run();
        };
    }

    /** Submits a task and returns the Paper side of it. */
    @FunctionalInterface
    private interface TaskSubmission {
        @Nullable
        ScheduledTask submit(Handle handle);
    }

    /**
     * A [TaskHandle] backed by a Paper [ScheduledTask].
     *
     * <p>Cancellation sets the flag and, once the Paper task exists, tells the platform
     * too: cancelling must stop the task, not merely hide it from the module.
     */
    private static final class Handle implements TaskHandle {

        private final Log log;
        /**
         * compareAndSet lets only the first cancel call reach the platform, even when several
         * threads cancel at once.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * Null until attach runs. attach writes the task and then reads the flag, while cancel
         * sets the flag and then reads the task, so whichever runs second cancels the Paper task.
         */
        private volatile @Nullable ScheduledTask task;

        Handle(Log log) {
            this.log = log;
        }

        /** Links the Paper task once scheduling has returned. */
        void attach(ScheduledTask scheduled) {
            this.task = scheduled;
            if (cancelled.get()) {
                cancelOnPlatform(scheduled, log);
            }
        }

        @Override
        public void cancel() {
            if (cancelled.compareAndSet(false, true)) {
                ScheduledTask scheduled = task;
                if (scheduled != null) {
                    cancelOnPlatform(scheduled, log);
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * Cancels on the platform, guarding against implementations that throw an
         * unchecked exception instead. The task will be skipped by the run guard then.
         */
        static void cancelOnPlatform(ScheduledTask scheduled, Log log) {
            try {
                scheduled.cancel();
            } catch (RuntimeException unsupported) {
                // Only the exception's class name is logged, not its message.
                log.debug("The server could not cancel a task; it will be skipped instead",
                        "reason", unsupported.getClass().getSimpleName());
            }
        }
    }
}
