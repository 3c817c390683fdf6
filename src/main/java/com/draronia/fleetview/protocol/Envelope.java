/*
 * Holds one link message as immutable fields and checks them on construction. It writes them to
 * JSON with base64url byte fields and rebuilds them from peer JSON through JsonFields and
 * Base64Url. associatedData joins version, agent, timestamp, nonce and route into the bytes the
 * cipher authenticates, so the sealer and the opener must pass the same path.
 */
package com.draronia.fleetview.protocol;

import com.draronia.fleetview.protocol.crypto.Aead;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The unit carried by the link: an encrypted payload plus the metadata the
 * recipient needs to open it and reject replays. Version, sender, time and
 * nonce travel in cleartext; every one of them is covered by the
 * authentication tag through the associated data, so none can be rewritten
 * in transit.
 */
public record Envelope(
        int version,
        String agent,
        long timestamp,
        byte[] nonce,
        byte[] iv,
        byte[] data) {

    public static final int NONCE_LENGTH = 16;
    /** Upper bound on the size of one body. */
    public static final int MAX_LINK_BYTES = 256 * 1024;

    public static final String LINK_PATH = "/fleet/v1/link";
    public static final String ANSWER_PATH = "/fleet/v1/link/answer";

    /**
     * Arrays are copied on the way in and again in each accessor, so neither the caller nor a
     * later reader can change an envelope after it is built.
     */
    public Envelope {
        if (!ServerNames.isValid(agent)) {
            throw new IllegalArgumentException("Invalid agent name");
        }
        if (nonce.length != NONCE_LENGTH || iv.length != Aead.IV_LENGTH) {
            throw new IllegalArgumentException("Invalid nonce or IV length");
        }
        nonce = nonce.clone();
        iv = iv.clone();
        data = data.clone();
    }

    @Override
    public byte[] nonce() {
        return nonce.clone();
    }

    @Override
    public byte[] iv() {
        return iv.clone();
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    /** Additional data for the AEAD, binding the envelope to its route and sender. */
    public byte[] associatedData(String path) {
        // seal and open both build the authenticated bytes through this layout, so any change to
        // the order or separators makes envelopes sealed under the old layout fail to
        // authenticate.
        return (version + "|" + agent + "|" + timestamp + "|" + Base64Url.encode(nonce) + "|" + path)
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The field names written here must stay in step with the ones parse reads, or sealed
     * envelopes will not parse back.
     */
    public String toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("v", version);
        o.addProperty("agent", agent);
        o.addProperty("ts", timestamp);
        o.addProperty("nonce", Base64Url.encode(nonce));
        o.addProperty("iv", Base64Url.encode(iv));
        o.addProperty("data", Base64Url.encode(data));
        return o.toString();
    }

    private static JsonFields.InvalidMessageException invalid(String detail) {
        return new JsonFields.InvalidMessageException(detail);
    }

    /**
     * The version is read on its own so that an unsupported version can be
     * rejected before the rest of the body is checked field by field, instead
     * of being dismissed as malformed.
     */
    public static int version(JsonObject o) throws JsonFields.InvalidMessageException {
        // The bounds 0 to Integer.MAX_VALUE make the narrowing cast to int exact.
        return (int) JsonFields.integer(o, "v", 0, Integer.MAX_VALUE);
    }

    /** Parse and validate every field; nothing of the body survives a failure. */
    public static Envelope parse(JsonObject o) throws JsonFields.InvalidMessageException {
        int version = version(o);
        String agent = JsonFields.string(o, "agent", ServerNames.MAX_LENGTH);
        if (!ServerNames.isValid(agent)) throw invalid("invalid agent");
        // Capping at Long.MAX_VALUE / 2 keeps the subtraction in ReplayGuard.checkTimestamp within
        // range for any nonnegative clock reading.
        long timestamp = JsonFields.integer(o, "ts", 0, Long.MAX_VALUE / 2);
        // The text limits cover the encoded sizes: 16 bytes take 22 characters and 12 bytes take
        // 16, within the caps of 32 and 24.
        byte[] nonce = Base64Url.decode(JsonFields.string(o, "nonce", 32), NONCE_LENGTH, NONCE_LENGTH)
                .orElseThrow(() -> invalid("invalid nonce"));
        byte[] iv = Base64Url.decode(JsonFields.string(o, "iv", 24), Aead.IV_LENGTH, Aead.IV_LENGTH)
                .orElseThrow(() -> invalid("invalid iv"));
        byte[] data = Base64Url.decode(JsonFields.string(o, "data", MAX_LINK_BYTES), -1, MAX_LINK_BYTES)
                .orElseThrow(() -> invalid("invalid data"));
        // The agent and byte lengths were already checked above, so the constructor's checks pass
        // here and every bad field ends as InvalidMessageException instead.
        return new Envelope(version, agent, timestamp, nonce, iv, data);
    }

    @Override
    public boolean equals(Object other) {
        // Arrays are compared by content, which the record's generated equals would not do for
        // array components.
        return other instanceof Envelope e
                && version == e.version && agent.equals(e.agent) && timestamp == e.timestamp
                && Arrays.equals(nonce, e.nonce) && Arrays.equals(iv, e.iv) && Arrays.equals(data, e.data);
    }

    @Override
    public int hashCode() {
        // Hashing only the nonce stays consistent with equals, because equal envelopes always
        // share a nonce.
        return Arrays.hashCode(nonce);
    }

    @Override
    public String toString() {
        // Prints only the data length, keeping nonce, IV and ciphertext bytes out of logs.
        return "Envelope[v=" + version + ", agent=" + agent + ", ts=" + timestamp + ", "
                + data.length + " bytes]";
    }
}
