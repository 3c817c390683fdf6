/*
 * Wraps a credential string so that printing it yields a fixed mask, leaving reveal as the only
 * way to read the real text. Equality compares UTF-8 bytes with MessageDigest.isEqual, and all
 * empty inputs share one instance.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

/// A credential carrier whose [#toString()] is masked, so it does not leak through
/// logs or string concatenation. The only way to obtain the value is [#reveal()].
///
/// This guards against accidental logging only: the value remains an immutable [String]
/// in memory.
public final class Secret {
    private static final Secret EMPTY = new Secret("");

    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret of(String value) {
        Objects.requireNonNull(value, "value");
        return value.isEmpty() ? EMPTY : new Secret(value);
    }

    public static Secret empty() {
        return EMPTY;
    }

    /// The only way to obtain the credential; use it only where the value must actually appear.
    public String reveal() {
        return this.value;
    }

    public boolean isEmpty() {
        return this.value.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Secret secret)) {
            return false;
        }
        // Constant-time comparison.
        return MessageDigest.isEqual(
        this.value.getBytes(StandardCharsets.UTF_8),
        secret.value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int hashCode() {
        // Every secret has the same hash, so equal secrets hash alike and the hash never depends
        // on the value.
        return Secret.class.hashCode();
    }

    @Override
    public String toString() {
        // Secrets.mask gives "****" for any non-empty value and an empty string for an empty one.
        return Secrets.mask(this.value);
    }
}
