/*
 * Pairing as the agent and the proxy run it: a request proven with the code, an answer proven
 * against that code and that request only, and the link key both sides derive afterwards.
 */
package com.draronia.fleetview.protocol.pairing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.protocol.JsonFields;
import com.draronia.fleetview.protocol.crypto.LinkKeys;
import com.draronia.fleetview.protocol.crypto.X25519;

import java.security.SecureRandom;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class PairingTest {

    private final SecureRandom random = new SecureRandom();
    private final X25519.RawKeyPair agent = X25519.generate(random);
    private final X25519.RawKeyPair proxy = X25519.generate(random);
    private final PairingCode code = PairingCode.generate(random);
    private final PairingCode otherCode = PairingCode.generate(random);

    @Test
    void aRequestAndItsAnswerAreProvenByTheSameCodeOnly() throws JsonFields.InvalidMessageException {
        // The operator may type the code in lower case and without dashes.
        PairingCode typed = PairingCode.parse(code.display().toLowerCase(Locale.ROOT).replace("-", " ")).orElseThrow();
        PairRequest request = PairRequest.create(typed, "Lobby-1", agent.publicKey(), 1_000, random);

        PairRequest received = PairRequest.parse(JsonFields.parseObject(request.toJson()));
        assertTrue(received.provenBy(code));
        assertFalse(received.provenBy(otherCode));

        PairAnswer answer = PairAnswer.parse(PairAnswer.create(code, received, "lobby-1", proxy.publicKey()).toJson());
        assertTrue(answer.provenBy(code, request));
        assertFalse(answer.provenBy(otherCode, request));
        PairRequest another = PairRequest.create(code, "Lobby-1", agent.publicKey(), 1_000, random);
        assertFalse(answer.provenBy(code, another));
        assertFalse(PairAnswer.create(code, received, "lobby-2", proxy.publicKey()).provenBy(code, request));
    }

    @Test
    void agentAndProxyDeriveTheSameLinkKey() {
        byte[] onAgent = LinkKeys.derive(agent.privateKey(), agent.publicKey(), proxy.publicKey());
        byte[] onProxy = LinkKeys.derive(proxy.privateKey(), proxy.publicKey(), agent.publicKey());
        assertArrayEquals(onAgent, onProxy);
        X25519.RawKeyPair stranger = X25519.generate(random);
        assertFalse(java.util.Arrays.equals(onAgent,
                LinkKeys.derive(stranger.privateKey(), stranger.publicKey(), proxy.publicKey())));
        // A key of small order (here zero) is not a key.
        assertThrows(IllegalArgumentException.class,
                () -> LinkKeys.derive(agent.privateKey(), agent.publicKey(), new byte[32]));
    }
}
