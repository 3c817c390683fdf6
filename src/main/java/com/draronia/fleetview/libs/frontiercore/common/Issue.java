/*
 * Models a validation message as a severity, a localization key, ordered named placeholders and an
 * optional file location. The compact constructor copies the placeholders into an
 * insertion-ordered, unmodifiable map and rejects null names or values, so each factory, with or
 * at call yields an independent, immutable issue. error, warning and info build that map from
 * alternating name/value arguments. describe renders an unlocalized line for logs, prefixed by
 * Location.describe when a location is set.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/// A keyed validation issue with optional location.
///
/// @param severity error / warning / information
/// @param key localization key, for example `common.invalid-id`
/// @param placeholders the values injected into the message, in addition order
/// @param location the precise location, if applicable
public record Issue(Severity severity, String key, Map<String, String> placeholders, Optional<Location> location) {

    public enum Severity {
        ERROR, WARNING, INFO
    }

    /// A position in a file: logical path plus line and column.
    ///
    /// @param file the logical file name, for example `config.yml`
    /// @param path the logical path inside the file
    /// @param line the line (1-based), 0 if unknown
    /// @param column the column (1-based), 0 if unknown
    public record Location(String file, String path, int line, int column) {

        public Location {
            Objects.requireNonNull(file, "file");
            Objects.requireNonNull(path, "path");
            if (line < 0 || column < 0) {
                throw new IllegalArgumentException("line and column must be 0 (unknown) or positive");
            }
        }

        /// A location inside a file, without line information.
        ///
        /// @param file the logical file name
        /// @param path the logical path
        public static Location of(String file, String path) {
            return new Location(file, path, 0, 0);
        }

        /// True if the precise line is known.
        public boolean hasLine() {
            return line > 0;
        }

        /// Compact text for logs: "file: path (line N, column M)", omitting unknown parts.
        public String describe() {
            var builder = new StringBuilder(file);
            if (!path.isEmpty()) {
                if (!builder.isEmpty()) {
                    builder.append(": ");
                }
                builder.append(path);
            }
            if (line > 0) {
                builder.append(" (line ").append(line);
                // A column is shown only inside a known line.
                if (column > 0) {
                    builder.append(", column ").append(column);
                }
                builder.append(')');
            }
            return builder.toString();
        }
    }

    public Issue {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(location, "location");
        var copy = new LinkedHashMap<String, String>();
        placeholders.forEach((name, value) -> copy.put(
            Objects.requireNonNull(name, "placeholder name"),
            Objects.requireNonNull(value, () -> "value of placeholder " + name)));
        // Wrapping a private copy means later changes to the caller's map do not reach the issue.
        placeholders = Collections.unmodifiableMap(copy);
    }

    /// Error-level issue.
    ///
    /// @param key localization key
    /// @param placeholders name/value pairs injected into the message
    public static Issue error(String key, String... placeholders) {
        return new Issue(Severity.ERROR, key, pairs(placeholders), Optional.empty());
    }

    /// Warning-level issue.
    ///
    /// @param key localization key
    /// @param placeholders name/value pairs injected into the message
    public static Issue warning(String key, String... placeholders) {
        return new Issue(Severity.WARNING, key, pairs(placeholders), Optional.empty());
    }

    /// Informational-level issue.
    ///
    /// @param key localization key
    /// @param placeholders name/value pairs injected into the message
    public static Issue info(String key, String... placeholders) {
        return new Issue(Severity.INFO, key, pairs(placeholders), Optional.empty());
    }

    /// Pins the issue to a precise location.
    ///
    /// @param where the location in the file
    public Issue at(Location where) {
        return new Issue(severity, key, placeholders, Optional.of(where));
    }

    /// Adds a placeholder after the others.
    ///
    /// @param name placeholder name
    /// @param value its value
    public Issue with(String name, String value) {
        var copy = new LinkedHashMap<>(placeholders);
        // Reusing an existing name replaces its value but keeps its original position, as
        // LinkedHashMap does for a key already present.
        copy.put(name, value);
        return new Issue(severity, key, copy, location);
    }

    /// True for an ERROR-severity issue.
    public boolean isError() {
        return severity == Severity.ERROR;
    }

    /// Level-independent text without localization, for logs and debugging: the key,
    /// the placeholders and, if present, the location.
    public String describe() {
        var builder = new StringBuilder();
        location.ifPresent(where -> {
            String place = where.describe();
            // An empty location description adds no prefix, so the line never starts with a bare
            // ": ".
            if (!place.isEmpty()) {
                builder.append(place).append(": ");
            }
        });
        builder.append(key);
        if (!placeholders.isEmpty()) {
            // The map prints in insertion order, for example "common.invalid-id {value=x,
            // max=64}".
            builder.append(' ').append(placeholders);
        }
        return builder.toString();
    }

    private static Map<String, String> pairs(String... values) {
        // An odd count would leave a name without a value, so it throws; when a name repeats, the
        // later value wins.
        if (values.length % 2 != 0) {
            throw new IllegalArgumentException("Placeholders must be given as name/value pairs, got "
                + values.length + " arguments");
        }
        var map = new LinkedHashMap<String, String>();
        for (int index = 0; index < values.length; index += 2) {
            map.put(values[index], values[index + 1]);
        }
        return map;
    }
}
