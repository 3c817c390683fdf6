/*
 * Holds which bundled language a file uses and whether the client locale should override it. The
 * constructor normalises the code to trimmed lower case and rejects anything that is not two or
 * three ASCII letters. read applies the same check to config input, but reports a bad value on the
 * node and falls back instead of throwing.
 */
package com.draronia.fleetview.libs.frontiercore.i18n;

import com.draronia.fleetview.libs.frontiercore.config.ConfigNode;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The {@code language:} setting of an i18n-enabled file: which bundled language to use, and whether a player's
 * client locale should be used instead.
 */
public record LanguageSettings(String language, boolean useClientLocale) {

    private static final Pattern CODE = Pattern.compile("[a-z]{2,3}");

    public LanguageSettings {
        // " EN " becomes "en" before matching, while "en-us" fails because of the hyphen.
        language = Objects.requireNonNull(language, "language").trim().toLowerCase(Locale.ROOT);
        if (!CODE.matcher(language).matches()) {
            throw new IllegalArgumentException(
                "A language code has 2 or 3 letters, got '" + language + "'");
        }
    }

    /**
     * Reads the {@code language} and {@code use-client-locale} settings from a config file.
     *
     * <p>An invalid code is reported as an error on the node and falls back to {@code defaultLanguage}.
     */
    public static LanguageSettings read(final ConfigNode root, final String defaultLanguage) {
        final ConfigNode node = root.get("language");
        String language = node.string(defaultLanguage).trim().toLowerCase(Locale.ROOT);
        if (!CODE.matcher(language).matches()) {
            node.error("i18n.invalid-language", "value", language);
            // The fallback is passed to the constructor unchanged, so defaultLanguage must itself
            // be a valid code or the constructor throws.
            language = defaultLanguage;
        }
        // use-client-locale defaults to true when the key is absent.
        return new LanguageSettings(language, root.get("use-client-locale").bool(true));
    }
}
