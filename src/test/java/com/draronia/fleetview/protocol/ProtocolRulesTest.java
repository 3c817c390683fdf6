/*
 * The protocol rules every message rests on: canonical base64url, the characters network text may
 * hold, and the replay guard's time window and nonce memory.
 */
package com.draronia.fleetview.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.ManualClock;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ProtocolRulesTest {

    @Test
    void base64UrlDecodesOnlyTheCanonicalSpellingOfTheExpectedSize() {
        byte[] bytes = {(byte) 0xfb, (byte) 0xff, 0x01};
        String text = Base64Url.encode(bytes);
        assertEquals("-_8B", text);
        assertArrayEquals(bytes, Base64Url.decode(text, 3, 3).orElseThrow());
        assertEquals(Optional.empty(), Base64Url.decode("+/8B", 3, 3));
        assertEquals(Optional.empty(), Base64Url.decode("-_8B==", 3, 3));
        assertEquals(Optional.empty(), Base64Url.decode(text, 4, 4));
        assertEquals(Optional.empty(), Base64Url.decode("AAAAAA", -1, 3));
        // "AB" and "AA" both decode to one zero byte; only "AA" is canonical.
        assertEquals(Optional.empty(), Base64Url.decode("AB", 1, 1));
        assertTrue(Base64Url.decode("AA", 1, 1).isPresent());
    }

    @Test
    void safeTextRefusesControlFormatAndSectionCharacters() {
        assertTrue(SafeText.isSafe("Привет é 🚀"));
        assertFalse(SafeText.isSafe("a\nb"));
        assertFalse(SafeText.isSafe("\u00A7cred"));
        assertFalse(SafeText.isSafe("a\u200Eb"));
        assertFalse(SafeText.isSafe("\uD800"));
        assertEquals("a\uFFFDb", SafeText.clean("a\u0000b", 10));
        assertEquals("ab", SafeText.clean("ab🚀", 3));
    }

    @Test
    void theReplayGuardRefusesStaleTimestampsAndRepeatedNonces() {
        ManualClock clock = new ManualClock(1_000_000);
        ReplayGuard guard = new ReplayGuard(clock);
        assertEquals(Optional.empty(), guard.checkTimestamp(1_000_000 - 60_000));
        assertEquals(Optional.of(Rejection.STALE_TIMESTAMP), guard.checkTimestamp(1_000_000 + 60_001));

        assertEquals(Optional.empty(), guard.remember("alpha", "n1"));
        assertEquals(Optional.of(Rejection.REPLAYED), guard.remember("alpha", "n1"));
        assertEquals(Optional.empty(), guard.remember("beta", "n1"));
        clock.millis += ReplayGuard.MEMORY.toMillis();
        assertEquals(Optional.empty(), guard.remember("alpha", "n1"));
    }

    @Test
    void theReplayGuardStopsAPeerThatFillsItsMemory() {
        ManualClock clock = new ManualClock(0);
        ReplayGuard guard = new ReplayGuard(clock);
        for (int i = 0; i < ReplayGuard.MAX_PER_PEER; i++) {
            guard.remember("alpha", "n" + i);
        }
        assertEquals(Optional.of(Rejection.RATE_LIMITED), guard.remember("alpha", "fresh"));
        clock.millis += ReplayGuard.MEMORY.toMillis();
        assertEquals(Optional.empty(), guard.remember("alpha", "fresh"));
    }
}
