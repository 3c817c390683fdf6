/*
 * Immutable snapshot built by DiscordService.stats. pendingGroups counts groups, while skipped
 * counts every occurrence inside a refused group; the compact constructor copies the list of
 * disabled names.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import java.util.List;

/**
 * Snapshot of Discord delivery state.
 *
 * <p>{@code delivered} counts messages Discord accepted and {@code failed}
 * counts deliveries that failed. Skipped grouped messages count every
 * occurrence, not a single call.</p>
 *
 * @param enabled whether Discord delivery is enabled
 * @param webhooks number of configured webhooks
 * @param invalidWebhooks names disabled by a credential response
 * @param pendingGroups sending keys waiting in time windows
 * @param delivered successful attempts
 * @param failed failed attempts
 * @param merged messages absorbed by a group
 * @param skipped messages not sent
 */
public record DiscordStats(boolean enabled, int webhooks, List<String> invalidWebhooks,
        int pendingGroups, long delivered, long failed, long merged, long skipped) {
    public DiscordStats {
        // List.copyOf also rejects a null list or null names.
        invalidWebhooks = List.copyOf(invalidWebhooks);
    }
}
