/*
 * Runs the agent side of the link, one exchange per call. cycle reads the pairing and settings
 * fresh, builds a report from a heartbeat, up to 62 queued outbox messages and any backlog, and
 * hands it to send, which seals and posts it, sorts the HTTP status into link states and lets open
 * verify the answer. On failure the batch goes back to the outbox, the heartbeat goes into the
 * backlog and the delay comes from the backoff; on success the backoff and backlog are cleared and
 * orders go to the sink. LinkThread calls these methods from its single link thread, and the
 * mutable fields here have no synchronization of their own.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.agent.AgentKeys;
import com.draronia.fleetview.agent.ProxyAddress;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.protocol.Base64Url;
import com.draronia.fleetview.protocol.Envelope;
import com.draronia.fleetview.protocol.JsonFields;
import com.draronia.fleetview.protocol.LinkCodec;
import com.draronia.fleetview.protocol.ProtocolVersions;
import com.draronia.fleetview.protocol.Rejection;
import com.draronia.fleetview.protocol.message.ActionOrder;
import com.draronia.fleetview.protocol.message.AgentMessage;
import com.draronia.fleetview.protocol.message.AgentReport;
import com.draronia.fleetview.protocol.message.Heartbeat;
import com.draronia.fleetview.protocol.message.ProxyAnswer;
import com.draronia.fleetview.protocol.message.ServerEvents;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * One agent exchange: build the messages, seal them with the link key,
 * post to the proxy, verify and open the answer, schedule the next cycle per
 * the cadence requested by the proxy. A refused answer counts as a
 * rejection and the agent keeps trying.
 */
public final class LinkLoop {

    /** Timeout of an agent exchange. */
    public static final Duration EXCHANGE_TIMEOUT = Duration.ofSeconds(5);

    /** Idle delay when the agent is not paired. */
    public static final Duration IDLE = Duration.ofSeconds(5);

    /** Retry delay after an unsupported-version refusal. */
    public static final Duration VERSION_RETRY = Duration.ofMinutes(5);

    /** Sender of one exchange with the proxy. */
    @FunctionalInterface
    public interface Exchange {
        /** Posts {@code body} to {@code uri} within {@code timeout}. */
        LinkTransport.Answer post(URI uri, String body, Duration timeout) throws IOException;
    }

    /** Builder of the heartbeat for the current cycle. */
    @FunctionalInterface
    public interface HeartbeatSource {
        /** The {@code diff} is null when the player list is not sent. */
        Heartbeat heartbeat(@Nullable PlayerDiff diff);
    }

    /** Receiver of verified proxy answers. */
    public interface AnswerSink {
        /** Runs {@code orders}, reporting the clock {@code skew} in millis. */
        void orders(List<ActionOrder> orders, long skew);

        /** The proxy requests a resync. */
        void resync();
    }

    /** State read at each cycle, so config reloads apply without restart. */
    public record Settings(Optional<ProxyAddress> address, Duration interval, boolean sendPlayerList) {}

    private final AgentKeys keys;
    private final Supplier<Settings> settings;
    private final Exchange exchange;
    private final LinkCodec codec;
    private final Clock clock;
    private final HeartbeatSource source;
    private final Outbox outbox;
    private final AnswerSink sink;
    private final Log log;

    /**
     * Written here and read by other threads through its volatile fields.
     */
    private final LinkStatus status = new LinkStatus();
    private final Backoff backoff = new Backoff();
    private final BacklogBuffer backlog = new BacklogBuffer();
    /**
     * Handed to the heartbeat source only when the player list is sent; acknowledged after an
     * accepted exchange and reset after a failed one, a resync or a repair.
     */
    private final PlayerDiff players = new PlayerDiff();

    /**
     * Cadence asked by the last accepted answer; zero or less falls back to the configured
     * interval in interval().
     */
    private int cadence;
    /**
     * Set by send on a 400 carrying unsupported-version and cleared at the start of every send and
     * by repaired; cycle reads it to pick VERSION_RETRY over the backoff.
     */
    private boolean versionRefused;

    public LinkLoop(
            final AgentKeys keys, final Supplier<Settings> settings, final Exchange exchange,
            final LinkCodec codec, final Clock clock, final HeartbeatSource source,
            final Outbox outbox, final AnswerSink sink, final Log log) {
        this.keys = keys;
        this.settings = settings;
        this.exchange = exchange;
        this.codec = codec;
        this.clock = clock;
        this.source = source;
        this.outbox = outbox;
        this.sink = sink;
        this.log = log;
    }

    public LinkStatus status() {
        return this.status;
    }

    /** A config reload ends the backoff. */
    public void reloaded() {
        // Only the failure count is reset, so the next failure waits 1 s again; the shown state
        // stays as it was.
        this.backoff.reset();
    }

