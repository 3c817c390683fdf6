/*
 * Unchecked exception for HTTP calls that pairs a message and optional cause with a required
 * Reason and, when a response arrived, its buffered HttpResult, so callers can branch on the
 * category and inspect status or body without parsing text.
 */
package com.draronia.fleetview.libs.frontiercore.http;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * An HTTP failure carrying the structured {@link Reason} and, where available, the response.
 */
public final class HttpException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** The failure category, for callers to branch on without parsing the message. */
    public enum Reason {
        /** The URL was refused. */
        REFUSED_URL,
        /** The queue was full. */
        QUEUE_FULL,
        /** The transport was shut down. */
        SHUTDOWN,
        /** A non-success status. */
        STATUS,
        /** A network-level failure. */
        NETWORK,
        /** The request was invalid. */
        INVALID_REQUEST
    }

    private final Reason reason;
    /**
     * Marked transient, so the response is not serialized with the exception and a deserialized
     * copy reports null from result().
     */
    private final transient @Nullable HttpResult result;

    /**
     * @param reason the failure category
     * @param message a human-readable diagnostic
     * @param result the buffered response, or {@code null}
     * @param cause the underlying cause, or {@code null}
     */
    public HttpException(Reason reason, String message, @Nullable HttpResult result, @Nullable Throwable cause) {
        super(message, cause);
        // A null reason fails at construction with a NullPointerException naming reason, while
        // message and cause go straight to RuntimeException.
        this.reason = Objects.requireNonNull(reason, "reason");
        this.result = result;
    }

    /**
     * The failure category.
     *
     * @return the reason
     */
    public Reason reason() {
        return reason;
    }

    /**
     * The buffered response, or {@code null}.
     *
     * @return the result
     */
    public @Nullable HttpResult result() {
        return result;
    }
}
