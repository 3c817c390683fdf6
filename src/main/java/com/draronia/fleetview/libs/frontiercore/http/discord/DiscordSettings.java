/*
 * Holds the validated Discord configuration: the global switch, named webhooks and the grouping
 * window. read builds it from a ConfigNode, reporting bad entries as issues while keeping the good
 * ones. The compact constructor enforces the same rules when the record is built directly.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import com.draronia.fleetview.libs.frontiercore.common.Ids;
import com.draronia.fleetview.libs.frontiercore.config.ConfigNode;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Config DTO applied when submitting Discord messages.
 *
 * <p>The default group window is 60 seconds. A window of {@code 0s} sends each
 * message immediately and leaves the group key ineffective.</p>
 *
 * @param enabled global Discord delivery switch
 * @param webhooks webhook definitions by identifier
 * @param groupWindow optional grouping delay
 */
public record DiscordSettings(boolean enabled, Map<String, Webhook> webhooks, Duration groupWindow) {
    /** Default delay for grouping rapid events. */
    public static final Duration DEFAULT_GROUP_WINDOW = Duration.ofSeconds(60);

    public DiscordSettings {
        // The copy is immutable and rejects null names or webhooks, so later changes to the
        // caller's map have no effect.
        webhooks = Map.copyOf(new LinkedHashMap<>(webhooks));
        Objects.requireNonNull(groupWindow, "groupWindow");
        // Zero is allowed and means immediate sending; only negative windows throw.
        if (groupWindow.isNegative()) {
            throw new IllegalArgumentException("The group window must not be negative");
        }
        for (String name : webhooks.keySet()) {
            if (!Ids.isValid(name)) {
                throw new IllegalArgumentException("A webhook name must be an identifier: " + name);
            }
        }
    }

    /** Empty settings with Discord disabled. */
    public static DiscordSettings disabled() {
        return new DiscordSettings(false, Map.of(), DEFAULT_GROUP_WINDOW);
    }

    /** Returns a webhook by name. */
    public Optional<Webhook> webhook(String name) {
        return Optional.ofNullable(webhooks.get(name));
    }

    /** Reads {@code discord.*}; unknown or malformed keys become issues. */
    public static DiscordSettings read(ConfigNode discord) {
        return read(discord, false);
    }

    /**
     * Reads {@code discord.*}, optionally accepting a local test server.
     *
     * <p>Its {@code http://localhost} or {@code http://127.0.0.1} URL is valid
     * only with {@code allowLocalTestServer=true}. Other URLs are never allowed
     * in http.</p>
     */
    public static DiscordSettings read(ConfigNode discord, boolean allowLocalTestServer) {
        // Declares the only keys accepted under discord, so any other key is reported.
        discord.closed("enabled", "webhooks", "group-window");
        boolean enabled = discord.get("enabled").bool(false);
        Map<String, Webhook> webhooks = new LinkedHashMap<>();
        discord.get("webhooks").children().forEach((name, node) -> {
            if (!Ids.isValid(name)) {
                // A bad name is reported on its node and skipped, so one wrong entry does not drop
                // the other webhooks.
                node.error(Ids.INVALID_ID, "value", name, "max", String.valueOf(Ids.MAX_LENGTH));
                return;
            }
            // A URL that fails Webhooks validation yields no value, and that entry is left out of
            // the map.
            node.required().optionalParsed(Webhooks.parser(allowLocalTestServer)).ifPresent(webhook -> webhooks.put(name, webhook));
        });
        // The window defaults to 60 seconds when absent and is bounded between zero and one hour.
        Duration window = discord.get("group-window").duration(DEFAULT_GROUP_WINDOW, Duration.ZERO, Duration.ofHours(1));
        return new DiscordSettings(enabled, webhooks, window);
    }

    @Override
    public String toString() {
        // Webhooks print through Webhook.toString, which masks their URLs.
        return "DiscordSettings[enabled=" + enabled + ", webhooks=" + webhooks + ", groupWindow=" + groupWindow + "]";
    }
}
