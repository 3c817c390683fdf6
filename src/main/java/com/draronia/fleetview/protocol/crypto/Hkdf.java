/*
 * HMAC-SHA256 and the HKDF of RFC 5869 built on it: extract a pseudo-random key from the input
 * keying material and a salt, then expand it with the info into as many bytes as asked.
 */
package com.draronia.fleetview.protocol.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** HMAC-SHA256 and HKDF-SHA256. */
public final class Hkdf {

    private static final int HASH_LENGTH = 32;

    private Hkdf() {}

    /** HMAC-SHA256 of {@code data} under {@code key}. */
    public static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // An empty key is legal for HMAC but not for SecretKeySpec; HMAC pads it to zeros anyway.
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[HASH_LENGTH] : key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException missing) {
            throw new IllegalStateException("HmacSHA256 is not available", missing);
        }
    }

    /** HKDF-SHA256: {@code length} bytes (at most 255 x 32) from the key material. */
    public static byte[] derive(byte[] salt, byte[] inputKey, byte[] info, int length) {
        if (length < 0 || length > 255 * HASH_LENGTH) {
            throw new IllegalArgumentException("HKDF length out of range: " + length);
        }
        byte[] pseudoRandomKey = hmac(salt, inputKey);
        ByteArrayOutputStream output = new ByteArrayOutputStream(length);
        byte[] block = new byte[0];
        for (int counter = 1; output.size() < length; counter++) {
            ByteArrayOutputStream input = new ByteArrayOutputStream();
            input.writeBytes(block);
            input.writeBytes(info);
            input.write(counter);
            block = hmac(pseudoRandomKey, input.toByteArray());
            output.write(block, 0, Math.min(block.length, length - output.size()));
        }
        return output.toByteArray();
    }
}
