/*
 * Turns plaintext into authenticated envelopes and back again. seal draws a random nonce and IV,
 * stamps the local time, and encrypts under associated data built from the envelope and the route.
 * On receipt, parse checks size, version and shape, and open then authenticates, checks the
 * timestamp and records the nonce. The replay memory lives in this instance, so all envelopes from
 * one sender must be opened through the same codec for duplicates to be caught.
 */
package com.draronia.fleetview.protocol;

import com.draronia.fleetview.protocol.crypto.Aead;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Seals and opens link envelopes.
 *
 * The key is supplied by the caller, never taken from the envelope, so a
 * message cannot select its own key. The route is bound through the
 * associated data, so a request cannot be opened at the wrong endpoint.
 */
public final class LinkCodec {

    private final Clock clock;
    private final SecureRandom random;
    private final ReplayGuard replay;

    public LinkCodec(Clock clock, SecureRandom random) {
        this.clock = clock;
        this.random = random;
        // The guard reads the same clock that seal stamps with, so written and checked timestamps
        // share one time source.
        this.replay = new ReplayGuard(clock);
    }

    /**
     * Exposed so callers can purge expired nonces or forget a peer; its keys are the
     * ServerNames.canonical forms used in open.
     */
    public ReplayGuard replay() {
        return replay;
    }

    /** Build and seal an envelope for {@code path} with fresh nonce and IV. */
    public Envelope seal(byte[] key, String agent, String path, String plaintext) {
        byte[] nonce = new byte[Envelope.NONCE_LENGTH];
        random.nextBytes(nonce);
        byte[] iv = Aead.randomIv(random);
        // A throwaway envelope with empty data, built only to compute the associated data. The
        // final envelope reuses its version, timestamp, nonce and IV, so the recipient recomputes
        // identical bytes.
        Envelope unsealed = new Envelope(ProtocolVersions.CURRENT, agent, clock.millis(), nonce, iv, new byte[0]);
        byte[] data = Aead.seal(key, iv, unsealed.associatedData(path),
                plaintext.getBytes(StandardCharsets.UTF_8));
        return new Envelope(unsealed.version(), agent, unsealed.timestamp(), nonce, iv, data);
    }

    /**
     * Parse and check the envelope before any of its fields is used for
     * anything else. The version is checked first, on its own, so a body from
     * another protocol version is answered with an explicit rejection rather
     * than dismissed as malformed.
     */
    public static Opened<Envelope> parse(byte[] body) {
        // The size cap is applied to the raw bytes before any decoding or parsing.
        if (body.length > Envelope.MAX_LINK_BYTES) return Opened.rejected(Rejection.TOO_LARGE);
        final JsonObject object;
        try {
            object = JsonFields.parseObject(new String(body, StandardCharsets.UTF_8));
            int version = Envelope.version(object);
            if (!ProtocolVersions.accepts(version)) return Opened.rejected(Rejection.UNSUPPORTED_VERSION);
            return Opened.of(Envelope.parse(object));
        } catch (JsonFields.InvalidMessageException rejected) {
            // Any shape or field failure, including one from Envelope.parse, collapses to
            // MALFORMED with no detail passed back.
            return Opened.rejected(Rejection.MALFORMED);
        }
    }

    /**
     * Authenticate, then check time, then spend the nonce. This order is
     * load-bearing: an unauthenticated envelope must not be able to poison the
     * replay memory of its claimed sender.
     */
    public Opened<String> open(byte[] key, Envelope envelope, String path) {
        final byte[] plaintext;
        try {
            // The associated data is rebuilt from the caller's path, so an envelope sealed for
            // LINK_PATH fails here when opened with ANSWER_PATH.
            plaintext = Aead.open(key, envelope.iv(), envelope.associatedData(path), envelope.data());
        } catch (Aead.AuthenticationFailedException rejected) {
            return Opened.rejected(Rejection.AUTHENTICATION_FAILED);
        }
        Optional<Rejection> stale = replay.checkTimestamp(envelope.timestamp());
        if (stale.isPresent()) return Opened.rejected(stale.get());
        Optional<Rejection> replayed = replay.remember(
                ServerNames.canonical(envelope.agent()), Base64Url.encode(envelope.nonce()));
        if (replayed.isPresent()) return Opened.rejected(replayed.get());
        return Opened.of(new String(plaintext, StandardCharsets.UTF_8));
    }

    /** Either a value or a rejection. */
    public record Opened<T>(@Nullable T value, @Nullable Rejection rejection) {
        /**
         * Exactly one of value and rejection is set when a result is built through of or rejected.
         */
        static <T> Opened<T> of(T value) {
            return new Opened<>(value, null);
        }

        static <T> Opened<T> rejected(Rejection rejection) {
            return new Opened<>(null, rejection);
        }

        public boolean accepted() {
            return rejection == null;
        }
    }
}
