/*
 * Stand-in for the schedulers of a Paper server. Global, region and entity tasks all run on the
 * stand-in's one main thread, each tick running the tasks that are due; async tasks run on a small
 * pool. Delays and periods are in ticks of 50 ms.
 */
package com.draronia.fleetview.standin.server;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

final class StandInScheduler implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {

    /** One scheduled piece of work of a plugin. */
    private static final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> action;
        final long period;
        long due;
        volatile boolean cancelled;
        volatile Future<?> running;

        Task(Plugin plugin, Consumer<ScheduledTask> action, long due, long period) {
            this.plugin = plugin;
            this.action = action;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            Future<?> future = running;
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    private final List<Task> main = new CopyOnWriteArrayList<>();
    private final List<Task> async = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long tick;

    /** Runs the main-thread tasks that are due at this tick; called by the main thread. */
    void tick(long current) {
        tick = current;
        for (Task task : main) {
            if (task.cancelled || task.due > current) {
                continue;
            }
            try {
                task.action.accept(task);
            } catch (RuntimeException | LinkageError failure) {
                task.plugin.getLogger().log(Level.WARNING, "A task of " + task.plugin.getName() + " failed", failure);
            }
            if (task.period > 0 && !task.cancelled) {
                task.due = current + task.period;
            } else {
                task.cancelled = true;
            }
        }
        main.removeIf(task -> task.cancelled);
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> action, long delay, long period) {
        // A delay below one becomes one tick here, and nothing checks that the plugin is enabled;
        // Paper throws for a delay below one and refuses tasks of a disabled plugin with
        // IllegalPluginAccessException.
        Task task = new Task(plugin, action, tick + Math.max(1, delay), period);
        main.add(task);
        return task;
    }

    @Override
    public void execute(Plugin plugin, Runnable task) {
        schedule(plugin, scheduled -> task.run(), 1, 0);
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks, long periodTicks) {
        // A period below one becomes one tick here, where Paper throws instead.
        return schedule(plugin, task, delayTicks, Math.max(1, periodTicks));
    }

    @Override
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return run(plugin, task);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return runDelayed(plugin, task, delayTicks);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
            long delayTicks, long periodTicks) {
        return runAtFixedRate(plugin, task, delayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> action) {
        Task task = new Task(plugin, action, 0, 0);
        async.add(task);
        task.running = pool.submit(() -> {
            try {
                if (!task.cancelled) {
                    action.accept(task);
                }
            } finally {
                async.remove(task);
            }
        });
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        main.forEach(task -> {
            if (task.plugin == plugin) {
                task.cancel();
            }
        });
        async.forEach(task -> {
            if (task.plugin == plugin) {
                task.cancel();
            }
        });
    }

    void shutdown() {
        pool.shutdownNow();
    }
}
