/*
 * Holds per-language texts under normalized language keys and picks one for display. Keys are
 * trimmed and lowercased, and "all" is folded into "default", both when the record is built and at
 * lookup, so stored keys and requested keys always agree. fromYaml and toYaml convert between this
 * record and the scalar-or-mapping YAML form. with adds a language by building a new record, so
 * the internal map stays unmodifiable.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/// A localized text: a map from language to text, for example
/// `{"en": "The Hub", "fr": "Le Hub"}`.
///
/// The resolution algorithm always has an answer: requested language, then configured
/// fallback, then `default`, then any present language, else empty text. Null entries
/// are dropped and blank entries are skipped during resolution.
///
/// A YAML field may be a simple text (`name: "The Hub"`, keyed `default`) or a
/// mapping (`name: {en: "The Hub", fr: "Le Hub"}`).
public record LocalizedText(Map<String, String> values) {

    /// Language key used for text given without a language (YAML shortcut).
    public static final String DEFAULT_KEY = "default";

    /// A text valid in every language; stored under [#DEFAULT_KEY].
    public static final String ALL_KEY = "all";

    /**
     * Shared instance handed out by empty(), so callers need no new allocation for the empty case.
     */
    private static final LocalizedText EMPTY = new LocalizedText(Map.of());

    public LocalizedText {
        var copy = new LinkedHashMap<String, String>();
        values.forEach((language, text) -> {
            if (language != null && text != null) {
                // Two keys that normalize alike, such as "EN" and "en", collide, and the one met
                // later in the source map's iteration order wins.
                copy.put(normalize(language), text);
            }
        });
        values = Collections.unmodifiableMap(copy);
    }

    public static LocalizedText empty() {
        return EMPTY;
    }

    /// A single text usable in every language.
    ///
    /// @param text the text, never null
    public static LocalizedText of(String text) {
        return new LocalizedText(Map.of(DEFAULT_KEY, text));
    }

    /// Converts the value given in a YAML tree: a Map (keys become languages), a
    /// String (single text) or null (empty). Other scalars (numbers, booleans) are
    /// converted to text; lists and nested containers are ignored.
    ///
    /// @param raw the raw YAML value, possibly null
    public static LocalizedText fromYaml(@Nullable Object raw) {
        return switch (raw) {
            case null -> empty();
            case Map<?, ?> map -> {
                var texts = new LinkedHashMap<String, String>();
                map.forEach((key, value) -> {
                    // Only scalar values are kept: in {en: "Hub", tags: [a, b]} the list entry is
                    // skipped, and a non-string key or value is stored as its text.
                    if (key != null && value != null && !(value instanceof Map) && !(value instanceof List)) {
                        texts.put(String.valueOf(key), String.valueOf(value));
                    }
                });
                yield new LocalizedText(texts);
            }
            case List<?> ignored -> empty();
            // Any other non-null value, such as the number 42, becomes the single text "42" under
            // default.
            default -> of(String.valueOf(raw));
        };
    }

    /// The YAML representation mirroring the input: shortcut text if `default` is the
    /// only language, the language map otherwise.
    public Object toYaml() {
        if (values.size() == 1 && values.containsKey(DEFAULT_KEY)) {
            return values.get(DEFAULT_KEY);
        }
        // A fresh copy is returned, so callers editing the YAML tree cannot reach the internal
        // map.
        return new LinkedHashMap<>(values);
    }

    /// Resolves the text to the given language: the requested language, the configured
    /// default language, `default`, then any other present language. Result may be the
    /// empty string, never null.
    ///
    /// @param language the requested language, for example `en`
    /// @param defaultLanguage the configured fallback language, for example `fr`
    public String resolve(@Nullable String language, @Nullable String defaultLanguage) {
        // Example: with {fr: "Le Hub", default: "The Hub"}, resolve("de", "fr") returns "Le Hub"
        // and resolve("de", null) returns "The Hub". A blank entry counts as absent and falls
        // through to the next candidate.
        for (var candidate : new String[]{language, defaultLanguage, DEFAULT_KEY}) {
            if (candidate == null) {
                continue;
            }
            var text = values.get(normalize(candidate));
            if (isPresent(text)) {
                return text;
            }
        }
        // Last resort is the first non-blank text in insertion order; the result is empty only
        // when every entry is blank.
        return values.values().stream().filter(LocalizedText::isPresent).findFirst().orElse("");
    }

    /// True if no language carries text.
    public boolean isBlank() {
        return values.values().stream().noneMatch(LocalizedText::isPresent);
    }

    /// Returns a copy that also knows the given text for a language.
    ///
    /// @param language the language key
    /// @param text the text to add
    public LocalizedText with(String language, String text) {
        var key = normalize(language);
        if (key.equals(DEFAULT_KEY)) {
            // Setting default, or all, replaces the whole record with that one text and discards
            // every other language.
            return of(text);
        }
        var copy = new LinkedHashMap<>(values);
        copy.put(key, text);
        return new LocalizedText(copy);
    }

    private static String normalize(String language) {
        var key = language.trim().toLowerCase(Locale.ROOT);
        return key.equals(ALL_KEY) ? DEFAULT_KEY : key;
    }

    private static boolean isPresent(@Nullable String text) {
        return text != null && !text.isBlank();
    }
}
