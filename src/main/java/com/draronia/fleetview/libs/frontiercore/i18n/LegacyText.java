/*
 * Rewrites legacy & formatting into MiniMessage tags. toMiniMessage scans left to right and tries,
 * at each &, a hex colour, a colour code, a decoration and then a reset. At each { it tries a
 * placeholder, and any character it does not convert is copied, with MiniMessage's special
 * characters escaped. splitByLanguage parses a whole file whose first path segment is a language,
 * then writes one quoted YAML catalog per language. Every value in those catalogs goes through
 * toMiniMessage.
 */
package com.draronia.fleetview.libs.frontiercore.i18n;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.config.ConfigDocument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Converts translations written with legacy {@code &} codes into MiniMessage, so an old language file does not have
 * to be rewritten by hand.
 *
 * <p>A {@code &} followed by a color, decoration, hex color or {@code &r} is converted; anything else, such as a
 * stray ampersand in {@code Tom & Jerry}, stays literal.
 */
public final class LegacyText {

    private LegacyText() { }

    private static final String COLORS = "0123456789abcdef";

    /**
     * Indexed by a code's position in COLORS, so '0' maps to black and 'f' maps to white.
     */
    private static final String[] COLOR_TAGS = {

        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};

    private static final Map<Character, String> DECORATIONS = Map.of(

        'k', "obfuscated",
        'l', "bold",
        'm', "strikethrough",
        'n', "underlined",
        'o', "italic");

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /** A {@code {placeholder}} — MiniMessage spells the same thing {@code <placeholder>}. */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z0-9_-]+)}");

    /** Converts one legacy string to its MiniMessage equivalent. */
    public static String toMiniMessage(final String legacy) {
        final StringBuilder out = new StringBuilder(legacy.length() + 16);
        /* A legacy colour resets what came before, so a <reset> is written before it whenever anything was open. */
        boolean styled = false;
        int i = 0;
        while (i < legacy.length()) {
            final char c = legacy.charAt(i);
            // A trailing & with nothing after it fails this test and is copied as text.
            if (c == '&' && i + 1 < legacy.length()) {
                // The match is anchored at i, so only a "&#" followed by exactly six hex digits at
                // this spot counts, and "&#FF8800" becomes "<#ff8800>".
                final Matcher hex = HEX.matcher(legacy).region(i, legacy.length());
                if (hex.lookingAt()) {
                    out.append(styled ? "<reset>" : "").append("<#").append(hex.group(1).toLowerCase()).append('>');
                    styled = true;
                    i = hex.end();
                    continue;
                }
                // Lower-casing makes "&A" and "&a" the same code.
                final char code = Character.toLowerCase(legacy.charAt(i + 1));
                final int color = COLORS.indexOf(code);
                if (color >= 0) {
                    out.append(styled ? "<reset>" : "").append('<').append(COLOR_TAGS[color]).append('>');
                    styled = true;
                    i += 2;
                    continue;
                }
                if (DECORATIONS.containsKey(code)) {
                    // A decoration adds to the current colour and does not reset it, so "&a&lX"
                    // gives "<green><bold>X".
                    out.append('<').append(DECORATIONS.get(code)).append('>');
                    styled = true;
                    i += 2;
                    continue;
                }
                if (code == 'r') {
                    // After an explicit reset nothing is open, so the next colour does not add
                    // another <reset>.
                    out.append("<reset>");
                    styled = false;
                    i += 2;
                    continue;
                }
                /* Any other ampersand is kept as plain text. */
            }
            if (c == '{') {
                final Matcher placeholder = PLACEHOLDER.matcher(legacy).region(i, legacy.length());
                // Placeholder names must be lower case, digits, '_' or '-'; "{Name}" does not
                // match and its braces are copied as plain text.
                if (placeholder.lookingAt()) {
                    out.append('<').append(placeholder.group(1)).append('>');
                    i = placeholder.end();
                    continue;
                }
            }
            /* MiniMessage reads '<' and '\' as markup, so they are escaped to stay plain text. */
            if (c == '<' || c == '\\') out.append('\\');
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /**
     * Splits a file whose top-level keys are language codes into one catalog per language.
     *
     * @param fileName  name of the source file, for the generated header and for error locations
     * @param content   the whole legacy file
     * @return          the converted catalogs keyed by language code, or errors
     */
    public static Result<Map<String, String>> splitByLanguage(final String fileName, final String content) {
        final Result<ConfigDocument> parsed = ConfigDocument.parse(fileName, content);
        if (parsed.hasErrors()) return Result.failure(parsed.report());
        final Map<String, StringBuilder> catalogs = new LinkedHashMap<>();
        for (final Map.Entry<String, @Nullable Object> leaf : parsed.value().leaves().entrySet()) {
            final String path = leaf.getKey();
            // A path such as "en.menu.title" gives language "en" and key "menu.title", so deeper
            // nesting stays a flat dotted key.
            final int dot = path.indexOf('.');
            /* A root key without a language around it has no catalog to land in. */
            if (dot <= 0) {
                // The first key with no language segment fails the whole conversion, and nothing
                // partial is returned.
                return Result.failure(Issue.error("i18n.legacy-not-by-language", "key", path)
                    .at(parsed.value().location(path)));
            }
            final String language = path.substring(0, dot);
            final String key = path.substring(dot + 1);
            // LinkedHashMap keeps languages in the order they first appear, and each catalog
            // starts with a comment naming its source file.
            final StringBuilder yaml = catalogs.computeIfAbsent(language,
                ignored -> new StringBuilder("# Converted from " + fileName + " by Frontier Core\n"));
            yaml.append(quote(key)).append(": ").append(value(leaf.getValue())).append('\n');
        }
        final Map<String, String> result = new LinkedHashMap<>();
        catalogs.forEach((language, yaml) -> result.put(language, yaml.toString()));
        // Warnings from parsing are carried into the successful result.
        return Result.ok(result, parsed.report());
    }

    private static String value(final @Nullable Object raw) {
        // A list becomes an inline flow sequence, with each item converted and quoted on its own.
        if (raw instanceof final List<?> lines) {
            final StringBuilder list = new StringBuilder("[");
            for (int i = 0; i < lines.size(); i++) {
                list.append(i == 0 ? "" : ", ").append(quote(toMiniMessage(String.valueOf(lines.get(i)))));
            }
            return list.append(']').toString();
        }
        // A null value becomes an empty quoted string; numbers and booleans are converted as text.
        return quote(raw == null ? "" : toMiniMessage(String.valueOf(raw)));
    }

    private static String quote(final String text) {
        final StringBuilder quoted = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '"' -> quoted.append("\\\"");
                case '\\' -> quoted.append("\\\\");
                case '\n' -> quoted.append("\\n");
                case '\t' -> quoted.append("\\t");
                default -> {
                    if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
                    else quoted.append(c);
                }
            }
        }
        return quoted.append('"').toString();
    }
}