    /** The operator repaired the connection: start over. */
    public void repaired() {
        // Also drops the backlog and player diff; the state becomes CONNECTING or UNPAIRED at once
        // rather than waiting for the next cycle.
        this.versionRefused = false;
        this.backoff.reset();
        this.backlog.clear();
        this.players.reset();
        this.status.state(this.keys.pairing().isPresent()
                ? LinkStatus.State.CONNECTING : LinkStatus.State.UNPAIRED);
    }

    /** Runs one cycle and returns the delay to the next one. */
    public Duration cycle() {
        final Optional<AgentKeys.Pairing> pairing = this.keys.pairing();
        final Settings settings = this.settings.get();
        // Without a pairing nothing is sent or queued, and the backoff and backlog are left
        // untouched.
        if (pairing.isEmpty()) {
            this.status.state(LinkStatus.State.UNPAIRED);
            return IDLE;
        }
        // Taken before the heartbeat is built, so the round trip includes building time and a
        // failed heartbeat is filed under this minute.
        final long started = this.clock.millis();
        final Heartbeat heartbeat = this.source.heartbeat(
                settings.sendPlayerList() ? this.players : null);
        // take returns at most 62 messages, so with the heartbeat and the backlog the report holds
        // at most 64.
        final Outbox.Batch batch = this.outbox.take(62);
        final List<AgentMessage> messages = new ArrayList<>();
        messages.add(heartbeat);
        messages.addAll(batch.messages());
        // Remembered before sending so the backlog is cleared only after an accepted report that
        // carried it.
        final boolean withBacklog = !this.backlog.isEmpty();
        if (withBacklog) {
            messages.add(this.backlog.message());
        }
        final Optional<ProxyAnswer> answer =
                send(pairing.get(), settings, new AgentReport(messages), EXCHANGE_TIMEOUT);
        if (answer.isEmpty()) {
            // Restoring puts the taken messages back ahead of anything queued meanwhile, so they
            // are retried in their order.
            batch.restore();
            this.backlog.add(started, heartbeat);
            this.players.reset();
            // After a version refusal backoff.failed() is not called, so the failure count does
            // not grow and the wait is a flat five minutes.
            return this.versionRefused ? VERSION_RETRY : this.backoff.failed();
        }
        // Skew is the proxy clock minus the local time after the answer: proxy 10_500 against
        // local 10_000 gives +500 ms.
        final long now = this.clock.millis();
        this.backoff.reset();
        if (withBacklog) {
            this.backlog.clear();
        }
        this.players.acknowledged(now);
        final ProxyAnswer accepted = answer.get();
        final long skew = accepted.clock() - now;
        // Overwritten by every accepted answer, so a cadence of zero returns control to the
        // configured interval.
        this.cadence = accepted.cadenceSeconds();
        final Duration interval = interval(settings);
        this.status.connected(this.clock.instant(), Duration.ofMillis(now - started),
                skew, (int) interval.toSeconds());
        // The resync is handled before the orders of the same answer are run.
        if (accepted.resync()) {
            this.players.reset();
            this.sink.resync();
        }
        if (!accepted.orders().isEmpty()) {
            this.sink.orders(accepted.orders(), skew);
        }
        return interval;
    }

    /**
     * The server is going down: deliver the pending messages with a stopping
     * event, best-effort, with a short timeout, and never reschedule.
     */
    public void stopping() {
        // Unpaired, the stopping event is not even queued.
        final Optional<AgentKeys.Pairing> pairing = this.keys.pairing();
        if (pairing.isEmpty()) {
            return;
        }
        // The event is queued before the take so it rides in the same report as whatever was
        // pending.
        this.outbox.event(new ServerEvents.Event(
                ServerEvents.Kind.STOPPING, this.clock.millis(), Optional.empty()));
        // No heartbeat and room for 64, with a two-second timeout; the batch is not restored and
        // the answer is ignored.
        final Outbox.Batch batch = this.outbox.take(AgentReport.MAX_MESSAGES);
        send(pairing.get(), this.settings.get(), new AgentReport(batch.messages()),
                Duration.ofSeconds(2));
    }

    /** One test exchange; returns the round trip when the proxy answered. */
    public Optional<Duration> test() {
        // Takes nothing from the outbox and leaves the backlog alone, but send still updates the
        // shown state and versionRefused.
        final Optional<AgentKeys.Pairing> pairing = this.keys.pairing();
        if (pairing.isEmpty()) {
            return Optional.empty();
        }
        final long started = this.clock.millis();
        final Heartbeat heartbeat = this.source.heartbeat(null);
        return send(pairing.get(), this.settings.get(), new AgentReport(List.of(heartbeat)), EXCHANGE_TIMEOUT)
                .map(answer -> Duration.ofMillis(this.clock.millis() - started));
    }

