/*
 * Every job of the link, through the agent's modules joined as FleetViewAgent joins them, against
 * the proxy's side played by the protocol classes: pairing, reports and what they carry, the
 * answer's resync and cadence, orders and their results, test, stop and unpair.
 */
package com.draronia.fleetview.agent.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.agent.ProxyAddress;
import com.draronia.fleetview.protocol.crypto.Fingerprints;
import com.draronia.fleetview.protocol.message.ActionResult;
import com.draronia.fleetview.protocol.message.Backlog;
import com.draronia.fleetview.protocol.message.Heartbeat;
import com.draronia.fleetview.protocol.message.Inventory;
import com.draronia.fleetview.protocol.message.ServerEvents;
import com.draronia.fleetview.protocol.message.WorldsReport;
import com.draronia.fleetview.protocol.pairing.PairingCode;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its own AgentLink in a fresh temporary folder. link() records it so stop() can
 * close its server afterwards.
 */
class LinkJobsTest {

    private static final ProxyAddress ADDRESS = ProxyAddress.parse("127.0.0.1:7000").orElseThrow();

    @TempDir
    Path folder;

    private AgentLink link;

    private AgentLink link() throws Exception {
        link = new AgentLink(folder);
        return link;
    }

    @AfterEach
    void stop() {
        // The field is still null when a test failed before calling link().
        if (link != null) {
            link.close();
        }
    }

    @Test
    void pairingStoresTheProxyKeyOrSaysWhyNot() throws Exception {
        AgentLink agent = link();
        // A proxy that is down gives UNREACHABLE. A code the proxy did not issue gives REFUSED.
        // Neither stores a pairing.
        agent.proxy.down = true;
        assertEquals(PairingClient.Outcome.UNREACHABLE, agent.pairing.pair(ADDRESS, agent.proxy.code, "").outcome());
        agent.proxy.down = false;
        assertEquals(PairingClient.Outcome.REFUSED,
                agent.pairing.pair(ADDRESS, PairingCode.generate(new SecureRandom()), "Lobby").outcome());
        assertTrue(agent.keys.pairing().isEmpty());

        // The canonical name "lobby" and the fingerprint of the proxy's public key come back in
        // the attempt and are kept in the agent's keys.
        PairingClient.Attempt attempt = agent.pairing.pair(ADDRESS, agent.proxy.code, "Lobby");
        assertEquals(new PairingClient.Attempt(PairingClient.Outcome.PAIRED, "lobby",
                Fingerprints.of(agent.proxy.keys.publicKey())), attempt);
        assertEquals("lobby", agent.keys.pairing().orElseThrow().server());
    }

    @Test
    void aReportCarriesTheHeartbeatEventsWorldsAndInventory() throws Exception {
        // With no cadence in the answer, the first cycle asks for the next one after the default 5
        // seconds.
        AgentLink agent = link().paired();
        assertEquals(Duration.ofSeconds(5), agent.loop.cycle());
        assertEquals(LinkStatus.State.CONNECTED, agent.loop.status().state());

        Heartbeat heartbeat = agent.proxy.last(Heartbeat.class).getFirst();
        assertTrue(heartbeat.tps1() > 0 && heartbeat.memoryUsed() > 0 && heartbeat.maxPlayers() == 20);
        // The STARTED event was queued by watcher.started() in paired(), so it rides on the first
        // report.
        assertEquals(ServerEvents.Kind.STARTED, agent.proxy.last(ServerEvents.class).getFirst().events().getFirst().kind());
        assertEquals("world", agent.proxy.last(WorldsReport.class).getFirst().worlds().getFirst().name());
        Inventory inventory = agent.proxy.last(Inventory.class).getFirst();
        // Index 1 is "save" because the inventory is sorted by name.
        assertEquals(List.of("announce", "save", "say-count"),
                inventory.actions().stream().map(Inventory.AllowedAction::name).toList());
        assertEquals(agent.settings.allowedActions().get("save").hash(), inventory.actions().get(1).hash());

        // Events, worlds and inventory are sent once, so the second report holds only the
        // heartbeat.
        agent.loop.cycle();
        assertEquals(1, agent.proxy.reports.getLast().messages().size());
    }

    @Test
    void heartbeatsCarryThePlayersInFullThenTheirChanges() throws Exception {
        // The first heartbeat after the join has no accepted list to compare with, so it sends the
        // full list: Alex.
        AgentLink agent = link().paired();
        agent.server.join("Alex", false);
        agent.loop.cycle();
        var full = agent.proxy.last(Heartbeat.class).getFirst().players().orElseThrow();
        assertTrue(full.full());
        assertEquals(1, full.added().size());

        // The first answer was accepted, so this heartbeat carries only changes: Sam added and
        // Alex removed.
        agent.server.join("Sam", false);
        agent.server.console("quit Alex");
        agent.loop.cycle();
        var changes = agent.proxy.last(Heartbeat.class).getFirst().players().orElseThrow();
        assertFalse(changes.full());
        assertEquals(1, changes.added().size());
        assertEquals(full.added(), changes.removed());
    }

