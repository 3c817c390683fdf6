/*
 * The agent's half of pairing. It carries the agent's X25519 public key, an optional target
 * server, a timestamp and a fresh 16-byte nonce, authenticated by an HMAC under the pairing code's
 * proof key. create draws the nonce, fixes the version at 1 and signs. provenBy recomputes the
 * HMAC over the record's own fields. A PairAnswer later signs over this request's agent key and
 * nonce, tying the two messages together. parse takes an already-parsed JsonObject, whereas
 * PairAnswer.parse takes text.
 */
package com.draronia.fleetview.protocol.pairing;

import com.draronia.fleetview.protocol.Base64Url;
import com.draronia.fleetview.protocol.JsonFields;
import com.draronia.fleetview.protocol.ServerNames;
import com.draronia.fleetview.protocol.crypto.Hkdf;
import com.draronia.fleetview.protocol.crypto.X25519;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/** Agent-to-proxy pairing request. */
public record PairRequest(
        int version, String server, byte[] agentKey, long timestamp, byte[] nonce, byte[] proof
) {
    public static final int MAX_BYTES = 65_536;
    public PairRequest {
        // An empty server is allowed and means no particular server is named. Any other value must
        // pass ServerNames.isValid.
        if ((!server.isEmpty() && !ServerNames.isValid(server))
                || !X25519.isCanonical(agentKey)
                || nonce.length != 16 || proof.length != 32) {
            throw new IllegalArgumentException("Invalid or non-canonical pairing request");
        }
        // The arrays are cloned so the caller cannot change the signed material after
        // construction.
        agentKey = agentKey.clone();
        nonce = nonce.clone();
        proof = proof.clone();
    }

    public static PairRequest create(
            PairingCode code, String server, byte[] agentKey, long timestamp, SecureRandom random
    ) {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // The literal 1 is used both in the signed bytes and in the stored version. If the two
        // differed, provenBy would recompute over a different version and fail.
        byte[] proof = Hkdf.hmac(code.proofKey(), signed(1, server, agentKey, timestamp, nonce));
        return new PairRequest(1, server, agentKey, timestamp, nonce, proof);
    }

    public boolean provenBy(PairingCode code) {
        // Every signed field, including the version, comes from the record itself, so a change to
        // any of them makes the comparison fail.
        byte[] expected = Hkdf.hmac(code.proofKey(), signed(version, server, agentKey, timestamp, nonce));
        return MessageDigest.isEqual(expected, proof);
    }

    private static byte[] signed(
            int version, String server, byte[] agentKey, long timestamp, byte[] nonce
    ) {
        // The timestamp is written in decimal. An empty server leaves two adjacent separators, for
        // example "fleetview-pair-request|1||…".
        return ("fleetview-pair-request|" + version + "|" + server + "|"
                + Base64Url.encode(agentKey) + "|" + timestamp + "|"
                + Base64Url.encode(nonce)).getBytes(StandardCharsets.US_ASCII);
    }

    public byte[] agentKey() { return agentKey.clone(); }
    public byte[] nonce() { return nonce.clone(); }
    public byte[] proof() { return proof.clone(); }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("v", version);
        json.addProperty("server", server);
        json.addProperty("key", Base64Url.encode(agentKey));
        json.addProperty("ts", timestamp);
        json.addProperty("nonce", Base64Url.encode(nonce));
        json.addProperty("proof", Base64Url.encode(proof));
        return json.toString();
    }

    public static PairRequest parse(JsonObject json) throws JsonFields.InvalidMessageException {
        // Any non-negative int is accepted as the version here. A changed version shows up only as
        // a failed provenBy.
        int version = (int) JsonFields.integer(json, "v", 0, Integer.MAX_VALUE);
        String server = JsonFields.string(json, "server", ServerNames.MAX_LENGTH);
        if (!server.isEmpty() && !ServerNames.isValid(server)) {
            throw new JsonFields.InvalidMessageException("invalid server");
        }
        byte[] key = Base64Url.decode(JsonFields.string(json, "key", 64), X25519.KEY_LENGTH, X25519.KEY_LENGTH)
                .orElseThrow(() -> new JsonFields.InvalidMessageException("invalid key"));
        // The timestamp is bounded to 0 through 4611686018427387903 inclusive.
        long timestamp = JsonFields.integer(json, "ts", 0, Long.MAX_VALUE / 2);
        // The nonce text is capped at 32 characters and must decode to exactly 16 bytes.
        byte[] nonce = Base64Url.decode(JsonFields.string(json, "nonce", 32), 16, 16)
                .orElseThrow(() -> new JsonFields.InvalidMessageException("invalid nonce"));
        byte[] proof = Base64Url.decode(JsonFields.string(json, "proof", 64), 32, 32)
                .orElseThrow(() -> new JsonFields.InvalidMessageException("invalid proof"));
        return new PairRequest(version, server, key, timestamp, nonce, proof);
    }

    @Override public boolean equals(Object object) {
        return object instanceof PairRequest other && version == other.version
                && server.equals(other.server) && Arrays.equals(agentKey, other.agentKey)
                && timestamp == other.timestamp && Arrays.equals(nonce, other.nonce)
                && Arrays.equals(proof, other.proof);
    }
    /**
     * Hashing the nonce alone is consistent with equals, which also requires equal nonces.
     */
    @Override public int hashCode() { return Arrays.hashCode(nonce); }
    @Override public String toString() {
        // Leaves out the key, the nonce and the proof.
        return "PairRequest[server=" + server + ", ts=" + timestamp + "]";
    }
}
