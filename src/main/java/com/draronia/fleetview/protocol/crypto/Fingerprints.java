/*
 * Hashes with SHA-256, and turns a key into a short fingerprint that an operator can read on the
 * agent's console and on the proxy's and compare: the first eight bytes of its SHA-256, in four
 * groups of four hex digits.
 */
package com.draronia.fleetview.protocol.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 and key fingerprints. */
public final class Fingerprints {

    private Fingerprints() {}

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("SHA-256 is not available", missing);
        }
    }

    /** For example {@code 3f2a-9c01-77de-b450}. */
    public static String of(byte[] key) {
        String hex = HexFormat.of().formatHex(sha256(key), 0, 8);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
    }
}
