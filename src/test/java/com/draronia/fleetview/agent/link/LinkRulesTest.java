/*
 * The rules the link jobs rest on: the backoff, the backlog by minute, the five-minute wait after a
 * version refusal, player changes counted only from an accepted answer or a fresh read, one chain of
 * cycles after a wake, and orders remembered across a reload of orders-taken.txt.
 */
package com.draronia.fleetview.agent.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.agent.action.SeenOrders;
import com.draronia.fleetview.agent.measure.HeartbeatBuilder;
import com.draronia.fleetview.agent.measure.ServerProbe;
import com.draronia.fleetview.agent.measure.SystemSampler;
import com.draronia.fleetview.agent.measure.TickMeter;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.protocol.message.Backlog;
import com.draronia.fleetview.protocol.message.Heartbeat;
import com.draronia.fleetview.protocol.message.PlayerList;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the link's building blocks one by one. Tests that need the whole link build an AgentLink
 * and close it in finally.
 */
class LinkRulesTest {

    @TempDir
    Path folder;

    @Test
    void theBackoffDoublesFromOneSecondToThirtyAndResets() {
        Backoff backoff = new Backoff();
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each failure doubles the delay until doubling 16 would pass 30, which then holds.
            // reset() starts again at 1 second.
            delays.add(backoff.failed().toSeconds());
        }
        assertEquals(List.of(1L, 2L, 4L, 8L, 16L, 30L, 30L, 30L), delays);
        backoff.reset();
        assertEquals(Duration.ofSeconds(1), backoff.failed());
    }

    /**
     * Uses the same tps for all three averages and mspt times 1, 2 and 3 for its three readings.
     * The player count is the only other value that varies, and no player list is given.
     */
    private static Heartbeat heartbeat(double tps, double mspt, double cpu, int players) {
        return new Heartbeat(tps, tps, tps, mspt, mspt * 2, mspt * 3, 1000, 2000, 4000, 0, 0, cpu, 1, 20, players,
                Optional.empty());
    }

    @Test
    void theBacklogSummarisesEachMinuteAndKeepsTheLastTen() {
        BacklogBuffer backlog = new BacklogBuffer();
        // 125 and 170 seconds share the minute starting at 120 seconds. The expected minute leaves
        // out the -1 tps of the second heartbeat and the -1 cpu of the first, so tps stays 20 and
        // cpu 0.5. Mspt 10 and 30 give 20, the higher doubled mspt 60 is kept, and so is the
        // higher player count, 3.
        backlog.add(125_000, heartbeat(20, 10, -1, 3));
        backlog.add(170_000, heartbeat(-1, 30, 0.5, 1));
        backlog.add(185_000, heartbeat(18, 5, 0.2, 0));
        assertEquals(List.of(new Backlog.Minute(120_000, 2, 20, 20, 60, 1000, 0.5, 3),
                new Backlog.Minute(180_000, 1, 18, 5, 10, 1000, 0.2, 0)), backlog.message().minutes());

        // Ten more minutes, 4 to 13, make twelve in all. Only the last ten are kept, so the list
        // now starts at minute 4, 240 seconds.
        for (int minute = 4; minute < 14; minute++) {
            backlog.add(minute * 60_000L, heartbeat(20, 1, 0, 0));
        }
        List<Backlog.Minute> minutes = backlog.message().minutes();
        assertEquals(10, minutes.size());
        assertEquals(240_000, minutes.getFirst().minute());
    }

    @Test
    void aVersionRefusalWaitsFiveMinutesWithoutGrowingTheFailures() throws Exception {
        AgentLink agent = new AgentLink(folder).paired();
        try {
            // A 400 with "unsupported-version" waits VERSION_RETRY each time, without touching the
            // failure count.
            agent.proxy.forcedStatus = 400;
            agent.proxy.forcedBody = "unsupported-version";
            assertEquals(LinkLoop.VERSION_RETRY, agent.loop.cycle());
            assertEquals(LinkLoop.VERSION_RETRY, agent.loop.cycle());
            assertEquals(LinkStatus.State.VERSION_REFUSED, agent.loop.status().state());
            assertEquals(0, agent.loop.status().failures());

            // Any other 400 counts as a failure with the usual backoff. The 403 then continues the
            // same count, so it waits 2 seconds and shows REJECTED.
            agent.proxy.forcedBody = "malformed";
            assertEquals(Duration.ofSeconds(1), agent.loop.cycle());
            assertEquals(LinkStatus.State.UNREACHABLE, agent.loop.status().state());
            agent.proxy.forcedStatus = 403;
            assertEquals(Duration.ofSeconds(2), agent.loop.cycle());
            assertEquals(LinkStatus.State.REJECTED, agent.loop.status().state());
        } finally {
            agent.close();
        }
    }

    @Test
    void aHeartbeatWhoseReadTimesOutReportsNoPlayerChange() throws Exception {
        AgentLink agent = new AgentLink(folder);
        try {
            // While this flag is false the executor never runs the probe task, which is how the
            // player read times out here.
            boolean[] answering = {true};
            HeartbeatBuilder heartbeats = new HeartbeatBuilder(new TickMeter(), new SystemSampler(),
                    new ServerProbe(agent.server), task -> {
                        if (answering[0]) {
                            task.run();
                        }
                    }, agent.clock, Log.of(Logger.getLogger("FleetView-Agent")));
            PlayerDiff diff = new PlayerDiff();
            agent.server.join("Alex", false);
            // The diff is acknowledged after the first full list, and a heartbeat with null skips
            // the player list. When the read then goes unanswered, players stay empty instead of
            // reporting Alex as removed.
            assertEquals(1, heartbeats.heartbeat(diff).players().orElseThrow().added().size());
            diff.acknowledged(agent.clock.millis());
            heartbeats.heartbeat(null);
            answering[0] = false;
            assertEquals(Optional.empty(), heartbeats.heartbeat(diff).players());
        } finally {
            agent.close();
        }
    }

    @Test
    void aWakeDuringACycleLeavesOneChainOfCycles() throws Exception {
        AgentLink agent = new AgentLink(folder).paired();
        agent.proxy.cadence = 1;
        LinkThread thread = new LinkThread(agent.loop, Log.of(Logger.getLogger("FleetView-Agent")));
        try {
            // post is synchronized on the proxy, so holding its monitor keeps the first cycle
            // waiting there while wake() is called.
            synchronized (agent.proxy) {
                thread.start();
                // The first cycle is running, held at the proxy.
                Thread.sleep(300);
                thread.wake();
            }
            // That cycle, the one the wake asked for at once, then one a second later.
            while (reports(agent) < 3) {
                Thread.sleep(20);
            }
            // Another 400 ms with still three reports shows that the wake did not start a second
            // chain running beside the first.
            Thread.sleep(400);
            assertEquals(3, reports(agent));
        } finally {
            thread.close();
            agent.close();
        }
    }

    private static int reports(AgentLink agent) {
        // Read under the proxy's monitor, the one that post adds reports under.
        synchronized (agent.proxy) {
            return agent.proxy.reports.size();
        }
    }

    @Test
    void playerChangesCountOnlyFromAnAcceptedAnswer() {
        UUID alex = UUID.randomUUID();
        UUID sam = UUID.randomUUID();
        PlayerDiff diff = new PlayerDiff();
        // Until acknowledged(5_000), each call sends the full list again. After it, only the
        // change goes: Sam added, Alex removed.
        assertEquals(new PlayerList(true, List.of(alex), List.of()), diff.next(0, List.of(alex)));
        // Not acknowledged: the proxy may not have it, so the list goes whole again.
        assertEquals(new PlayerList(true, List.of(alex), List.of()), diff.next(5_000, List.of(alex)));
        diff.acknowledged(5_000);
        assertEquals(new PlayerList(false, List.of(sam), List.of(alex)), diff.next(10_000, List.of(sam)));
        // reset() forgets the acknowledged list, so the next call is full again.
        diff.reset();
        assertEquals(new PlayerList(true, List.of(sam), List.of()), diff.next(15_000, List.of(sam)));
        diff.acknowledged(15_000);
        assertTrue(diff.next(20_000, List.of(sam)).added().isEmpty());
        // Once FULL_EVERY_MILLIS has passed since the acknowledged full list, a full list is sent
        // even with nothing changed.
        assertTrue(diff.next(15_000 + PlayerDiff.FULL_EVERY_MILLIS, List.of(sam)).full());
    }

    @Test
    void takenOrdersAreRememberedAcrossAReloadUntilLongAfterTheirExpiry() throws Exception {
        Path file = folder.resolve("orders-taken.txt");
        SeenOrders seen = SeenOrders.load(file, 0);
        // take returns true only the first time an id is seen and writes it to the file, which the
        // reload below reads back.
        assertTrue(seen.take("o1", 60_000, 0));
        assertTrue(seen.take("o2", 1_000, 0));
        assertFalse(seen.take("o1", 60_000, 0));

        SeenOrders reloaded = SeenOrders.load(file, 30_000);
        assertFalse(reloaded.take("o1", 60_000, 30_000));
        assertTrue(reloaded.contains("o2"));
        // o2 is forgotten ten minutes after it expired; o1 is still within its margin.
        SeenOrders later = SeenOrders.load(file, 1_000 + SeenOrders.MARGIN_MILLIS + 1);
        assertFalse(later.contains("o2"));
        assertTrue(later.contains("o1"));

        // Only "o8 5" has the form of a saved line. The other two are skipped without failing the
        // load.
        Files.writeString(file, "o9 12 13\nbad id! 5\no8 5\n");
        SeenOrders damaged = SeenOrders.load(file, 0);
        assertTrue(damaged.contains("o8"));
        assertFalse(damaged.contains("o9"));
    }
}
