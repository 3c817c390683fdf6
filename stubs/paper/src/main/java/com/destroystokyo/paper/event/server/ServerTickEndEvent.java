/*
 * Stand-in for Paper's tick end event: the duration of the tick that just ended.
 */
package com.destroystokyo.paper.event.server;

public class ServerTickEndEvent {

    private final double tickDuration;

    public ServerTickEndEvent(double tickDuration) {
        this.tickDuration = tickDuration;
    }

    /** In milliseconds. */
    public double getTickDuration() {
        return tickDuration;
    }
}
