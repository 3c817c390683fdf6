/*
 * Converts byte arrays to and from unpadded URL-safe base64. Decoding accepts only the exact text
 * that encode would produce, and it enforces size limits both before and after decoding.
 */
package com.draronia.fleetview.protocol;

import java.util.Base64;
import java.util.Optional;
import java.util.regex.Pattern;

/** Canonical unpadded base64url: the exact inverse of what we produce. */
public final class Base64Url {

    /**
     * Excludes padding and the standard-alphabet characters plus and slash, so only the URL-safe
     * spelling passes.
     */
    private static final Pattern ALPHABET = Pattern.compile("[A-Za-z0-9_-]*");

    private Base64Url() {}

    /** Encode to URL-safe base64 without padding. */
    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Decode only canonical input of the expected size. Text that is not the
     * exact spelling {@link #encode} would emit for the decoded bytes is
     * rejected, so two different texts never decode to the same bytes.
     */
    public static Optional<byte[]> decode(String value, int expectedBytes, int maxBytes) {
        if (value == null || !ALPHABET.matcher(value).matches()) return Optional.empty();
        // No base64 length leaves exactly one character over a multiple of four, so such text
        // cannot be valid.
        if (value.length() % 4 == 1) return Optional.empty();
        // Bounds the decoded size before decoding, and the long cast keeps length times three from
        // overflowing. For a nonce, 22 characters give 22*3/4 = 16 bytes.
        if ((long) value.length() * 3 / 4 > maxBytes) return Optional.empty();
        final byte[] decoded;
        try {
            decoded = Base64.getUrlDecoder().decode(value);
        } catch (IllegalArgumentException rejected) {
            return Optional.empty();
        }
        if (expectedBytes >= 0 && decoded.length != expectedBytes) return Optional.empty();
        if (!encode(decoded).equals(value)) return Optional.empty();
        return Optional.of(decoded);
    }
}
