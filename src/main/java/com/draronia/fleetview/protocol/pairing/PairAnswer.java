/*
 * The proxy's reply to a PairRequest: it binds the proxy's X25519 public key and a server name to
 * that request with an HMAC keyed by the pairing code's proof key. create signs the reply.
 * provenBy recomputes the HMAC from the same code and request and compares it. Because the
 * request's agent key and nonce are inside the signed bytes, an answer only verifies against the
 * exact request it answers. Byte arrays are cloned on the way in and out, and equals compares
 * their contents.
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
import java.util.Arrays;

/** Bootstrap answer, proven with an HMAC over the whole record. */
public record PairAnswer(int version, String server, byte[] proxyKey, byte[] proof) {
    public PairAnswer {
        // Unlike PairRequest, the server name may not be empty here. The proxy key must pass
        // X25519.isCanonical and the proof must be exactly 32 bytes.
        if (!ServerNames.isValid(server) || !X25519.isCanonical(proxyKey) || proof.length != 32) {
            throw new IllegalArgumentException("Invalid or non-canonical pairing answer");
        }
        // Cloning keeps later writes to the caller's arrays from altering the record.
        proxyKey = proxyKey.clone();
        proof = proof.clone();
    }

    public static PairAnswer create(PairingCode code, PairRequest request, String server, byte[] proxyKey) {
        // The version is echoed from the request, so the answer is signed under whatever version
        // the agent used.
        byte[] proof = Hkdf.hmac(code.proofKey(), signed(request.version(), server,
                request.agentKey(), proxyKey, request.nonce()));
        return new PairAnswer(request.version(), server, proxyKey, proof);
    }

    public boolean provenBy(PairingCode code, PairRequest request) {
        // A request that named a server only accepts an answer carrying that name's canonical
        // form. A request with an empty server accepts any valid name. A version mismatch returns
        // false before any HMAC is computed.
        if ((!request.server().isEmpty() && !server.equals(ServerNames.canonical(request.server())))
                || version != request.version()) return false;
        byte[] expected = Hkdf.hmac(code.proofKey(), signed(version, server,
                request.agentKey(), proxyKey, request.nonce()));
        // MessageDigest.isEqual compares the full arrays rather than stopping at the first
        // differing byte.
        return MessageDigest.isEqual(expected, proof);
    }

    private static byte[] signed(
            int version, String server, byte[] agentKey, byte[] proxyKey, byte[] nonce
    ) {
        // The "fleetview-pair-answer" prefix differs from the request's prefix, so the signed
        // bytes of an answer and of a request are always distinct.
        return ("fleetview-pair-answer|" + version + "|" + server + "|"
                + Base64Url.encode(agentKey) + "|" + Base64Url.encode(proxyKey) + "|"
                + Base64Url.encode(nonce)).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The accessors return copies, so callers cannot mutate the stored key or proof.
     */
    public byte[] proxyKey() { return proxyKey.clone(); }
    public byte[] proof() { return proof.clone(); }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("v", version);
        json.addProperty("server", server);
        json.addProperty("key", Base64Url.encode(proxyKey));
        json.addProperty("proof", Base64Url.encode(proof));
        return json.toString();
    }

    public static PairAnswer parse(String text) throws JsonFields.InvalidMessageException {
        JsonObject json = JsonFields.parseObject(text);
        int version = (int) JsonFields.integer(json, "v", 0, Integer.MAX_VALUE);
        String server = JsonFields.string(json, "server", ServerNames.MAX_LENGTH);
        if (!ServerNames.isValid(server)) throw new JsonFields.InvalidMessageException("invalid server");
        // The key and the proof must each decode to exactly 32 bytes from at most 64 characters.
        byte[] key = Base64Url.decode(JsonFields.string(json, "key", 64), X25519.KEY_LENGTH, X25519.KEY_LENGTH)
                .orElseThrow(() -> new JsonFields.InvalidMessageException("invalid key"));
        byte[] proof = Base64Url.decode(JsonFields.string(json, "proof", 64), 32, 32)
                .orElseThrow(() -> new JsonFields.InvalidMessageException("invalid proof"));
        return new PairAnswer(version, server, key, proof);
    }

    @Override public boolean equals(Object object) {
        return object instanceof PairAnswer other && version == other.version
                && server.equals(other.server) && Arrays.equals(proxyKey, other.proxyKey)
                && Arrays.equals(proof, other.proof);
    }
    /**
     * Hashing only proxyKey stays consistent with equals, since records that are equal always have
     * equal keys.
     */
    @Override public int hashCode() { return Arrays.hashCode(proxyKey); }
    /**
     * Leaves out the key and the proof.
     */
    @Override public String toString() { return "PairAnswer[server=" + server + "]"; }
}
