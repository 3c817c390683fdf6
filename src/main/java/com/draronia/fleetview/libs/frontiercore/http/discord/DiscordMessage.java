/*
 * Holds an immutable webhook message with text, sender name, optional avatar and embeds. It is
 * created directly, through text, or through a mutable Builder whose build passes its current
 * state to the constructor.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A Discord message to deliver later.
 *
 * @param content text content
 * @param username overriding username
 * @param avatarUrl overriding avatar URL or null
 * @param embeds Discord embeds
 */
public record DiscordMessage(String content, String username, @Nullable String avatarUrl, List<DiscordEmbed> embeds) {
    public DiscordMessage {
        Objects.requireNonNull(content, "content");
        Objects.requireNonNull(username, "username");
        // List.copyOf throws on a null list or a null embed and detaches the message from the
        // caller's list. A Builder that keeps adding embeds after build therefore leaves earlier
        // messages unchanged.
        embeds = List.copyOf(embeds);
    }

    /** Builds a simple text-only message. */
    public static DiscordMessage text(String content) {
        // An empty username is passed rather than null, because the constructor rejects null.
        return new DiscordMessage(content, "", null, List.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Returns {@code true} when this message has neither text nor embed. */
    public boolean isEmpty() {
        // With no embeds, allMatch is true, so blank text alone makes the message empty;
        // DiscordService refuses empty messages.
        return content.isBlank() && embeds.stream().allMatch(DiscordEmbed::isEmpty);
    }

    public static final class Builder {
        /**
         * Both strings default to empty, so calling build with no setter yields an empty message.
         */
        private String content = "";
        private String username = "";
        @Nullable
        private String avatarUrl;
        private final List<DiscordEmbed> embeds = new ArrayList<>();

        private Builder() {
        }

        /** Sets the text content. */
        public Builder content(String content) {
            this.content = Objects.requireNonNull(content, "content");
            return this;
        }

        /** Overrides the sender name. */
        public Builder username(String username) {
            this.username = Objects.requireNonNull(username, "username");
            return this;
        }

        /** Overrides the avatar; null keeps none set. */
        public Builder avatarUrl(@Nullable String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        /** Adds one embed. */
        public Builder embed(DiscordEmbed embed) {
            embeds.add(Objects.requireNonNull(embed, "embed"));
            return this;
        }

        public DiscordMessage build() {
            return new DiscordMessage(content, username, avatarUrl, embeds);
        }
    }
}
