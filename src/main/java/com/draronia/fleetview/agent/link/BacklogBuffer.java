/*
 * Keeps per-minute summaries of the heartbeats recorded while exchanges fail, so that the next
 * accepted report can carry them. add files each heartbeat under the start of its wall-clock
 * minute, opening a new bucket when the minute changes and evicting the oldest beyond ten; message
 * turns the buckets, oldest first, into one Backlog; clear empties them once a report carrying
 * them was accepted. Nothing here is synchronized.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.protocol.message.Backlog;
import com.draronia.fleetview.protocol.message.Heartbeat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Per-minute aggregates of the heartbeats kept while the proxy is unreachable. */
public final class BacklogBuffer {

    private static final int MAX_MINUTES = 10;

    private final Deque<Accumulator> minutes = new ArrayDeque<>();

    public void add(final long at, final Heartbeat heartbeat) {
        // floorMod rounds down to the minute start even for negative times: at = 125_000 gives
        // minute 120_000.
        final long minute = at - Math.floorMod(at, 60_000L);
        Accumulator last = this.minutes.peekLast();
        // Only the newest bucket is compared, so a heartbeat whose minute is earlier than the last
        // one's opens a fresh bucket instead of merging into an older one.
        if (last == null || last.minute != minute) {
            last = new Accumulator(minute);
            this.minutes.addLast(last);
            // With the cap of ten, the bucket for an eleventh distinct minute evicts the oldest.
            while (this.minutes.size() > MAX_MINUTES) {
                this.minutes.pollFirst();
            }
        }
        last.add(heartbeat);
    }

    public boolean isEmpty() {
        return this.minutes.isEmpty();
    }

    public Backlog message() {
        final List<Backlog.Minute> list = new ArrayList<>(this.minutes.size());
        this.minutes.forEach(accumulator -> list.add(accumulator.minute()));
        return new Backlog(list);
    }

    public void clear() {
        this.minutes.clear();
    }

    private static final class Accumulator {

        private final long minute;
        private int samples;
        private double tps;
        private int tpsSamples;
        private double mspt;
        private double p95;
        private double memory;
        private double cpu;
        private int cpuSamples;
        private int players;

        Accumulator(final long minute) {
            this.minute = minute;
        }

        void add(final Heartbeat heartbeat) {
            this.samples++;
            // A negative tps1 or cpu counts as no reading: it adds to samples but not to that
            // average, and minute() reports -1 when no sample had a reading.
            if (heartbeat.tps1() >= 0) {
                this.tps += heartbeat.tps1();
                this.tpsSamples++;
            }
            this.mspt += heartbeat.msptAverage();
            // p95 and players keep the highest value of the minute rather than an average,
            // starting from 0.
            this.p95 = Math.max(this.p95, heartbeat.msptP95());
            this.memory += heartbeat.memoryUsed();
            if (heartbeat.cpu() >= 0) {
                this.cpu += heartbeat.cpu();
                this.cpuSamples++;
            }
            this.players = Math.max(this.players, heartbeat.playerCount());
        }

        Backlog.Minute minute() {
            // samples is at least 1 because a bucket only exists after add ran, so the divisions
            // are defined; tps readings 20 and -1 give tpsSamples 1 and tps 20.
            return new Backlog.Minute(this.minute, this.samples,
                    this.tpsSamples == 0 ? -1 : this.tps / this.tpsSamples,
                    this.mspt / this.samples, this.p95,
                    (long) (this.memory / this.samples),
                    this.cpuSamples == 0 ? -1 : this.cpu / this.cpuSamples,
                    this.players);
        }
    }
}
