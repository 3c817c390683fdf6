/*
 * Bridges CompletionStage results to the main thread. onMain attaches a completion action that,
 * whatever thread finishes the stage, submits the success callback or the unwrapped failure
 * callback to the scheduler's main-thread executor. Runtime or linkage errors thrown by that
 * callback are logged. The overload taking a description supplies a failure callback that logs it.
 * unwrap peels completion and execution wrappers down to their cause.
 */
package com.draronia.fleetview.libs.frontiercore.paper.scheduler;

import com.draronia.fleetview.libs.frontiercore.common.Log;

import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Glue between the scheduler abstraction and {@link CompletionStage}:
 * marshalling the callbacks back to the main thread, unwrapping the
 * exception envelopes and catching the failures thrown from the callbacks
 * themselves.
 */
public final class Futures {

    private Futures() {
    }

    /**
     * Runs the callback of a completed stage on the main thread.
     *
     * <p>The callback executes through {@code scheduler}'s main-thread
     * executor. A failure is unwrapped with {@link #unwrap(Throwable)} and
     * handed to {@code onFailure}.</p>
     *
     * <p>The callbacks are isolated: a failure thrown from either is logged
     * through {@code log} instead of propagating into the scheduler.</p>
     *
     * @param <T> the result type
     */
    public static <T> void onMain(final CompletionStage<T> stage, final Scheduler scheduler,
            final Log log, final Consumer<? super T> onSuccess,
            final Consumer<? super Throwable> onFailure) {
        // Checked here so that a null callback fails on the calling thread rather than later on
        // the main thread.
        Objects.requireNonNull(onSuccess, "onSuccess");
        Objects.requireNonNull(onFailure, "onFailure");
        // The stage returned by whenComplete is not kept; results and failures reach callers only
        // through the two consumers.
        stage.whenComplete((result, failure) -> scheduler.mainThread().execute(() -> {
            try {
                if (failure == null) {
                    onSuccess.accept(result);
                } else {
                    // The failure callback receives the innermost cause, not the wrapper that
                    // whenComplete may pass.
                    onFailure.accept(unwrap(failure));
                }
            } catch (RuntimeException | LinkageError callbackFailure) {
                log.error("A callback of asynchronous work failed", callbackFailure);
            }
        }));
    }

    /**
     * As {@link #onMain(CompletionStage, Scheduler, Log, Consumer, Consumer)},
     * with a default failure callback reporting the incident to {@code log}.
     *
     * @param description a short description of the work, reported on failure
     */
    public static <T> void onMain(final CompletionStage<T> stage, final Scheduler scheduler,
            final Log log, final String description, final Consumer<? super T> onSuccess) {
        onMain(stage, scheduler, log, onSuccess,
                error -> log.error("Failed: " + description, error));
    }

    /**
     * Strips the {@link CompletionException} and {@link ExecutionException}
     * envelopes that carry a cause, returning the innermost error.
     */
    public static Throwable unwrap(final Throwable failure) {
        Throwable cause = failure;
        // An envelope whose cause is null is returned as is; a CompletionException wrapping an
        // ExecutionException wrapping an IOException yields the IOException.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }
}
