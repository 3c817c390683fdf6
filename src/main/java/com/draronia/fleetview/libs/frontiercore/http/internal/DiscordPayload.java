/*
 * Turns a DiscordMessage into a webhook JSON string. Each non-empty source embed becomes a mutable
 * Embed, which clamps every text to its own limit as it is built. render then adds the repeat
 * counter to the content, or to the first embed's title when there is no content. Only after that
 * does fitTotal shrink the embeds as a group, so the counter is counted toward the combined limit.
 * Usernames, avatar URLs and embed URLs that fail their checks are left out of the JSON rather
 * than rejected.
 */
package com.draronia.fleetview.libs.frontiercore.http.internal;

import com.draronia.fleetview.libs.frontiercore.common.Texts;
import com.draronia.fleetview.libs.frontiercore.http.discord.DiscordEmbed;
import com.draronia.fleetview.libs.frontiercore.http.discord.DiscordMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Renders a Discord webhook payload within Discord's limits.
 */
public final class DiscordPayload {

    private DiscordPayload() { }

    public static final int CONTENT = 2000;
    public static final int USERNAME = 80;
    public static final int EMBEDS = 10;
    public static final int TITLE = 256;
    public static final int DESCRIPTION = 4096;
    public static final int FIELDS = 25;
    public static final int FIELD_NAME = 256;
    public static final int FIELD_VALUE = 1024;
    public static final int FOOTER = 2048;
    public static final int AUTHOR = 256;
    public static final int TOTAL = 6000;
    /** An invisible character, for fields whose name or value would otherwise be blank. */
    private static final String INVISIBLE = "\u200B";

    /** Serialises a message to the JSON body a Discord webhook accepts. */
    public static String render(final DiscordMessage message, final int repeats) {
        // For repeats 3 the counter is " (×3)", five characters, and limits below are reduced by
        // that length so the counter always fits.
        final String counter = repeats > 1 ? " (×" + repeats + ")" : "";
        final List<Embed> embeds = new ArrayList<>();
        for (final DiscordEmbed embed : message.embeds()) {
            // Empty embeds are skipped and do not use up a slot; only the first ten non-empty ones
            // are kept.
            if (!embed.isEmpty() && embeds.size() < EMBEDS) {
                embeds.add(new Embed(embed));
            }
        }
        String content = message.content();
        if (!content.isBlank()) {
            // With 2000 characters of content and repeats 3, the text is cut to 1995 and the
            // counter makes it 2000 again.
            content = cut(content, CONTENT - counter.length()) + counter;
        } else if (!counter.isEmpty() && !embeds.isEmpty()) {
            final Embed first = embeds.getFirst();
            // A missing title becomes just "(×3)" with the leading space stripped; otherwise the
            // title is cut to leave room for the counter.
            first.title = first.title.isEmpty()
                ? counter.strip()
                : cut(first.title, TITLE - counter.length()) + counter;
        }
        // Runs after the counter is placed, because the title change counts toward the total.
        fitTotal(embeds);
        final JsonObject json = new JsonObject();
        // Blank content is omitted from the JSON entirely instead of being sent as whitespace.
        putText(json, "content", content.isBlank() ? "" : content);
        final String username = cut(message.username().strip(), USERNAME);
        // A name that matches a blocked word is dropped and not altered, so the webhook's own name
        // is used instead.
        if (!username.isEmpty() && acceptedUsername(username)) {
            json.addProperty("username", username);
        }
        final String avatar = webUrl(message.avatarUrl());
        if (avatar != null) {
            json.addProperty("avatar_url", avatar);
        }
        if (!embeds.isEmpty()) {
            final JsonArray array = new JsonArray();
            embeds.forEach(embed -> array.add(embed.json()));
            json.add("embeds", array);
        }
        // An empty parse list keeps the message from pinging anyone.
        final JsonObject mentions = new JsonObject();
        mentions.add("parse", new JsonArray());
        json.add("allowed_mentions", mentions);
        return json.toString();
    }

    /** Trims the payload until its embeds fit Discord's combined limit. */
    private static void fitTotal(final List<Embed> embeds) {
        // Sums only the text that counts toward the limit; with no embeds the total is 0 and the
        // loop never runs.
        int total = embeds.stream().mapToInt(Embed::length).sum();
        while (total > TOTAL) {
            Embed withFields = null;
            // Removes one field per pass, taken from the last embed that still has fields, so
            // later content goes first.
            for (int i = embeds.size() - 1; i >= 0 && withFields == null; i--) {
                if (!embeds.get(i).fields.isEmpty()) withFields = embeds.get(i);
            }
            if (withFields != null) {
                final String[] removed = withFields.fields.removeLast();
                // fields and inline are parallel lists, so the flag is removed at the same index
                // to keep them aligned.
                withFields.inline.removeLast();
                total -= removed[0].length() + removed[1].length();
            } else if (embeds.size() > 1) {
                // Once no embed has fields, whole trailing embeds are dropped until only the first
                // is left.
                total -= embeds.removeLast().length();
            } else {
                final Embed only = embeds.getFirst();
                // Shortens the remaining description by exactly the excess: with a total of 6150
                // and 4000 characters of description, keep is 3850. It never asks for fewer
                // characters than the ellipsis itself.
                final int keep = Math.max(Texts.ELLIPSIS.length(), only.description.length() - (total - TOTAL));
                only.description = cut(only.description, keep);
                // The total is measured again, because the cut may not remove exactly the
                // requested amount.
                total = only.length();
            }
        }
    }

