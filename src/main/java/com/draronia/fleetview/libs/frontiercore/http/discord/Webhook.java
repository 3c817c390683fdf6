/*
 * Wraps a validated webhook URI with the id taken from its path. The URI is exposed for sending,
 * and a masked form is used for text.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import com.draronia.fleetview.libs.frontiercore.common.Secrets;

import java.net.URI;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Name-to-URL binding in {@code discord.webhooks.<id>}.
 *
 * <p>The URI is masked in logs and warnings. The identifier is the numeric
 * webhook id taken from the URL.</p>
 */
public final class Webhook {
    private final URI uri;
    private final String id;

    /**
     * The constructor is package-private; Webhooks.validate creates instances after checking the
     * URL.
     */
    Webhook(URI uri, String id) {
        this.uri = Objects.requireNonNull(uri, "uri");
        this.id = Objects.requireNonNull(id, "id");
    }

    /** Secret webhook URI. */
    public URI uri() {
        return uri;
    }

    /** Stable identifier derived from the URL. */
    public String id() {
        return id;
    }

    /** Masked URL suitable for logs. */
    public String masked() {
        return Secrets.maskUrl(uri.toString());
    }

    @Override
    public boolean equals(@Nullable Object other) {
        // Equality and hash use only the URI, so the invalid set in DiscordService treats two
        // names with the same URL as one webhook.
        return other instanceof Webhook webhook && webhook.uri.equals(uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        // Masked so that string conversion prints only the masked form.
        return masked();
    }
}
