/*
 * Stand-in for Paper's region scheduler: tasks tied to a location.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/**
 * Paper's version adds execute and world-and-chunk overloads.
 */
public interface RegionScheduler {

    ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task);

    ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Location location, Consumer<ScheduledTask> task,
            long delayTicks, long periodTicks);
}
