/*
 * Decides which code points network text may contain. It either tests a string against that rule
 * or builds a bounded copy with forbidden code points replaced.
 */
package com.draronia.fleetview.protocol;

/**
 * The one definition of which characters are allowed in text that came from
 * the network.
 */
public final class SafeText {

    private SafeText() {}

    /**
     * A string is safe when it contains no control, format, surrogate, line
     * separator or paragraph separator code point, and no section sign. That
     * excludes carriage return, line feed and NUL, while keeping Cyrillic,
     * accents and emoji.
     */
    public static boolean isSafe(String text) {
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            // An unpaired surrogate comes back from codePointAt as itself, has type SURROGATE and
            // fails here.
            if (!allowed(codePoint)) return false;
            i += Character.charCount(codePoint);
        }
        return true;
    }

    /** Replace every forbidden code point and cut at a code point boundary. */
    public static String clean(String text, int maxLength) {
        StringBuilder out = new StringBuilder(Math.min(text.length(), maxLength));
        // The loop condition leaves room for at least one char, so the one-char replacement always
        // fits.
        for (int i = 0; i < text.length() && out.length() < maxLength; ) {
            int codePoint = text.codePointAt(i);
            // A code point that would overflow maxLength is skipped, not split, and scanning
            // continues while room remains. With maxLength 3, "ab" followed by an emoji yields
            // "ab".
            if (allowed(codePoint) && out.length() + Character.charCount(codePoint) <= maxLength) {
                out.appendCodePoint(codePoint);
            } else if (!allowed(codePoint)) {
                // Forbidden code points stay visible as the replacement
                // character instead of disappearing silently.
                out.append('\uFFFD');
            }
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }

    private static boolean allowed(int codePoint) {
        // The section sign is refused by its value because its Unicode type is not among those in
        // the switch.
        if (codePoint == '\u00A7') return false;
        return switch (Character.getType(codePoint)) {
            case Character.LINE_SEPARATOR,
                    Character.PARAGRAPH_SEPARATOR,
                    Character.CONTROL,
                    Character.FORMAT,
                    Character.SURROGATE -> false;
            default -> true;
        };
    }
}
