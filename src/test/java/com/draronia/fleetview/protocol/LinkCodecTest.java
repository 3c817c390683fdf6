/*
 * Envelopes as the link carries them: sealed by one codec and opened by another on the same route,
 * and refused when opened on the other route, replayed, stale, tampered with, or from another
 * protocol version.
 */
package com.draronia.fleetview.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.ManualClock;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

/**
 * Two LinkCodec instances stand for the agent and the proxy. They share one manual clock and one
 * random source, so a sealed envelope's timestamp is still current when the other side opens it.
 * Each envelope passes through its JSON bytes and LinkCodec.parse before open, as it would on the
 * wire. The first test expects a route mismatch to fail authentication without using up the nonce.
 * The second changes one thing at a time and expects the matching Rejection.
 */
class LinkCodecTest {

    private final SecureRandom random = new SecureRandom();
    private final ManualClock clock = new ManualClock(5_000_000);
    private final byte[] key = new byte[32];
    private final LinkCodec agent = new LinkCodec(clock, random);
    private final LinkCodec proxy = new LinkCodec(clock, random);

    /**
     * Serialises and re-parses the sealed envelope, failing the test unless parse accepts it.
     */
    private Envelope received(Envelope sealed) {
        LinkCodec.Opened<Envelope> parsed = LinkCodec.parse(sealed.toJson().getBytes(StandardCharsets.UTF_8));
        assertTrue(parsed.accepted());
        return parsed.value();
    }

    @Test
    void anEnvelopeOpensOnceOnItsOwnRoute() {
        random.nextBytes(key);
        Envelope envelope = received(agent.seal(key, "Lobby-1", Envelope.LINK_PATH, "{\"hello\":1}"));
        // Opening on the answer route fails authentication, yet the next open on the link route
        // still succeeds, so this failed open did not record the nonce.
        assertEquals(Rejection.AUTHENTICATION_FAILED, proxy.open(key, envelope, Envelope.ANSWER_PATH).rejection());
        assertEquals("{\"hello\":1}", proxy.open(key, envelope, Envelope.LINK_PATH).value());
        assertEquals(Rejection.REPLAYED, proxy.open(key, envelope, Envelope.LINK_PATH).rejection());
    }

    @Test
    void aTamperedStaleOrForeignEnvelopeIsRefused() throws JsonFields.InvalidMessageException {
        random.nextBytes(key);
        Envelope sealed = agent.seal(key, "Lobby-1", Envelope.LINK_PATH, "{}");
        byte[] data = sealed.data();
        // Flips the lowest bit of the first data byte; the envelope is rebuilt with every other
        // field unchanged.
        data[0] ^= 1;
        Envelope tampered = new Envelope(sealed.version(), sealed.agent(), sealed.timestamp(), sealed.nonce(),
                sealed.iv(), data);
        assertEquals(Rejection.AUTHENTICATION_FAILED, proxy.open(key, tampered, Envelope.LINK_PATH).rejection());
        Envelope renamed = new Envelope(sealed.version(), "Lobby-2", sealed.timestamp(), sealed.nonce(),
                sealed.iv(), sealed.data());
        assertEquals(Rejection.AUTHENTICATION_FAILED, proxy.open(key, renamed, Envelope.LINK_PATH).rejection());
        assertEquals(Rejection.AUTHENTICATION_FAILED, proxy.open(new byte[32], sealed, Envelope.LINK_PATH).rejection());

        // One millisecond past the replay window from the seal time, the same untouched envelope
        // is refused as stale.
        clock.millis += ReplayGuard.WINDOW.toMillis() + 1;
        assertEquals(Rejection.STALE_TIMESTAMP, proxy.open(key, sealed, Envelope.LINK_PATH).rejection());

        JsonObject future = JsonFields.parseObject(sealed.toJson());
        future.addProperty("v", ProtocolVersions.CURRENT + 1);
        assertEquals(Rejection.UNSUPPORTED_VERSION, LinkCodec.parse(bytes(future.toString())).rejection());
        assertEquals(Rejection.MALFORMED, LinkCodec.parse(bytes(sealed.toJson().replace("\"agent\"", "\"who\""))).rejection());
        assertEquals(Rejection.TOO_LARGE, LinkCodec.parse(new byte[Envelope.MAX_LINK_BYTES + 1]).rejection());
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
