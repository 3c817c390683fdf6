/*
 * Checks identifiers against a lowercase pattern with a bounded length, and derives such
 * identifiers from free text. normalize strips accents and keeps ASCII letters, digits and
 * hyphens. It folds other separators into single underscores, removes leading separators, cuts to
 * the limit and drops trailing underscores. validate wraps isValid into a Result, and every entry
 * point first checks maxLength against MAX_LENGTH.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/// Identifier validation and slug normalization.
public final class Ids {
    /// Upper bound for identifier lengths; every `maxLength` argument must lie in [1, MAX_LENGTH].
    public static final int MAX_LENGTH = 64;
    public static final String INVALID_ID = "common.invalid-id";

    private static final Pattern VALID = Pattern.compile("[a-z0-9][a-z0-9_-]*");
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");

    private Ids() {
    }

    /// True if the id is valid: lowercase, starts with `[a-z0-9]`, no longer than [#MAX_LENGTH].
    ///
    /// @param id the candidate to validate, possibly null
    public static boolean isValid(@Nullable String id) {
        return isValid(id, MAX_LENGTH);
    }

    /// True if the id matches the required pattern and does not exceed the maximum length.
    ///
    /// @param id the candidate to check, possibly null
    /// @param maxLength maximum accepted length [1,64]
    public static boolean isValid(@Nullable String id, int maxLength) {
        // The limit is checked before the id, so a bad maxLength throws even when the id is null.
        checkMaxLength(maxLength);
        return id != null && id.length() <= maxLength && VALID.matcher(id).matches();
    }

    /// Returns the id or a `common.invalid-id` issue carrying the maximum length.
    ///
    /// @param id the candidate to validate, possibly null
    /// @param maxLength maximum accepted length [1,64], reported in the issue
    public static Result<String> validate(@Nullable String id, int maxLength) {
        if (isValid(id, maxLength)) {
            return Result.ok(id);
        }
        // A null id is reported with an empty value because Issue refuses null placeholder values.
        return Result.failure(Issue.error(INVALID_ID, "value", id == null ? "" : id, "max", String.valueOf(maxLength)));
    }

    /// Converts arbitrary text to a stable slug: lowercase ASCII, diacritics removed,
    /// spaces, `.` and `_` turned into single `_`.
    ///
    /// @param raw the text to slugify, possibly null
    public static String normalize(@Nullable String raw) {
        return normalize(raw, MAX_LENGTH);
    }

    /// Converts arbitrary text to a slug bounded by the validation limit.
    ///
    /// @param raw the text to slugify, possibly null
    /// @param maxLength maximum length of the resulting slug [1,64]
    public static String normalize(@Nullable String raw, int maxLength) {
        checkMaxLength(maxLength);
        if (raw == null) {
            return "";
        }
        // NFD splits an accented letter into its base plus a combining mark, and removing \p{M}
        // leaves the base, so "Café" becomes "cafe".
        var withoutAccents = DIACRITICS.matcher(Normalizer.normalize(raw.trim(), Normalizer.Form.NFD))
            .replaceAll("").toLowerCase(Locale.ROOT);
        var builder = new StringBuilder(withoutAccents.length());
        for (int index = 0; index < withoutAccents.length(); index++) {
            char character = withoutAccents.charAt(index);
            // Every other character, such as punctuation or a non-Latin letter, is dropped: "a!b"
            // becomes "ab", and "!!!" becomes an empty slug that isValid rejects.
            if (character >= 'a' && character <= 'z' || character >= '0' && character <= '9' || character == '-') {
                builder.append(character);
            } else if ((character == '_' || character == '.' || Character.isWhitespace(character))
                && !builder.isEmpty() && builder.charAt(builder.length() - 1) != '_') {
                // An underscore is appended only after some kept character and never twice in a
                // row, so "a . b" becomes "a_b".
                builder.append('_');
            }
        }
        // A valid id starts with [a-z0-9]: leading hyphens and separators are stripped.
        while (!builder.isEmpty() && (builder.charAt(0) == '_' || builder.charAt(0) == '-')) {
            // A leading underscore is never appended above, but a leading hyphen can pull one in:
            // "-_a" builds "-_a" and is stripped here to "a".
            builder.deleteCharAt(0);
        }
        // Deterministic bound: a slug derived from a long name never exceeds the limit
        // the validation will apply afterwards, so it is never rejected for length.
        if (builder.length() > maxLength) {
            builder.setLength(maxLength);
        }
        // The truncation can leave a trailing '_': an id never ends with a separator.
        while (!builder.isEmpty() && builder.charAt(builder.length() - 1) == '_') {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString();
    }

    private static void checkMaxLength(int maxLength) {
        if (maxLength < 1 || maxLength > MAX_LENGTH) {
            throw new IllegalArgumentException("maxLength must be between 1 and " + MAX_LENGTH
                + ", got " + maxLength);
        }
    }
}
