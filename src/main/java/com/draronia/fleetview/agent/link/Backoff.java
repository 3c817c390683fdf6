/*
 * Counts consecutive failed exchanges and turns the count into a delay that doubles from one
 * second, until reset.
 */
package com.draronia.fleetview.agent.link;

import java.time.Duration;

/**
 * Exponential backoff after failed exchanges: 1, 2, 4, to 30
 * seconds, reset after one accepted exchange.
 */
public final class Backoff {

    public static final Duration MAX = Duration.ofSeconds(30);

    private int failures;

    /** Registers one more failure and returns the delay to wait. */
    public Duration failed() {
        // The count stops at 16, and the shift below stops at 5, so the delays run 1, 2, 4, 8, 16,
        // then 30 seconds for the sixth failure and every later one.
        this.failures = Math.min(this.failures + 1, 16);
        final long base = 1L << Math.min(this.failures - 1, 5);
        return Duration.ofSeconds(Math.min(base, MAX.toSeconds()));
    }

    /** Registers an accepted exchange, back to the nominal interval. */
    public void reset() {
        this.failures = 0;
    }

    public int failures() {
        return this.failures;
    }
}
