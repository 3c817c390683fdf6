/*
 * Names one catalogue key. The name is checked when the key is made, so a key that could never be
 * found in a catalogue fails with IllegalArgumentException at once; Messages.issue relies on that
 * to fall back to the raw key of an issue.
 */
package com.draronia.fleetview.libs.frontiercore.i18n;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A translation key, such as {@code frontiercore.command.failed}: dot-separated segments of
 * lower-case letters, digits, hyphens and underscores.
 */
public record MessageKey(String key) {

    private static final Pattern KEY = Pattern.compile("[a-z0-9_-]+(\\.[a-z0-9_-]+)*");

    public MessageKey {
        Objects.requireNonNull(key, "key");
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid message key '" + key + "'");
        }
    }

    public static MessageKey of(String key) {
        return new MessageKey(key);
    }
}
