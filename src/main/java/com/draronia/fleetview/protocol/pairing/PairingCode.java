/*
 * A 16-character base32 pairing code shared by both sides. proofKey derives from it the HMAC key
 * that PairRequest and PairAnswer sign with. generate encodes 80 random bits. parse accepts a
 * typed form with dashes, spaces or lower case. display groups the code into four blocks. toString
 * never reveals the value.
 */
package com.draronia.fleetview.protocol.pairing;

import com.draronia.fleetview.protocol.crypto.Hkdf;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/** Bootstrap code; toString masks the value. */
public final class PairingCode {
    public static final int LENGTH = 16;
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
    private static final Pattern NORMALIZED = Pattern.compile("[A-Z2-7]{16}");
    private static final byte[] SALT = "fleetview-pair-v1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] INFO = "fleetview-pair-key".getBytes(StandardCharsets.US_ASCII);

    private final String value;
    private PairingCode(String value) { this.value = value; }

    public static PairingCode generate(SecureRandom random) {
        // 10 bytes give 80 bits, exactly 16 symbols of 5 bits each.
        byte[] raw = new byte[10];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder(LENGTH);
        long accumulator = 0;
        // Packs five bytes into the low 40 bits of the long. The & 0xff stops a negative byte from
        // sign-extending over the higher bits.
        for (int i = 0; i < 5; i++) accumulator = accumulator << 8 | raw[i] & 0xff;
        appendBits(out, accumulator);
        accumulator = 0;
        for (int i = 5; i < 10; i++) accumulator = accumulator << 8 | raw[i] & 0xff;
        appendBits(out, accumulator);
        return new PairingCode(out.toString());
    }

    private static void appendBits(StringBuilder out, long value) {
        // Shifts 35, 30, … 0 emit 8 symbols per 40-bit half, most significant first. For example,
        // an all-zero half yields "AAAAAAAA".
        for (int shift = 35; shift >= 0; shift -= 5) {
            out.append(ALPHABET[(int) ((value >>> shift) & 31)]);
        }
    }

    public static Optional<PairingCode> parse(String raw) {
        // The 40-character cap bounds the work before normalizing. After separators are removed,
        // exactly 16 symbols must remain.
        if (raw == null || raw.length() > 40) return Optional.empty();
        // For example, "abcd-efgh ijkl mnop" becomes "ABCDEFGHIJKLMNOP", which then matches
        // NORMALIZED.
        String normalized = raw.replace("-", "").replace(" ", "").toUpperCase(Locale.ROOT);
        return NORMALIZED.matcher(normalized).matches() ? Optional.of(new PairingCode(normalized)) : Optional.empty();
    }

    public byte[] proofKey() {
        // The fixed salt and info make the derivation deterministic, so agent and proxy each
        // derive the same 32-byte key from the same code without sending it.
        return Hkdf.derive(SALT, value.getBytes(StandardCharsets.US_ASCII), INFO, 32);
    }

    public String display() {
        // For example, "ABCDEFGHIJKLMNOP" displays as "ABCD-EFGH-IJKL-MNOP", which parse accepts
        // back.
        return value.substring(0, 4) + "-" + value.substring(4, 8) + "-" + value.substring(8, 12) + "-" + value.substring(12);
    }

    @Override public String toString() { return "PairingCode[****]"; }
}
