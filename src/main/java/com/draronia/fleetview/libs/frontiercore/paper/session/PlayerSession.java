/*
 * Holds one player's identity, join time, load state and loaded data, plus a set of named
 * operation guards. A session starts LOADING; the package-private ready and failed methods, called
 * by the session repository, move it to READY with data or to FAILED with a cause. The public
 * accessors only read, so code outside the package cannot change the state. Guards are plain names
 * in a set: tryBusy adds a name and reports whether it was absent, and release removes it.
 */
package com.draronia.fleetview.libs.frontiercore.paper.session;

import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * The runtime state of one player on the server: an identity, a state of
 * its own, the loaded data once available and a set of operation guards
 * keeping the same operation from running twice at once.
 */
public final class PlayerSession<S> {

    /** The lifecycle of a session. */
    public enum State {
        /** The data is being loaded and is not available yet. */
        LOADING,
        /** The data is available, the operations may run. */
        READY,
        /** The load failed, the session stays without data. */
        FAILED
    }

    private final UUID playerId;
    private final String name;
    private final Instant joinedAt;
    /**
     * Names of operations in progress. Membership alone is the guard and there is no count, so a
     * second tryBusy of the same name fails until a release.
     */
    private final Set<String> busy = new HashSet<>();
    /**
     * Every session begins here; nothing moves a session back to LOADING.
     */
    private State state = State.LOADING;
    /**
     * Null until ready, and it stays null for a failed session.
     */
    private @Nullable S data;
    private @Nullable Throwable failure;

    PlayerSession(final UUID playerId, final String name, final Instant joinedAt) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.name = Objects.requireNonNull(name, "name");
        this.joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
    }

    /** The UUID of the player. */
    public UUID playerId() {
        return this.playerId;
    }

    /** The name of the player at the time of the join. */
    public String name() {
        return this.name;
    }

    /** The time of the join. */
    public Instant joinedAt() {
        return this.joinedAt;
    }

    /** The current state. */
    public State state() {
        return this.state;
    }

    /** The loaded data, present once the session is {@link State#READY}. */
    public Optional<S> data() {
        return Optional.ofNullable(this.data);
    }

    /** The failure of the load, present once the session is {@link State#FAILED}. */
    public Optional<Throwable> failure() {
        return Optional.ofNullable(this.failure);
    }

    /** Whether the data is available. */
    public boolean isReady() {
        return this.state == State.READY;
    }

    /** Hands over the loaded data of the player and declares the session ready. */
    void ready(final S data) {
        this.data = Objects.requireNonNull(data, "the session loader returned null");
        this.state = State.READY;
    }

    /** Declares the load failed. */
    void failed(final Throwable failure) {
        this.failure = failure;
        this.state = State.FAILED;
    }

    /**
     * Tries to obtain the guard of an operation, answering {@code false}
     * when that same operation is already running.
     */
    boolean tryBusy(final String operation) {
        // Set.add returns false for a name already present, which is exactly the busy answer.
        return this.busy.add(operation);
    }

    /** Releases the guard of an operation. */
    void release(final String operation) {
        // Removing a name that is absent has no effect, so an extra release changes nothing.
        this.busy.remove(operation);
    }

    /** Whether an operation is currently running on this session. */
    boolean isBusy(final String operation) {
        return this.busy.contains(operation);
    }

    @Override
    public String toString() {
        return "PlayerSession[" + this.name + ", " + this.playerId + ", " + this.state + "]";
    }
}
