/*
 * Rejects timestamps too far from the local clock and remembers each peer's nonces until an expiry
 * time. remember and both purges are synchronized over the shared table, while checkTimestamp
 * reads only the clock. Callers check the timestamp first and remember second, so a stale message
 * never takes a slot.
 */
package com.draronia.fleetview.protocol;

import java.time.Clock;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Keeps old messages from being accepted again.
 *
 * Authentication proves who sent an envelope, never that it was sent now.
 * A timestamp outside the accepted window is rejected, and a nonce is not
 * accepted twice while it is still remembered. Because a timestamp can be
 * skewed by up to {@link #WINDOW} on either side, nonces are remembered for
 * longer than twice the window.
 */
public final class ReplayGuard {

    /** Largest timestamp skew accepted, in either direction. */
    public static final Duration WINDOW = Duration.ofSeconds(60);

    /** How long a nonce stays remembered. */
    public static final Duration MEMORY = WINDOW.multipliedBy(5);

    /**
     * Upper bound on remembered nonces per peer, against a sender who keeps
     * inventing fresh ones to grow the table.
     */
    public static final int MAX_PER_PEER = 4096;

    private final Clock clock;
    /**
     * Maps a peer key to encoded nonces, each with the millisecond at which it is forgotten.
     */
    private final Map<String, Map<String, Long>> seen = new HashMap<>();

    public ReplayGuard(Clock clock) {
        this.clock = clock;
    }

    /** Reject a timestamp more than {@link #WINDOW} away from the local clock. */
    public Optional<Rejection> checkTimestamp(long timestampMillis) {
        long now = clock.millis();
        long skew = Math.abs(now - timestampMillis);
        // With WINDOW at 60 s, a timestamp 60000 ms off is accepted and one 60001 ms off is
        // rejected.
        if (skew > WINDOW.toMillis()) return Optional.of(Rejection.STALE_TIMESTAMP);
        return Optional.empty();
    }

    /** Record a nonce. Reject if it was already seen and is still remembered. */
    public synchronized Optional<Rejection> remember(String peer, String nonceEncoded) {
        long now = clock.millis();
        Map<String, Long> forPeer = seen.computeIfAbsent(peer, p -> new HashMap<>());
        Long expiry = forPeer.get(nonceEncoded);
        // An entry whose expiry has passed counts as unseen and is overwritten below with a new
        // expiry.
        if (expiry != null && expiry > now) return Optional.of(Rejection.REPLAYED);
        // Purging is done only for this peer and only when its table is full; if nothing has
        // expired, the nonce is refused rather than stored.
        if (forPeer.size() >= MAX_PER_PEER) {
            purge(forPeer, now);
            if (forPeer.size() >= MAX_PER_PEER) return Optional.of(Rejection.RATE_LIMITED);
        }
        // A nonce received now is kept for MEMORY, 300 s, while its timestamp can pass
        // checkTimestamp for at most 120 s of local time.
        forPeer.put(nonceEncoded, now + MEMORY.toMillis());
        return Optional.empty();
    }

    /** Drop every expired nonce. */
    public synchronized void purge() {
        long now = clock.millis();
        var iterator = seen.values().iterator();
        while (iterator.hasNext()) {
            Map<String, Long> forPeer = iterator.next();
            purge(forPeer, now);
            // Peers left with no live nonces are dropped, so the outer map does not keep growing.
            if (forPeer.isEmpty()) iterator.remove();
        }
    }

    /** Forget a peer entirely. */
    public synchronized void forget(String peer) {
        seen.remove(peer);
    }

    private static void purge(Map<String, Long> forPeer, long now) {
        forPeer.values().removeIf(expiry -> expiry <= now);
    }
}
