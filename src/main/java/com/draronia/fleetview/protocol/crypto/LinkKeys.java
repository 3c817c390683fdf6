/*
 * Derives the key of a link from one side's key pair and the other side's public key: the X25519
 * secret goes through HKDF, with an info that names both public keys in byte order, so the agent
 * (own pair, proxy key) and the proxy (own pair, agent key) derive the same key.
 */
package com.draronia.fleetview.protocol.crypto;

import com.draronia.fleetview.protocol.Base64Url;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The link key of a pairing. */
public final class LinkKeys {

    private static final byte[] SALT = "fleetview-link-v1".getBytes(StandardCharsets.US_ASCII);

    private LinkKeys() {}

    /** A 32-byte key, the same on both sides of the pairing. */
    public static byte[] derive(byte[] ownPrivate, byte[] ownPublic, byte[] peerPublic) {
        byte[] secret = X25519.sharedSecret(ownPrivate, peerPublic);
        boolean ownFirst = Arrays.compareUnsigned(ownPublic, peerPublic) <= 0;
        byte[] first = ownFirst ? ownPublic : peerPublic;
        byte[] second = ownFirst ? peerPublic : ownPublic;
        byte[] info = ("fleetview-link-key|" + Base64Url.encode(first) + "|" + Base64Url.encode(second))
                .getBytes(StandardCharsets.US_ASCII);
        return Hkdf.derive(SALT, secret, info, Aead.KEY_LENGTH);
    }
}
