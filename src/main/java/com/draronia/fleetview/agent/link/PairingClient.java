/*
 * Runs one pairing attempt against the proxy. A PairRequest built from the code, server id, local
 * public key, current time and random goes to the pair path with a ten-second timeout, and the
 * reply is mapped to an Outcome. Only an answer that parses and passes provenBy for the same code
 * and request stores the pairing in AgentKeys; every other outcome returns empty server and
 * fingerprint and leaves the keys unchanged.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.agent.AgentKeys;
import com.draronia.fleetview.agent.ProxyAddress;
import com.draronia.fleetview.protocol.JsonFields;
import com.draronia.fleetview.protocol.crypto.Fingerprints;
import com.draronia.fleetview.protocol.pairing.PairAnswer;
import com.draronia.fleetview.protocol.pairing.PairRequest;
import com.draronia.fleetview.protocol.pairing.PairingCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;

/**
 * The pairing exchange with the proxy. The private key stays on the
 * server: only the public half leaves with the petition.
 */
public final class PairingClient {

    public static final String PATH = "/fleet/v1/pair";

    private final AgentKeys keys;
    private final LinkLoop.Exchange exchange;
    private final Clock clock;
    private final SecureRandom random;

    public PairingClient(
            final AgentKeys keys, final LinkLoop.Exchange exchange,
            final Clock clock, final SecureRandom random) {
        this.keys = keys;
        this.exchange = exchange;
        this.clock = clock;
        this.random = random;
    }

    public enum Outcome { PAIRED, REFUSED, UNREACHABLE, UNSUPPORTED_VERSION, INVALID_ANSWER }

    /** Result of a pairing attempt. */
    public record Attempt(Outcome outcome, String server, String fingerprint) {}

    /** Runs one pairing attempt against {@code address} with {@code code}. */
    public Attempt pair(final ProxyAddress address, final PairingCode code, final String serverId) throws IOException {
        final PairRequest request = PairRequest.create(
                code, serverId, this.keys.publicKey(), this.clock.millis(), this.random);
        final LinkTransport.Answer answer;
        try {
            answer = this.exchange.post(address.uri(PATH), request.toJson(), Duration.ofSeconds(10));
        } catch (final IOException unreachable) {
            // A transport failure is mapped to UNREACHABLE instead of propagating.
            return new Attempt(Outcome.UNREACHABLE, "", "");
        }
        // The body is decoded before the status checks so the version refusal can be recognised in
        // it.
        final String body = new String(answer.body(), StandardCharsets.UTF_8);
        // 400 with unsupported-version: the proxy refuses the protocol version.
        if (answer.status() == 400 && body.contains("unsupported-version")) {
            return new Attempt(Outcome.UNSUPPORTED_VERSION, "", "");
        }
        if (answer.status() != 200) {
            // Any other non-200 status, such as 403 or 500, counts as REFUSED.
            return new Attempt(Outcome.REFUSED, "", "");
        }
        final PairAnswer parsed;
        try {
            parsed = PairAnswer.parse(body);
        } catch (final JsonFields.InvalidMessageException invalid) {
            return new Attempt(Outcome.INVALID_ANSWER, "", "");
        }
        // provenBy checks the answer against both the pairing code and this exact request.
        if (!parsed.provenBy(code, request)) {
            return new Attempt(Outcome.INVALID_ANSWER, "", "");
        }
        // The only place the pairing is stored; the proxy key fingerprint is returned alongside
        // the server id.
        this.keys.paired(parsed.server(), address, parsed.proxyKey(), this.clock.instant());
        return new Attempt(Outcome.PAIRED, parsed.server(), Fingerprints.of(parsed.proxyKey()));
    }
}
