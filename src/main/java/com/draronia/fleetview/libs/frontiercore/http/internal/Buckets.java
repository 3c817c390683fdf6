/*
 * Tracks a deadline for each named bucket, before which requests on it should wait. A deadline is
 * set directly through block, or through update when a response says no calls remain. waitNanos is
 * checked before sending and drops deadlines that have passed. All times are nanosecond readings
 * supplied by the caller, so every call on one instance must use the same clock.
 */
package com.draronia.fleetview.libs.frontiercore.http.internal;

import com.draronia.fleetview.libs.frontiercore.http.HttpResult;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Per-route rate limits, driven by {@code X-RateLimit-Remaining}.
 *
 * <p>Once a route reports no remaining calls, the next request must wait the {@code X-RateLimit-Reset-After} value.
 * Expired buckets are removed when they are next asked for.
 */
public final class Buckets {

    /**
     * Deadline in the caller's nanosecond clock for each blocked bucket; a missing entry means the
     * bucket is open.
     */
    private final Map<String, Long> blockedUntil = new HashMap<>();

    /** Nanoseconds to wait before this bucket may be used again; zero when it is already open. */
    public long waitNanos(final String bucket, final long now) {
        final Long until = blockedUntil.get(bucket);
        if (until == null || until <= now) {
            blockedUntil.remove(bucket);
            return 0;
        }
        return until - now;
    }

    /** Blocks a bucket for a known duration, keeping the later deadline if one is already set. */
    public void block(final String bucket, final long now, final Duration wait) {
        // If a bucket already waits until 5 s and a reply asks for 3 s, max keeps 5 s, so a
        // shorter reply never shortens a wait.
        blockedUntil.merge(bucket, now + wait.toNanos(), Math::max);
    }

    /** Records the rate-limit state carried by a completed response. */
    public void update(final String bucket, final long now, final HttpResult result) {
        final Optional<String> remaining = result.header("X-RateLimit-Remaining");
        if (remaining.isPresent() && remaining.get().trim().equals("0")) {
            final String reset = result.header("X-RateLimit-Reset-After").orElse("");
            // A missing or unparseable reset value gives an empty Optional, so a zero count with
            // no usable reset leaves the bucket open.
            seconds(reset).ifPresent(wait -> block(bucket, now, wait));
        }
    }

    /** Parses a {@code Reset-After} header; negative, non-finite or over an hour is rejected. */
    public static Optional<Duration> seconds(final String header) {
        try {
            final double seconds = Double.parseDouble(header.trim());
            if (!Double.isFinite(seconds) || seconds < 0 || seconds > 3600) {
                return Optional.empty();
            }
            // Rounds up to whole milliseconds, so 0.0015 s becomes 1.5 ms and then 2 ms, and the
            // wait never ends early; the one-hour cap keeps the product small.
            return Optional.of(Duration.ofMillis((long) Math.ceil(seconds * 1000)));
        } catch (final NumberFormatException invalid) {
            return Optional.empty();
        }
    }
}
