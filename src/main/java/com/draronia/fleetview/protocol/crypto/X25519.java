/*
 * X25519 key pairs and key agreement on the JDK's XDH provider, with keys as the raw 32-byte
 * little-endian strings of RFC 7748 that the protocol sends. A public key is made by agreeing with
 * the base point, so a private key alone rebuilds its pair. isCanonical accepts only the one
 * spelling of a public key: 32 bytes, top bit clear, below the field prime.
 */
package com.draronia.fleetview.protocol.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/** X25519 (RFC 7748) on raw keys. */
public final class X25519 {

    public static final int KEY_LENGTH = 32;

    private static final BigInteger PRIME = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
    private static final byte[] BASE_POINT = new byte[KEY_LENGTH];

    static {
        BASE_POINT[0] = 9;
    }

    private X25519() {}

    /** A private key and its public key, 32 bytes each. */
    public record RawKeyPair(byte[] privateKey, byte[] publicKey) {

        public RawKeyPair {
            if (privateKey.length != KEY_LENGTH || publicKey.length != KEY_LENGTH) {
                throw new IllegalArgumentException("X25519 keys are 32 bytes");
            }
            privateKey = privateKey.clone();
            publicKey = publicKey.clone();
        }

        @Override
        public byte[] privateKey() {
            return privateKey.clone();
        }

        @Override
        public byte[] publicKey() {
            return publicKey.clone();
        }

        /** The representation leaves the private key out. */
        @Override
        public String toString() {
            return "RawKeyPair[public=" + Fingerprints.of(publicKey) + "]";
        }
    }

    /** A fresh key pair. */
    public static RawKeyPair generate(SecureRandom random) {
        byte[] privateKey = new byte[KEY_LENGTH];
        random.nextBytes(privateKey);
        return pair(privateKey);
    }

    /** The key pair of a private key. */
    public static RawKeyPair pair(byte[] privateKey) {
        return new RawKeyPair(privateKey, sharedSecret(privateKey, BASE_POINT));
    }

    /** Whether {@code key} is the canonical spelling of a public key. */
    public static boolean isCanonical(byte[] key) {
        return key != null && key.length == KEY_LENGTH && (key[KEY_LENGTH - 1] & 0x80) == 0
                && littleEndian(key).compareTo(PRIME) < 0;
    }

    /**
     * The secret shared with the owner of {@code peerPublic}. A peer key of small order, whose
     * secret would be all zeros, is refused with IllegalArgumentException.
     */
    public static byte[] sharedSecret(byte[] ownPrivate, byte[] peerPublic) {
        if (ownPrivate.length != KEY_LENGTH || !isCanonical(peerPublic)) {
            throw new IllegalArgumentException("Invalid X25519 key");
        }
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(
                    new XECPrivateKeySpec(NamedParameterSpec.X25519, ownPrivate.clone())));
            agreement.doPhase(factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, littleEndian(peerPublic))), true);
            byte[] secret = agreement.generateSecret();
            if (Arrays.equals(secret, new byte[KEY_LENGTH])) {
                throw new IllegalArgumentException("X25519 key of small order");
            }
            return secret;
        } catch (GeneralSecurityException refused) {
            throw new IllegalArgumentException("X25519 key agreement refused", refused);
        }
    }

    private static BigInteger littleEndian(byte[] bytes) {
        byte[] bigEndian = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bigEndian[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, bigEndian);
    }
}
