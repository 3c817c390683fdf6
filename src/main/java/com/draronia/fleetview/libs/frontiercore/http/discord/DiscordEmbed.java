/*
 * Holds one embed of a Discord message: texts, an optional link, colour and time, and its fields.
 * DiscordPayload clamps every text to Discord's limits when it renders the embed; this record only
 * keeps the values, with the field list copied.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A Discord embed.
 *
 * @param color the colour as 0xRRGGBB, negative for none
 * @param timestamp the time shown in the embed, or null
 */
public record DiscordEmbed(String title, String description, @Nullable String url, int color,
        @Nullable Instant timestamp, String footer, String author, List<Field> fields) {

    /** One name and value pair, shown inline or on its own line. */
    public record Field(String name, String value, boolean inline) {

        public Field {
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(value, "value");
        }
    }

    public DiscordEmbed {
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(description, "description");
        Objects.requireNonNull(footer, "footer");
        Objects.requireNonNull(author, "author");
        fields = List.copyOf(fields);
    }

    /** Whether the embed has no text and no field to show. */
    public boolean isEmpty() {
        return title.isBlank() && description.isBlank() && footer.isBlank() && author.isBlank()
                && fields.isEmpty();
    }
}
