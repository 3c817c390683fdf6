/*
 * Stand-in for Paper's scheduled task handle.
 */
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();
}
