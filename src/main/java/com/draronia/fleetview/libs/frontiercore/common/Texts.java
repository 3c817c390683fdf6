/*
 * Bounds string length without splitting surrogate pairs, and renders any value as a single,
 * unambiguous piece of log text. sanitizeForLog escapes tab, newline, carriage return and the
 * other characters isUnsafe flags. withFields builds on it to append sanitized name=value pairs to
 * a fixed message, quoting values that would otherwise split into several tokens. The two truncate
 * overloads share the pair-aware cut, and the suffix variant reserves room for its marker.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import org.jspecify.annotations.Nullable;

/// Character string utilities: truncation that respects surrogate pairs, and safe
/// rendering of values in log lines.
public final class Texts {
    public static final String ELLIPSIS = "…";

    private Texts() {
    }

    /// Truncates a string to a maximum number of characters without splitting a surrogate
    /// pair (characters outside the BMP, such as emoji).
    ///
    /// @param text source string, never null
    /// @param maxLength maximum number of characters kept, not negative
    public static String truncate(String text, int maxLength) {
        if (maxLength < 0) {
            throw new IllegalArgumentException("maxLength must not be negative");
        }
        if (text.length() <= maxLength) {
            return text;
        }
        int end = maxLength;
        // Cutting between a high and a low surrogate would leave a lone half, so stepping back one
        // drops the whole character: "ab😀" is four chars, and maxLength 3 gives "ab".
        if (end > 0
            && Character.isHighSurrogate(text.charAt(end - 1))
            && Character.isLowSurrogate(text.charAt(end))) {
            end--;
        }
        return text.substring(0, end);
    }

    /// Truncates a character string, replacing the removed part with a marker.
    ///
    /// @param text source string, never null
    /// @param maxLength maximum total number of characters, suffix included, not negative
    /// @param suffix marker appended if there is a truncation, often [#ELLIPSIS]
    public static String truncate(String text, int maxLength, String suffix) {
        // The suffix length is checked only once truncation is needed, so a short text comes back
        // unchanged even with an oversized suffix.
        if (text.length() <= maxLength) {
            return text;
        }
        if (suffix.length() > maxLength) {
            throw new IllegalArgumentException("The suffix is longer than the maximum length");
        }
        // Example: "Hello world" with 8 and "…" keeps 7 characters and yields "Hello w…", eight in
        // total.
        return truncate(text, maxLength - suffix.length()) + suffix;
    }

    /// Representation of a value in logs: control characters, bidirectional embeddings,
    /// overrides and isolates, and the line and paragraph separators U+2028 and U+2029
    /// become readable escape sequences. Tab, newline and carriage return are written as
    /// `\t`, `\n` and `\r`, the others as a four-digit hexadecimal escape. A forged
    /// multi-line value thus stays a single, unambiguous log line.
    ///
    /// @param value the value to represent, possibly null
    public static String sanitizeForLog(@Nullable Object value) {
        // A null value becomes the text "null" through String.valueOf.
        String text = String.valueOf(value);
        // The builder stays null until the first character that needs escaping, so a string with
        // nothing to escape is returned as the same instance, without copying.
        StringBuilder result = null;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            String replacement = switch (character) {
                case '\t' -> "\\t";
                case '\n' -> "\\n";
                case '\r' -> "\\r";
                default -> isUnsafe(character)
                           ? String.format("\\u%04x", (int) character)
                           : null;
            };
            if (replacement != null && result == null) {
                // Copies the untouched prefix once; after that, every character is appended,
                // escaped or not.
                result = new StringBuilder(text.length() + 8).append(text, 0, index);
            }
            if (result != null) {
                if (replacement != null) {
                    result.append(replacement);
                } else {
                    result.append(character);
                }
            }
        }
        return result == null ? text : result.toString();
    }

    /// A message followed by **structured** fields, given as name/value pairs:
    ///
    /// ```
    /// Texts.withFields(
    ///     "Failed to read a projection after writing the credentials",
    ///     "slug", "mailboxodb",
    ///     "outcome", "not-found");
    /// // "Failed to read a projection after writing the credentials
    /// //  slug=mailboxodb outcome=not-found"
    /// ```
    ///
    /// Names and values are passed through [#sanitizeForLog(Object)]; values that are
    /// empty or contain a space or a double quote are quoted, so the line stays parsable.
    ///
    /// @param message the message, static and not containing any user-controlled data
    /// @param fields alternating name/value pairs, for example `"slug", slug`
    public static String withFields(String message, @Nullable Object... fields) {
        if (fields.length % 2 != 0) {
            throw new IllegalArgumentException("Log fields must be given as name/value pairs, got "
                + fields.length + " arguments");
        }
        if (fields.length == 0) {
            return message;
        }
        var line = new StringBuilder(message);
        for (int index = 0; index < fields.length; index += 2) {
            var value = sanitizeForLog(fields[index + 1]);
            // A value containing spaces must stay one token, otherwise "key=a b" looks
            // like two fields; embedded backslashes and quotes are escaped before the value is
            // quoted.
            if (value.isEmpty() || value.indexOf(' ') >= 0 || value.indexOf('"') >= 0) {
                // Example: the value say "hi" is written as "say \"hi\"" including the outer
                // quotes, and an empty value as a bare pair of quotes; a null value prints as null
                // without quotes.
                value = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            // Names are sanitized but never quoted, so a name containing a space is written as it
            // is.
            line.append(' ').append(sanitizeForLog(fields[index])).append('=').append(value);
        }
        return line.toString();
    }

    /// Characters that can break or disguise a log line: ISO controls, bidirectional
    /// formatting characters and the Unicode line and paragraph separators.
    private static boolean isUnsafe(char character) {
        return Character.isISOControl(character)
               // Bidirectional embeddings and overrides (U+202A to U+202E).
               || character >= '\u202A' && character <= '\u202E'
               // Bidirectional isolates (U+2066 to U+2069).
               || character >= '\u2066' && character <= '\u2069'
               || character == '\u2028'
               || character == '\u2029';
    }
}