    private Duration interval(final Settings settings) {
        // The result is clamped to 1..60 s: cadence 0 with 120 s configured gives 60 s, and
        // cadence 0 with 0 configured gives 1 s.
        final long seconds = this.cadence > 0 ? this.cadence : settings.interval().toSeconds();
        return Duration.ofSeconds(Math.max(1, Math.min(60, seconds)));
    }

    private Optional<ProxyAnswer> send(
            final AgentKeys.Pairing pairing, final Settings settings,
            final AgentReport report, final Duration timeout) {
        // An address in the settings overrides the one stored with the pairing.
        final ProxyAddress address = settings.address().orElse(pairing.address());
        this.versionRefused = false;
        // The sealed request is kept so that open can check the answer's nonce against it.
        final Envelope request =
                this.codec.seal(pairing.linkKey(), pairing.server(), Envelope.LINK_PATH, report.toJson());
        final LinkTransport.Answer answer;
        try {
            answer = this.exchange.post(address.uri(Envelope.LINK_PATH), request.toJson(), timeout);
        } catch (final IOException unreachable) {
            fail(LinkStatus.State.UNREACHABLE, "unreachable",
                    "The FleetView proxy cannot be reached",
                    "address", address, "cause", unreachable.getMessage() != null
                            ? unreachable.getMessage() : unreachable.getClass().getSimpleName());
            return Optional.empty();
        }
        // The version check must come before the generic non-200 branch; any other 400 body ends
        // there as UNREACHABLE.
        if (answer.status() == 400
                && new String(answer.body(), StandardCharsets.UTF_8).contains("unsupported-version")) {
            this.versionRefused = true;
            // This path bypasses fail, so the warning is logged on every version refusal and the
            // stored count is the current failures without +1.
            this.status.failed(LinkStatus.State.VERSION_REFUSED, this.backoff.failures());
            this.log.warn("The FleetView proxy does not support the protocol version of this agent: "
                            + "install the same FleetView version on the proxy and on this server (next attempt in 5 minutes)",
                    "version", ProtocolVersions.CURRENT);
            return Optional.empty();
        }
        if (answer.status() == 403) {
            fail(LinkStatus.State.REJECTED, "rejected",
                    "The FleetView proxy refused the messages of this server: "
                            + "check that it is paired (/fleetagent status) and that both clocks are on time");
            return Optional.empty();
        }
        if (answer.status() != 200) {
            fail(LinkStatus.State.UNREACHABLE, "status",
                    "The FleetView proxy answered with an error", "status", answer.status());
            return Optional.empty();
        }
        final Optional<ProxyAnswer> opened = open(pairing, request, answer.body());
        if (opened.isEmpty()) {
            // A forged or expired answer counts as a rejection, reported at
            // warn once, not on every cycle.
            fail(LinkStatus.State.REJECTED, "answer",
                    "An answer of the FleetView proxy was refused (wrong key, clock or content): "
                            + "the agent keeps trying");
        }
        return opened;
    }

    private Optional<ProxyAnswer> open(
            final AgentKeys.Pairing pairing, final Envelope request, final byte[] answer) {
        final LinkCodec.Opened<Envelope> opened = LinkCodec.parse(answer);
        // The outer envelope is parsed without the key first; its agent field must name the paired
        // server, ignoring case.
        if (!opened.accepted() || !opened.value().agent().equalsIgnoreCase(pairing.server())) {
            return Optional.empty();
        }
        // The answer is opened under its own path, different from the request path.
        final LinkCodec.Opened<String> body =
                this.codec.open(pairing.linkKey(), opened.value(), Envelope.ANSWER_PATH);
        if (!body.accepted()) {
            this.log.debug("Answer of the proxy rejected", "cause", body.rejection());
            return Optional.empty();
        }
        try {
            final ProxyAnswer parsed = ProxyAnswer.parse(body.value());
            // The answer must quote the Base64Url form of this request's nonce, which ties it to
            // this exchange.
            if (!parsed.requestNonce().equals(Base64Url.encode(request.nonce()))) {
                this.log.debug("Answer of the proxy rejected", "cause", Rejection.INVALID_CONTENT);
                return Optional.empty();
            }
            return Optional.of(parsed);
        } catch (final JsonFields.InvalidMessageException invalid) {
            this.log.debug("Answer of the proxy rejected", "cause", invalid.getMessage());
            return Optional.empty();
        }
    }

    private void fail(final LinkStatus.State state, final String cause,
                      final String message, final Object... fields) {
        // Read before the state is overwritten, so switching from one failure kind to another
        // warns again.
        final boolean first = this.status.state() != state;
        // +1 because cycle calls backoff.failed() only after send returns: on the third failure in
        // a row failures() is still 2 and 3 is stored.
        this.status.failed(state, this.backoff.failures() + 1);
        // First failure of a kind at warn, repeats at debug.
        if (first) {
            this.log.warn(message, fields);
        } else {
            this.log.debug("Link still failing", "cause", cause, "attempt", this.backoff.failures() + 1);
        }
    }
}
