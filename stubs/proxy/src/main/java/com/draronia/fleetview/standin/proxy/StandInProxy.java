/*
 * Stand-in for the FleetView proxy, a server that commands other machines: only what an agent
 * needs on the other side of its link, built on the project's own protocol classes. It listens on
 * 127.0.0.1, shows a one-time pairing code and its key fingerprint, answers POST /fleet/v1/pair and
 * POST /fleet/v1/link, prints every message it receives, and takes console lines: order <action>
 * [name=value ...], resync, cadence <seconds>. Its key pair and paired agents are kept in
 * proxy.key and agents.txt in the current folder, so a restart keeps the pairings.
 */
package com.draronia.fleetview.standin.proxy;

import com.draronia.fleetview.protocol.Base64Url;
import com.draronia.fleetview.protocol.Envelope;
import com.draronia.fleetview.protocol.JsonFields;
import com.draronia.fleetview.protocol.LinkCodec;
import com.draronia.fleetview.protocol.ProtocolVersions;
import com.draronia.fleetview.protocol.Rejection;
import com.draronia.fleetview.protocol.ServerNames;
import com.draronia.fleetview.protocol.crypto.Fingerprints;
import com.draronia.fleetview.protocol.crypto.KeyFiles;
import com.draronia.fleetview.protocol.crypto.LinkKeys;
import com.draronia.fleetview.protocol.crypto.X25519;
import com.draronia.fleetview.protocol.message.ActionOrder;
import com.draronia.fleetview.protocol.message.AgentMessage;
import com.draronia.fleetview.protocol.message.AgentReport;
import com.draronia.fleetview.protocol.message.Inventory;
import com.draronia.fleetview.protocol.message.ProxyAnswer;
import com.draronia.fleetview.protocol.pairing.PairAnswer;
import com.draronia.fleetview.protocol.pairing.PairRequest;
import com.draronia.fleetview.protocol.pairing.PairingCode;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StandInProxy {

    private final SecureRandom random = new SecureRandom();
    private final Clock clock = Clock.systemUTC();
    private final LinkCodec codec = new LinkCodec(clock, random);
    private final Path agentsFile;
    private final X25519.RawKeyPair keys;
    /** Paired agents by canonical name, with the link key of each. */
    private final Map<String, byte[]> linkKeys = new LinkedHashMap<>();
    private final Map<String, String> agentKeys = new TreeMap<>();
    private final List<ActionOrder> orders = new ArrayList<>();
    private final Map<String, String> hashes = new LinkedHashMap<>();
    private PairingCode code;
    private int cadence;
    /** A fresh start knows no inventory yet, so the first answer asks for one. */
    private boolean resync = true;
    private int nextOrder = 1;
    private int nextServer = 1;

    private StandInProxy(Path folder) throws IOException {
        this.keys = KeyFiles.loadOrCreate(folder.resolve("proxy.key"), System.out::println);
        this.agentsFile = folder.resolve("agents.txt");
        if (agentsFile.toFile().isFile()) {
            KeyFiles.read(agentsFile).forEach(this::remember);
        }
        this.code = PairingCode.generate(random);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/fleet/v1/pair", exchange -> proxy.handle(exchange, proxy::pair));
        server.createContext(Envelope.LINK_PATH, exchange -> proxy.handle(exchange, proxy::link));
        server.start();
        System.out.println("FleetView proxy (stand-in) on 127.0.0.1:" + port
                + ", key fingerprint " + Fingerprints.of(proxy.keys.publicKey()));
        proxy.showCode();
        System.out.println("Commands: order <action> [name=value ...], resync, cadence <seconds>");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                proxy.command(line.trim());
            } catch (NumberFormatException invalid) {
                System.out.println("Not a number: " + invalid.getMessage());
            }
        }
    }

    /** An answer: the status and the body. */
    private record Reply(int status, String body) {}

    @FunctionalInterface
    private interface Route {
        Reply answer(byte[] body) throws JsonFields.InvalidMessageException;
    }

    private void handle(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try (InputStream body = exchange.getRequestBody()) {
            byte[] bytes = body.readNBytes(Envelope.MAX_LINK_BYTES + 1);
            if (!exchange.getRequestMethod().equals("POST")) {
                reply = new Reply(405, "post only");
            } else {
                synchronized (this) {
                    reply = route.answer(bytes);
                }
            }
        } catch (JsonFields.InvalidMessageException | RuntimeException invalid) {
            reply = new Reply(400, "malformed");
        }
        byte[] answer = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Reply pair(byte[] body) throws JsonFields.InvalidMessageException {
        if (body.length > PairRequest.MAX_BYTES) {
            return new Reply(400, "too-large");
        }
        JsonObject json = JsonFields.parseObject(new String(body, StandardCharsets.UTF_8));
        if (!ProtocolVersions.accepts((int) JsonFields.integer(json, "v", 0, Integer.MAX_VALUE))) {
            return new Reply(400, "unsupported-version");
        }
        PairRequest request = PairRequest.parse(json);
        if (!request.provenBy(code)) {
            System.out.println("Pairing refused: the request is not proven by the current code");
            return new Reply(403, "refused");
        }
        String server = request.server().isEmpty()
                ? "server-" + nextServer++ : ServerNames.canonical(request.server());
        remember(server, Base64Url.encode(request.agentKey()));
        try {
            KeyFiles.write(agentsFile, agentKeys, System.out::println);
        } catch (IOException failure) {
            System.out.println("agents.txt cannot be written: " + failure.getMessage());
        }
        System.out.println("Paired with " + server + ", agent key fingerprint " + Fingerprints.of(request.agentKey()));
        PairAnswer answer = PairAnswer.create(code, request, server, keys.publicKey());
        code = PairingCode.generate(random);
        showCode();
        return new Reply(200, answer.toJson());
    }

    private Reply link(byte[] body) throws JsonFields.InvalidMessageException {
        LinkCodec.Opened<Envelope> parsed = LinkCodec.parse(body);
        if (!parsed.accepted()) {
            System.out.println("Link message refused: " + parsed.rejection());
            return parsed.rejection() == Rejection.UNSUPPORTED_VERSION
                    ? new Reply(400, "unsupported-version") : new Reply(400, "malformed");
        }
        Envelope envelope = parsed.value();
        String agent = ServerNames.canonical(envelope.agent());
        byte[] key = linkKeys.get(agent);
        if (key == null) {
            System.out.println("Link message refused: unknown agent " + agent);
            return new Reply(403, "unknown-agent");
        }
        LinkCodec.Opened<String> opened = codec.open(key, envelope, Envelope.LINK_PATH);
        if (!opened.accepted()) {
            System.out.println("Link message of " + agent + " refused: " + opened.rejection());
            return new Reply(403, opened.rejection().name().toLowerCase(java.util.Locale.ROOT));
        }
        for (AgentMessage message : AgentReport.parse(opened.value()).messages()) {
            JsonObject json = new JsonObject();
            message.write(json);
            System.out.println(agent + " " + message.type() + ": " + json);
            if (message instanceof Inventory inventory) {
                hashes.clear();
                inventory.actions().forEach(action -> hashes.put(action.name(), action.hash()));
            }
        }
        ProxyAnswer answer = new ProxyAnswer(Base64Url.encode(envelope.nonce()), clock.millis(), cadence, resync,
                List.copyOf(orders));
        resync = false;
        orders.clear();
        return new Reply(200, codec.seal(key, agent, Envelope.ANSWER_PATH, answer.toJson()).toJson());
    }

    private synchronized void command(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "order" -> {
                if (words.length < 2) {
                    System.out.println("Usage: order <action> [name=value ...]");
                    return;
                }
                Map<String, String> params = new LinkedHashMap<>();
                for (int i = 2; i < words.length; i++) {
                    int equals = words[i].indexOf('=');
                    params.put(equals < 0 ? words[i] : words[i].substring(0, equals),
                            equals < 0 ? "" : words[i].substring(equals + 1));
                }
                // An action the last inventory does not list gets a hash that matches nothing.
                String hash = hashes.getOrDefault(words[1], "0".repeat(32));
                ActionOrder order = new ActionOrder("order-" + nextOrder++, words[1], hash,
                        clock.millis() + 60_000, params);
                orders.add(order);
                System.out.println("Queued " + order.id() + ": " + words[1] + " " + params + " (hash " + hash + ")");
            }
            case "resync" -> {
                resync = true;
                System.out.println("The next answer asks for a resync");
            }
            case "cadence" -> {
                cadence = words.length > 1 ? Integer.parseInt(words[1]) : 0;
                System.out.println("Cadence " + cadence + " s (0: the agent's own interval)");
            }
            case "" -> { }
            default -> System.out.println("Commands: order <action> [name=value ...], resync, cadence <seconds>");
        }
    }

    private void remember(String server, String agentKey) {
        byte[] key = Base64Url.decode(agentKey, 32, 32).orElseThrow();
        agentKeys.put(server, agentKey);
        linkKeys.put(server, LinkKeys.derive(keys.privateKey(), keys.publicKey(), key));
    }

    private void showCode() {
        System.out.println("Pairing code: " + code.display());
    }
}
