/*
 * Maps a failed or refused send onto a DeliveryResult with a fixed, readable message. of switches
 * on the HttpException reason, and answered sorts the status that Discord returned.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import com.draronia.fleetview.libs.frontiercore.common.Texts;
import com.draronia.fleetview.libs.frontiercore.http.HttpException;
import com.draronia.fleetview.libs.frontiercore.http.HttpResult;

final class DeliveryResults {
    private DeliveryResults() {
    }

    static DeliveryResult dropped(String error) {
        return new DeliveryResult(DeliveryResult.Outcome.DROPPED, 0, error);
    }

    static DeliveryResult unexpected(Throwable error) {
        return new DeliveryResult(DeliveryResult.Outcome.FAILED, 0,
                "Unexpected failure: " + error.getClass().getSimpleName());
    }

    static DeliveryResult of(HttpException failure) {
        HttpResult result = failure.result();
        // The exception may carry no HTTP result. The status then becomes zero, and for STATUS the
        // body is taken as empty.
        int status = result == null ? 0 : result.status();
        return switch (failure.reason()) {
            case SHUTDOWN -> dropped("Dropped because the plugin is stopping");
            case QUEUE_FULL -> dropped("Dropped because the outgoing HTTP queue was full");
            case STATUS -> answered(status, result == null ? "" : result.body());
            case NETWORK -> new DeliveryResult(DeliveryResult.Outcome.FAILED, status,
                    "Discord cannot be reached"
                            + (failure.getCause() == null ? "" : " (" + failure.getCause().getClass().getSimpleName() + ")"));
            case REFUSED_URL -> new DeliveryResult(DeliveryResult.Outcome.FAILED, 0,
                    "The webhook URL is refused: only https is allowed");
            case INVALID_REQUEST -> new DeliveryResult(DeliveryResult.Outcome.FAILED, 0,
                    "The request to Discord cannot be built");
        };
    }

    private static DeliveryResult answered(int status, String body) {
        // Checks run in order: 401 and 404 first, then any 5xx, then 429. Every other status, such
        // as 400 or 403, falls through to a plain rejection, and a status of zero also lands there
        // as REJECTED.
        if (status == 401 || status == 404) {
            return new DeliveryResult(DeliveryResult.Outcome.INVALID_WEBHOOK, status,
                    "Discord answered " + status
                            + ": the webhook is deleted or its token is wrong; it is disabled until the next reload");
        }
        if (status >= 500) {
            return new DeliveryResult(DeliveryResult.Outcome.FAILED, status,
                    "Discord answered " + status + " after every retry");
        }
        if (status == 429) {
            return new DeliveryResult(DeliveryResult.Outcome.REJECTED, status,
                    "Discord still rate limits this webhook after the waits");
        }
        // The body is sanitized and cut to 300 characters with an ellipsis, so a long answer stays
        // readable. A blank body leaves only the status, as in "Discord refused the message
        // (400)".
        String reason = Texts.truncate(Texts.sanitizeForLog(body), 300, Texts.ELLIPSIS);
        return new DeliveryResult(DeliveryResult.Outcome.REJECTED, status,
                "Discord refused the message (" + status + ")" + (reason.isBlank() ? "" : ": " + reason));
    }
}
