/*
 * Carries the end state of one Discord delivery: an outcome, the HTTP status or zero, and an error
 * text whose URLs are masked when the record is built. DeliveryResults and DiscordService create
 * these results, and isDelivered is the only success test.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import com.draronia.fleetview.libs.frontiercore.common.Secrets;

import java.util.Objects;

/**
 * The final result of a Discord delivery.
 *
 * <p>{@code status} is the Discord status anytime Discord answered; otherwise
 * it is zero. {@code error} never contains a webhook credential.</p>
 *
 * @param outcome delivery outcome
 * @param status HTTP status returned by Discord or zero
 * @param error safe failure reason; blank for a successful delivery
 */
public record DeliveryResult(Outcome outcome, int status, String error) {
    /** Details the way a Discord delivery ended; {@link #REJECTED} means the API answered this message with 4xx. */
    public enum Outcome {
        DELIVERED,
        REJECTED,
        INVALID_WEBHOOK,
        DROPPED,
        FAILED
    }

    /**
     * Masking here covers every way a result is built, so none can hold an unmasked URL. A null
     * outcome or a null error throws.
     */
    public DeliveryResult {
        Objects.requireNonNull(outcome, "outcome");
        error = Secrets.maskUrls(Objects.requireNonNull(error, "error"));
    }

    /** {@code true} when Discord accepted the message. */
    public boolean isDelivered() {
        return outcome == Outcome.DELIVERED;
    }
}
