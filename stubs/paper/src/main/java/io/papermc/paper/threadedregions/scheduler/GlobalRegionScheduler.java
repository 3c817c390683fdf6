/*
 * Stand-in for Paper's global region scheduler: tasks on the main thread, delays in ticks.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);

    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
