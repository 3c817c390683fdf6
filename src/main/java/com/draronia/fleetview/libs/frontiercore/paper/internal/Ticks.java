/*
 * Turns a non-negative Duration into 50 ms server ticks, rounding down but never returning less
 * than one tick.
 */
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import java.time.Duration;

/**
 * Converts between durations and server ticks.
 */
public final class Ticks {

    /** Length of one server tick in milliseconds. */
    public static final long MILLIS_PER_TICK = 50L;

    private Ticks() {
    }

    /**
     * Converts a duration into a whole number of ticks.
     *
     * <p>The sub-tick remainder is truncated, but never below one tick.</p>
     *
     * @throws IllegalArgumentException the duration is negative
     */
    public static long of(final Duration duration) {
        if (duration.isNegative()) {
            throw new IllegalArgumentException("Negative duration " + duration);
        }
        // For example, 120 ms gives 2 ticks, while 30 ms or a zero duration would give 0 and is
        // raised to 1.
        return Math.max(1L, duration.toMillis() / MILLIS_PER_TICK);
    }
}
