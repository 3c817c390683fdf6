/*
 * Seals and opens link bodies with AES-256-GCM: a 12-byte IV drawn fresh for each body, the
 * associated data authenticated beside the plaintext, and the 16-byte tag appended to the
 * ciphertext. open refuses anything that does not authenticate with one checked exception.
 */
package com.draronia.fleetview.protocol.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-256-GCM. */
public final class Aead {

    public static final int IV_LENGTH = 12;
    public static final int KEY_LENGTH = 32;
    private static final int TAG_BITS = 128;

    private Aead() {}

    /** The body did not authenticate: wrong key, IV, associated data or bytes. */
    public static final class AuthenticationFailedException extends Exception {
        public AuthenticationFailedException() {
            super("authentication failed", null, false, false);
        }
    }

    public static byte[] randomIv(SecureRandom random) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        return iv;
    }

    /** The ciphertext followed by the tag. */
    public static byte[] seal(byte[] key, byte[] iv, byte[] associatedData, byte[] plaintext) {
        try {
            return cipher(Cipher.ENCRYPT_MODE, key, iv, associatedData).doFinal(plaintext);
        } catch (GeneralSecurityException failure) {
            throw new IllegalArgumentException("AES-GCM sealing failed", failure);
        }
    }

    public static byte[] open(byte[] key, byte[] iv, byte[] associatedData, byte[] sealed)
            throws AuthenticationFailedException {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, iv, associatedData).doFinal(sealed);
        } catch (GeneralSecurityException | IllegalArgumentException refused) {
            throw new AuthenticationFailedException();
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv, byte[] associatedData)
            throws GeneralSecurityException {
        if (key.length != KEY_LENGTH || iv.length != IV_LENGTH) {
            throw new IllegalArgumentException("AES-256-GCM takes a 32-byte key and a 12-byte IV");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(associatedData);
        return cipher;
    }
}
