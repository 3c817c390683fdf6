/*
 * Builds one Heartbeat from three sources: a server snapshot read on the main-thread executor, the
 * tick durations drained since the previous heartbeat, and a JVM sample. The main-thread read is
 * awaited for at most one second. A timeout or failure leaves the previous snapshot in place, so
 * the TPS and player counts may be stale while the tick and system figures are always fresh. When
 * a PlayerDiff is supplied, the player list is also read and turned into a diff, which is left out
 * when that read did not succeed.
 */
package com.draronia.fleetview.agent.measure;

import com.draronia.fleetview.agent.link.LinkLoop;
import com.draronia.fleetview.agent.link.PlayerDiff;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.protocol.message.Heartbeat;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

/**
 * Assemble la source de heartbeat du lien. La lecture Bukkit appartient au thread principal ;
 * l'appelant attend donc au plus une seconde la réponse et réutilise le dernier échantillon en cas
 * de serveur saturé.
 */
public final class HeartbeatBuilder implements LinkLoop.HeartbeatSource {

    private final TickMeter ticks;
    private final SystemSampler system;
    private final ServerProbe probe;
    private final Executor mainThread;
    private final Clock clock;
    private final Log log;

    /**
     * Fallback until the first successful read: zero TPS, -1 max players, no players.
     */
    private ServerProbe.Snapshot last = new ServerProbe.Snapshot(0.0D, 0.0D, 0.0D, -1, 0, List.of());

    public HeartbeatBuilder(TickMeter ticks, SystemSampler system, ServerProbe probe,
            Executor mainThread, Clock clock, Log log) {
        this.ticks = ticks;
        this.system = system;
        this.probe = probe;
        this.mainThread = mainThread;
        this.clock = clock;
        this.log = log;
    }

    @Override
    public Heartbeat heartbeat(@Nullable PlayerDiff players) {
        boolean withPlayers = players != null;
        boolean read = false;
        try {
            // get with a timeout does not cancel the task; a late result is never assigned to
            // last.
            last = CompletableFuture.supplyAsync(() -> probe.read(withPlayers), mainThread)
                    .get(1L, TimeUnit.SECONDS);
            read = true;
        } catch (TimeoutException slow) {
            log.debug("The main thread did not answer within 1 s: the previous server values are reused");
        } catch (ExecutionException failure) {
            log.warn("Unable to read the server values", failure.getCause());
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored, and the heartbeat is still built from the previous
            // snapshot.
            Thread.currentThread().interrupt();
        }
        ServerProbe.Snapshot snapshot = last;
        // Draining consumes the recorded durations, so consecutive heartbeats cover separate runs
        // of ticks.
        TickMeter.Window window = ticks.drain();
        SystemSampler.Sample sample = system.sample();
        return new Heartbeat(clamp(snapshot.tps1()), clamp(snapshot.tps5()), clamp(snapshot.tps15()),
                window.average(), window.p95(), window.max(),
                sample.heapUsed(), sample.heapCommitted(), sample.heapMax(),
                sample.gcCount(), sample.gcMillis(), sample.cpu(), sample.uptimeMillis(),
                snapshot.maxPlayers(), snapshot.playerCount(),
                players == null || !read ? Optional.empty()
                        : Optional.of(players.next(clock.millis(), snapshot.players())));
    }

    /**
     * NaN, infinite or negative values become -1, and values above 1000 are capped. For example,
     * 19.8 stays 19.8, -2 becomes -1 and 1500 becomes 1000.
     */
    private static double clamp(double tps) {
        return Double.isFinite(tps) && tps >= 0 ? Math.min(1000, tps) : -1;
    }
}
