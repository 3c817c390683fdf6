/*
 * The agent's link modules joined as FleetViewAgent joins them (keys, outbox, codec, seen orders,
 * action runner, server watcher, heartbeat builder, link loop and pairing client, with settings
 * read through AgentSettings), on a stand-in server and a hand-moved clock, talking to a
 * FakeProxy instead of the network.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.ManualClock;
import com.draronia.fleetview.agent.AgentKeys;
import com.draronia.fleetview.agent.AgentSettings;
import com.draronia.fleetview.agent.ProxyAddress;
import com.draronia.fleetview.agent.ServerWatcher;
import com.draronia.fleetview.agent.action.ActionRunner;
import com.draronia.fleetview.agent.action.SeenOrders;
import com.draronia.fleetview.agent.measure.HeartbeatBuilder;
import com.draronia.fleetview.agent.measure.InventoryCollector;
import com.draronia.fleetview.agent.measure.ServerProbe;
import com.draronia.fleetview.agent.measure.SystemSampler;
import com.draronia.fleetview.agent.measure.TickMeter;
import com.draronia.fleetview.agent.measure.WorldCounter;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.config.ConfigDocument;
import com.draronia.fleetview.libs.frontiercore.config.ValueParsers;
import com.draronia.fleetview.protocol.LinkCodec;
import com.draronia.fleetview.protocol.message.ActionOrder;
import com.draronia.fleetview.protocol.message.Inventory;
import com.draronia.fleetview.standin.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

final class AgentLink {

    /**
     * Three allowed actions: a console command with an integer parameter from 0 to 64, an internal
     * broadcast with 1 to 200 characters of text, and an internal save with no parameters. A test
     * that replaces "0..64" changes the say-count definition and so its hash.
     */
    static final String ACTIONS = """
            allowed-actions:
              say-count:
                command: "/say Count: {count}"
                params: {count: integer 0..64}
              announce:
                internal: broadcast-local
                params: {message: text 1..200}
              save:
                internal: save-all
            """;

    /**
     * The agent's modules and the fake proxy read this one clock, so answer times and order
     * expiries line up. The tests move time by adding to its millis field, as in the 25-second
     * steps of the backoff test.
     */
    final ManualClock clock = new ManualClock(1_800_000_000_000L);
    final FakeProxy proxy = new FakeProxy(clock);
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final StandInServer server;
    final AgentKeys keys;
    final Outbox outbox = new Outbox();
    final ServerWatcher watcher;
    final LinkLoop loop;
    final PairingClient pairing;
    final Path seenFile;
    /**
     * Not final, because settings(String) swaps it. The lambdas below read this field on each
     * call, so the action runner, the watcher's inventory and the loop's settings see a reload
     * without being rebuilt.
     */
    AgentSettings settings;

    AgentLink(Path folder) throws Exception {
        server = new StandInServer(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        Log log = Log.of(Logger.getLogger("FleetView-Agent"));
        settings(ACTIONS);
        keys = new AgentKeys(folder, warning -> { });
        SecureRandom random = new SecureRandom();
        seenFile = folder.resolve("orders-taken.txt");
        // Runnable::run makes the runner do its work on the calling thread, so an order has run by
        // the time loop.cycle() returns. The seen orders come from seenFile at the clock's current
        // time.
        ActionRunner actions = new ActionRunner(() -> settings.allowedActions(), server, Runnable::run, outbox,
                clock, log, SeenOrders.load(seenFile, clock.millis()));
        // The allowed actions are sorted by name for the inventory, which is why the report lists
        // announce, save, say-count in that order.
        watcher = new ServerWatcher(null, new InventoryCollector(server), new WorldCounter(server, System::nanoTime),
                outbox, clock, 0, () -> settings.allowedActions().values().stream()
                        .map(action -> new Inventory.AllowedAction(action.name(), action.hash()))
                        .sorted(Comparator.comparing(Inventory.AllowedAction::name)).toList());
        HeartbeatBuilder heartbeats = new HeartbeatBuilder(new TickMeter(), new SystemSampler(),
                new ServerProbe(server), Runnable::run, clock, log);
        // The loop rebuilds its settings from the current field on each call, so the proxy URL,
        // heartbeat interval and player-list switch follow a reload.
        loop = new LinkLoop(keys, () -> new LinkLoop.Settings(settings.proxyUrl(), settings.heartbeatInterval(),
                settings.sendPlayerList()), proxy, new LinkCodec(clock, random), clock, heartbeats, outbox,
                new LinkLoop.AnswerSink() {
                    // The orders from each accepted answer go to the action runner together with
                    // the clock skew the loop passes along.
                    @Override
                    public void orders(List<ActionOrder> orders, long skew) {
                        actions.accept(orders, skew);
                    }

                    // A resync in the answer makes the watcher refresh the inventory with true, so
                    // the next report carries an Inventory again.
                    @Override
                    public void resync() {
                        watcher.refreshInventory(true);
                    }
                }, log);
        // The pairing client and the loop share these keys, so a pairing stored here is what the
        // loop uses after repaired().
        pairing = new PairingClient(keys, proxy, clock, random);
    }

    /** Reads a config.yml with these allowed actions, as a load or reload does. */
    void settings(String actions) {
        // The config-version line is prefixed so the text reads like a whole config.yml. The file
        // is parsed and then bound to AgentSettings.SCHEMA, and orElseThrow ends the call when
        // reading fails.
        settings = ConfigDocument.parse("config.yml", "config-version: 1\n" + actions)
                .flatMap(document -> document.bind(AgentSettings.SCHEMA, new ValueParsers())).orElseThrow();
    }

    /** Pairs with the fake proxy and announces the start. */
    AgentLink paired() throws Exception {
        // The proxy's own code proves the request, and the server name "Lobby" comes back in
        // canonical form. repaired() then makes the loop take up the new pairing. started()
        // records the start event that the first report carries.
        pairing.pair(ProxyAddress.parse("127.0.0.1:7000").orElseThrow(), proxy.code, "Lobby");
        loop.repaired();
        watcher.started();
        return this;
    }

    /** An order of the named action with the hash of its current definition. */
    ActionOrder order(String id, String action, long expires, java.util.Map<String, String> params) {
        // An action not in the current settings gets the hash "0", so an order for an unknown name
        // such as "reboot" can still be built. The hash is read at call time, so an order built
        // before a reload keeps the old definition's hash.
        String hash = Optional.ofNullable(settings.allowedActions().get(action)).map(a -> a.hash()).orElse("0");
        return new ActionOrder(id, action, hash, expires, params);
    }

    /**
     * Returns everything printed since the server started, not only the last command's output.
     */
    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    void close() {
        server.stop();
    }
}
