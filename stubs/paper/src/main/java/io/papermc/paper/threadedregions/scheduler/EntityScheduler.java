/*
 * Stand-in for Paper's entity scheduler: tasks that follow an entity; null once it is gone.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public interface EntityScheduler {

    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long delayTicks);

    @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long delayTicks, long periodTicks);
}
