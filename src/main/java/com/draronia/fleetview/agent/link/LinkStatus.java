/*
 * Holds the link state for display, written by LinkLoop on the link thread and read from other
 * threads. Each field is volatile, but the fields set together in connected are not published as
 * one unit, so a reader may see values from two updates. The setters are package-private, so only
 * the link package writes here.
 */
package com.draronia.fleetview.agent.link;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** The link state shown by {@code /fleetagent status}. */
public final class LinkStatus {

    public enum State {
        UNPAIRED,
        CONNECTING,
        CONNECTED,
        /** Proxy unreachable or answered with an error. */
        UNREACHABLE,
        /** The proxy refused a message, or its answer was refused. */
        REJECTED,
        /**
         * Protocol-version skew: the proxy refused the agent's version. Kept
         * distinct from {@link #UNREACHABLE} because retrying is pointless
         * until the proxy is updated.
         */
        VERSION_REFUSED
    }

    private volatile State state = State.UNPAIRED;
    /**
     * Null until the first accepted exchange; failed leaves it as it was, so it keeps showing the
     * last success during an outage.
     */
    private volatile @Nullable Instant lastAnswer;
    private volatile Duration roundTrip = Duration.ZERO;
    private volatile long clockSkewMillis;
    /**
     * Consecutive failed attempts as passed by the caller; connected sets it back to 0.
     */
    private volatile int failures;
    private volatile int cadenceSeconds;

    public State state() {
        return this.state;
    }

    public Optional<Instant> lastAnswer() {
        return Optional.ofNullable(this.lastAnswer);
    }

    public Duration roundTrip() {
        return this.roundTrip;
    }

    public long clockSkewMillis() {
        return this.clockSkewMillis;
    }

    public int failures() {
        return this.failures;
    }

    public int cadenceSeconds() {
        return this.cadenceSeconds;
    }

    void state(final State state) {
        this.state = state;
    }

    /**
     * Sets every field but failures to the new values and failures to 0; the cadence is the
     * interval LinkLoop chose, in whole seconds.
     */
    void connected(final Instant at, final Duration roundTrip, final long skew, final int cadence) {
        this.state = State.CONNECTED;
        this.lastAnswer = at;
        this.roundTrip = roundTrip;
        this.clockSkewMillis = skew;
        this.failures = 0;
        this.cadenceSeconds = cadence;
    }

    /**
     * Only the state and count change; the round trip, skew and cadence stay from the last
     * success.
     */
    void failed(final State state, final int failures) {
        this.state = state;
        this.failures = failures;
    }

    void cadence(final int seconds) {
        this.cadenceSeconds = seconds;
    }
}