    /** Leaves out usernames containing the word "discord" or "clyde". */
    private static boolean acceptedUsername(final String username) {
        final String lower = username.toLowerCase(Locale.ROOT);
        return !lower.contains("discord") && !lower.contains("clyde");
    }

    private static void putText(final JsonObject json, final String name, final String value) {
        if (!value.isEmpty()) json.addProperty(name, value);
    }

    /**
     * Every limit in this class goes through here, with the ellipsis passed as the marker for cut
     * text.
     */
    private static String cut(final String text, final int max) {
        return Texts.truncate(text, max, Texts.ELLIPSIS);
    }

    /**
     * A blank field name or value becomes one zero-width space, so the field still carries text;
     * that counts as one character toward the total.
     */
    private static String orInvisible(final String value) {
        return value.isBlank() ? INVISIBLE : value;
    }

    /** Accepts only absolute HTTP(S) URLs with a host. */
    private static @Nullable String webUrl(final @Nullable String value) {
        if (value == null || value.isBlank()) return null;
        try {
            final URI uri = new URI(value.trim());
            final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if ((scheme.equals("https") || scheme.equals("http")) && uri.getHost() != null) return uri.toString();
            return null;
        } catch (final URISyntaxException invalid) {
            return null;
        }
    }

    /** A rendered embed whose totals can be measured and shrunk before serialising. */
    private static final class Embed {

        /**
         * Not final, because render and fitTotal rewrite the title and description after
         * construction.
         */
        String title;
        String description;
        final @Nullable String url;
        final int color;
        final @Nullable String timestamp;
        final String footer;
        final String author;
        /**
         * Each entry is a pair of name and value, with a matching inline flag at the same index in
         * inline.
         */
        final List<String[]> fields = new ArrayList<>();
        final List<Boolean> inline = new ArrayList<>();

        Embed(final DiscordEmbed embed) {
            title = cut(embed.title(), TITLE);
            description = cut(embed.description(), DESCRIPTION);
            url = webUrl(embed.url());
            color = embed.color();
            timestamp = embed.timestamp() == null ? null : embed.timestamp().toString();
            footer = cut(embed.footer(), FOOTER);
            author = cut(embed.author(), AUTHOR);
            // Only the first 25 source fields are copied; any beyond that are dropped here, before
            // any total is measured.
            for (final DiscordEmbed.Field field : embed.fields().subList(0, Math.min(FIELDS, embed.fields().size()))) {
                fields.add(new String[] {orInvisible(cut(field.name(), FIELD_NAME)),
                    orInvisible(cut(field.value(), FIELD_VALUE))});
                inline.add(field.inline());
            }
        }

        /**
         * URL, colour and timestamp are not counted, since only the text fields are measured
         * against the combined limit.
         */
        int length() {
            int length = title.length() + description.length() + footer.length() + author.length();
            for (final String[] field : fields) length += field[0].length() + field[1].length();
            return length;
        }

        JsonObject json() {
            final JsonObject json = new JsonObject();
            putText(json, "title", title);
            putText(json, "description", description);
            if (url != null) json.addProperty("url", url);
            // A negative colour means none, and the key is left out.
            if (color >= 0) json.addProperty("color", color);
            if (timestamp != null) json.addProperty("timestamp", timestamp);
            if (!footer.isEmpty()) {
                final JsonObject object = new JsonObject();
                object.addProperty("text", footer);
                json.add("footer", object);
            }
            if (!author.isEmpty()) {
                final JsonObject object = new JsonObject();
                object.addProperty("name", author);
                json.add("author", object);
            }
            if (!fields.isEmpty()) {
                final JsonArray array = new JsonArray();
                for (int index = 0; index < fields.size(); index++) {
                    final JsonObject object = new JsonObject();
                    object.addProperty("name", fields.get(index)[0]);
                    object.addProperty("value", fields.get(index)[1]);
                    object.addProperty("inline", inline.get(index));
                    array.add(object);
                }
                json.add("fields", array);
            }
            return json;
        }
    }
}
