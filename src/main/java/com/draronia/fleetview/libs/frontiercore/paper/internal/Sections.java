/*
 * Turns status snapshots of storage, HTTP, Discord and web into ordered maps from report key to
 * display text. Each builder fills a LinkedHashMap, so the report shows keys in the order they are
 * put. Numbers are rendered with String.valueOf.
 */
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import com.draronia.fleetview.libs.frontiercore.http.HttpStats;
import com.draronia.fleetview.libs.frontiercore.http.discord.DiscordStats;
import com.draronia.fleetview.libs.frontiercore.storage.DatabaseStatus;
import com.draronia.fleetview.libs.frontiercore.storage.StorageService;
import com.draronia.fleetview.libs.frontiercore.web.WebStatus;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builders for the standard report sections, kept in one place so wording and layout
 * stay uniform.
 */
public final class Sections {

    private Sections() {}

    /** The storage section: one entry per target. */
    public static Map<String, String> storage(StorageService storage) {
        // One entry per target, keyed by status.target(), so two statuses with the same target
        // leave only the later one.
        Map<String, String> entries = new LinkedHashMap<>();
        for (DatabaseStatus status : storage.status()) {
            // Locale.ROOT keeps the lowercase name and the decimal point independent of the
            // server's locale. Example: a dialect named SQLITE at schema 3, with 10 queued, 5
            // completed, 0 failed, average 1.234 and max 7, reads "sqlite, schema 3, queued 10,
            // completed 5, failed 0, average 1.23 ms, max 7 ms".
            entries.put(status.target(), status.dialect().name().toLowerCase(Locale.ROOT)
                    + ", schema " + status.schemaVersion()
                    + ", queued " + status.queued()
                    + ", completed " + status.completed()
                    + ", failed " + status.failed()
                    + ", average " + String.format(Locale.ROOT, "%.2f", status.averageMillis())
                    + " ms, max " + status.maxMillis()
                    + " ms" + (status.closed() ? ", closed" : ""));
        }
        return entries;
    }

    /** The HTTP section. */
    public static Map<String, String> http(HttpStats stats) {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("sent", String.valueOf(stats.sent()));
        entries.put("failed", String.valueOf(stats.failed()));
        entries.put("dropped", String.valueOf(stats.dropped()));
        entries.put("queued", String.valueOf(stats.queued()));
        // An empty last error is shown as none, so the key is always present and never blank.
        entries.put("last-error", stats.lastError().isEmpty() ? "none" : stats.lastError());
        return entries;
    }

    /** The Discord section. */
    public static Map<String, String> discord(DiscordStats stats) {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("enabled", String.valueOf(stats.enabled()));
        entries.put("webhooks", String.valueOf(stats.webhooks()));
        // Invalid webhook names are joined with a comma and a space, so a and b become "a, b". An
        // empty list shows none.
        entries.put("invalid", stats.invalidWebhooks().isEmpty()
                ? "none" : String.join(", ", stats.invalidWebhooks()));
        entries.put("pending-groups", String.valueOf(stats.pendingGroups()));
        entries.put("delivered", String.valueOf(stats.delivered()));
        entries.put("failed", String.valueOf(stats.failed()));
        entries.put("merged", String.valueOf(stats.merged()));
        entries.put("skipped", String.valueOf(stats.skipped()));
        return entries;
    }

    /** The web section. */
    public static Map<String, String> web(WebStatus status) {
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("running", String.valueOf(status.running()));
        // address and problem are left out when empty, so only running, sessions, links, requests
        // and rejected are always present.
        if (!status.address().isEmpty()) {
            entries.put("address", status.address());
        }
        if (!status.problem().isEmpty()) {
            entries.put("problem", status.problem());
        }
        entries.put("sessions", String.valueOf(status.sessions()));
        entries.put("links", String.valueOf(status.links()));
        entries.put("requests", String.valueOf(status.requests()));
        entries.put("rejected", String.valueOf(status.rejected()));
        return entries;
    }
}