    @Test
    void aProxyThatIsDownGetsBackoffThenTheMissedMinutes() throws Exception {
        AgentLink agent = link().paired();
        agent.loop.cycle();
        agent.proxy.down = true;
        // After one success each failed cycle doubles the delay, 1, 2, 4 and 8 seconds. The clock
        // moves 25 seconds before each cycle.
        for (long seconds : new long[] {1, 2, 4, 8}) {
            agent.clock.millis += 25_000;
            assertEquals(Duration.ofSeconds(seconds), agent.loop.cycle());
        }
        assertEquals(LinkStatus.State.UNREACHABLE, agent.loop.status().state());
        assertEquals(4, agent.loop.status().failures());

        agent.proxy.down = false;
        agent.loop.cycle();
        // The clock starts on a whole minute. The failed heartbeats at 25, 50, 75 and 100 seconds
        // past it fall two into each of two minutes, hence [2, 2].
        var minutes = agent.proxy.last(Backlog.class).getFirst().minutes();
        assertEquals(List.of(2, 2), minutes.stream().map(minute -> minute.samples()).toList());
        // The backlog goes out once, and the first success resets the failure count to 0.
        agent.loop.cycle();
        assertTrue(agent.proxy.last(Backlog.class).isEmpty());
        assertEquals(0, agent.loop.status().failures());
    }

    @Test
    void theAnswerSetsTheCadenceAndAsksForAResync() throws Exception {
        AgentLink agent = link().paired();
        agent.loop.cycle();
        // The answer's cadence takes effect on the cycle that receives it. The resync asked for in
        // that answer makes only the next report carry an Inventory.
        agent.proxy.cadence = 2;
        agent.proxy.resync = true;
        assertEquals(Duration.ofSeconds(2), agent.loop.cycle());
        agent.loop.cycle();
        assertEquals(1, agent.proxy.last(Inventory.class).size());
        // Cadence 0 returns the loop to its 5-second default.
        agent.proxy.cadence = 0;
        agent.loop.cycle();
        assertEquals(Duration.ofSeconds(5), agent.loop.cycle());
    }

    @Test
    void ordersRunOnceWhenAllowedAndEachGetsOneResult() throws Exception {
        AgentLink agent = link().paired();
        agent.server.join("Alex", false);
        long soon = agent.clock.millis() + 60_000;
        // o4 names an action that is not allowed, and o5 expired a millisecond ago. o6 has 65 as
        // count, outside 0..64. The second o1 repeats an id already taken, so it must neither run
        // ("Count: 4" never prints) nor get a second result.
        agent.proxy.orders.addAll(List.of(
                agent.order("o1", "say-count", soon, Map.of("count", "3")),
                agent.order("o2", "announce", soon, Map.of("message", "Hello <b>all</b>")),
                agent.order("o3", "save", soon, Map.of()),
                agent.order("o4", "reboot", soon, Map.of()),
                agent.order("o5", "say-count", agent.clock.millis() - 1, Map.of("count", "3")),
                agent.order("o6", "say-count", soon, Map.of("count", "65")),
                agent.order("o1", "say-count", soon, Map.of("count", "4"))));
        agent.loop.cycle();
        // o7 is ordered for the definition in force, which a reload then changes.
        agent.proxy.orders.add(agent.order("o7", "say-count", soon, Map.of("count", "1")));
        // Narrowing the range changes say-count's definition and hash, so o7 carries a hash that
        // no longer matches.
        agent.settings(AgentLink.ACTIONS.replace("0..64", "0..32"));
        agent.loop.cycle();
        // A further cycle, so the result of o7 reaches a report.
        agent.loop.cycle();

        assertTrue(agent.printed().contains("[CONSOLE] Count: 3"));
        // The message reaches Alex with its markup as written. The save writes both the player's
        // data and the world.
        assertTrue(agent.printed().contains("[to Alex] Hello <b>all</b>"));
        assertTrue(agent.printed().contains("Saved the data of Alex"));
        assertTrue(agent.printed().contains("Saved the world world"));
        assertFalse(agent.printed().contains("Count: 4"));
        Map<String, String> results = new LinkedHashMap<>();
        agent.proxy.reports.forEach(report -> report.messages().stream()
                .filter(ActionResult.class::isInstance).map(ActionResult.class::cast)
                .forEach(result -> results.merge(result.id(), result.status() + " " + result.detail(), (a, b) -> a + " | " + b)));
        // A success has an empty detail, hence the trailing space. A second result for one id
        // would show up here joined by " | ".
        assertEquals(Map.of("o1", "SUCCEEDED ", "o2", "SUCCEEDED ", "o3", "SUCCEEDED ",
                "o4", "REFUSED not-allowed", "o5", "EXPIRED expired", "o6", "REFUSED invalid-parameters",
                "o7", "REFUSED definition-mismatch"), results);
    }

    @Test
    void testStopAndUnpairUseTheLinkAsTheirNamesSay() throws Exception {
        AgentLink agent = link().paired();
        // test() sends a report of one message and returns a value while paired.
        assertTrue(agent.loop.test().isPresent());
        assertEquals(1, agent.proxy.reports.getLast().messages().size());

        agent.loop.stopping();
        assertEquals(ServerEvents.Kind.STOPPING,
                agent.proxy.last(ServerEvents.class).getFirst().events().getLast().kind());

        // The report count is kept so the last assertion can show that nothing reaches the proxy
        // after the unpair.
        int reports = agent.proxy.reports.size();
        assertTrue(agent.keys.unpair());
        agent.loop.repaired();
        assertEquals(LinkStatus.State.UNPAIRED, agent.loop.status().state());
        // Once unpaired, the loop idles and test() sends nothing.
        assertEquals(LinkLoop.IDLE, agent.loop.cycle());
        assertTrue(agent.loop.test().isEmpty());
        assertEquals(reports, agent.proxy.reports.size());
    }
}
