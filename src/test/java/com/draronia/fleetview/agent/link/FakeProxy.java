/*
 * The proxy's side of the link for the tests, played by the protocol classes behind the
 * LinkLoop.Exchange seam: it pairs with one agent, opens its reports, keeps them, and answers with
 * the test's orders, cadence and resync. It can be down, or answer with a forced status.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.protocol.Base64Url;
import com.draronia.fleetview.protocol.Envelope;
import com.draronia.fleetview.protocol.JsonFields;
import com.draronia.fleetview.protocol.LinkCodec;
import com.draronia.fleetview.protocol.ServerNames;
import com.draronia.fleetview.protocol.crypto.LinkKeys;
import com.draronia.fleetview.protocol.crypto.X25519;
import com.draronia.fleetview.protocol.message.ActionOrder;
import com.draronia.fleetview.protocol.message.AgentMessage;
import com.draronia.fleetview.protocol.message.AgentReport;
import com.draronia.fleetview.protocol.message.ProxyAnswer;
import com.draronia.fleetview.protocol.pairing.PairAnswer;
import com.draronia.fleetview.protocol.pairing.PairRequest;
import com.draronia.fleetview.protocol.pairing.PairingCode;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * post is synchronized, so a test that holds this object's monitor holds any cycle at the proxy.
 * The wake test uses this, and reports() reads the list under the same monitor.
 */
final class FakeProxy implements LinkLoop.Exchange {

    final SecureRandom random = new SecureRandom();
    final X25519.RawKeyPair keys = X25519.generate(random);
    final PairingCode code = PairingCode.generate(random);
    final List<AgentReport> reports = new ArrayList<>();
    final List<ActionOrder> orders = new ArrayList<>();
    private final Clock clock;
    private final LinkCodec codec;
    /**
     * Set when a pairing request proves the code. Reports are opened and answers sealed with it
     * from then on.
     */
    private byte[] linkKey = new byte[32];
    /**
     * Sent in every answer. The tests show 0 leaving the agent on its configured 5-second cycle.
     */
    int cadence;
    /**
     * Like the orders list, it goes out in one answer and is then cleared.
     */
    boolean resync;
    boolean down;
    /**
     * Any non-zero value makes every post answer with this status and forcedBody, pairing
     * included. It is checked after down.
     */
    int forcedStatus;
    String forcedBody = "";

    FakeProxy(Clock clock) {
        this.clock = clock;
        this.codec = new LinkCodec(clock, random);
    }

    @Override
    public synchronized LinkTransport.Answer post(URI uri, String body, Duration timeout) throws IOException {
        // A refused connection reaches the agent as an IOException, which it reports as
        // UNREACHABLE.
        if (down) {
            throw new ConnectException("Connection refused");
        }
        if (forcedStatus != 0) {
            return answer(forcedStatus, forcedBody);
        }
        try {
            // The pairing path takes plain JSON. Any other path is treated as a sealed link
            // envelope.
            if (uri.getPath().equals(PairingClient.PATH)) {
                PairRequest request = PairRequest.parse(JsonFields.parseObject(body));
                // A wrong code is refused with 403 and leaves linkKey as it was.
                if (!request.provenBy(code)) {
                    return answer(403, "refused");
                }
                linkKey = LinkKeys.derive(keys.privateKey(), keys.publicKey(), request.agentKey());
                // The answer names the server in canonical form; "Lobby" becomes "lobby" in the
                // tests.
                return answer(200, PairAnswer.create(code, request, ServerNames.canonical(request.server()),
                        keys.publicKey()).toJson());
            }
            Envelope envelope = LinkCodec.parse(body.getBytes(StandardCharsets.UTF_8)).value();
            // Opening checks the envelope against the link key and the link path. Any envelope not
            // accepted is refused with 403 and its report is not kept.
            LinkCodec.Opened<String> opened = codec.open(linkKey, envelope, Envelope.LINK_PATH);
            if (!opened.accepted()) {
                return answer(403, "refused");
            }
            reports.add(AgentReport.parse(opened.value()));
            // The answer echoes the report's nonce in Base64Url and gives the proxy's clock time.
            // From these the agent can match the answer to its report and measure skew.
            ProxyAnswer reply = new ProxyAnswer(Base64Url.encode(envelope.nonce()), clock.millis(), cadence, resync,
                    orders);
            // resync and the queued orders are cleared after this answer is built, so each goes to
            // the agent once.
            resync = false;
            orders.clear();
            return answer(200, codec.seal(linkKey, envelope.agent(), Envelope.ANSWER_PATH, reply.toJson()).toJson());
        } catch (JsonFields.InvalidMessageException invalid) {
            return answer(400, "malformed");
        }
    }

    /** The messages of one type in the last report. */
    <T extends AgentMessage> List<T> last(Class<T> type) {
        // Looks only at the newest report. List.getLast throws when no report has arrived yet.
        return reports.getLast().messages().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static LinkTransport.Answer answer(int status, String body) {
        return new LinkTransport.Answer(status, body.getBytes(StandardCharsets.UTF_8));
    }
}
