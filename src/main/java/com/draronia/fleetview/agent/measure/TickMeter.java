/*
 * Records the duration of every server tick in a 1 200-slot ring. A monotonically increasing write
 * counter locates each slot. drain reads only the slots written since the previous drain, copies
 * them into a scratch array, and returns the count, mean, nearest-rank 95th percentile and
 * maximum. Ticks older than the last 1 200 are overwritten and never reported.
 */
package com.draronia.fleetview.agent.measure;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.util.Arrays;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Conserve 1 200 durées de tick dans un anneau fixe et calcule la moyenne, le p95 et le maximum
 * hors thread principal, sur les mesures écrites depuis la lecture précédente.
 */
public final class TickMeter implements Listener {

    public static final int CAPACITY = 1_200;

    private final double[] durations = new double[CAPACITY];
    /**
     * record is not synchronized and assumes a single writing thread. The volatile write happens
     * after the array store, which makes the new slot visible to drain.
     */
    private volatile long written;
    /**
     * Read and written only inside the synchronized drain.
     */
    private long read;
    /**
     * A shared sort buffer. Synchronization keeps two drains from using it at the same time.
     */
    private final double[] scratch = new double[CAPACITY];

    @EventHandler(priority = EventPriority.MONITOR)
    public void onTickEnd(ServerTickEndEvent event) {
        record(event.getTickDuration());
    }

    public void record(double millis) {
        long index = written;
        // For example, the 1 205th write (index 1 204) lands in slot 4.
        durations[(int) (index % CAPACITY)] = millis;
        written = index + 1;
    }

    /** Nombre total de ticks mesurés. */
    public long total() {
        return written;
    }

    /** Restitue seulement les mesures écrites depuis la lecture précédente, au maximum la capacité. */
    public synchronized Window drain() {
        long end = written;
        // If more than the capacity was written since the last drain, the overwritten ticks are
        // skipped. For example, read 0 and end 1 500 give start 300 and 1 200 values.
        long start = Math.max(read, end - CAPACITY);
        read = end;
        int count = (int) (end - start);
        if (count == 0) {
            return Window.EMPTY;
        }
        double sum = 0.0D;
        double max = 0.0D;
        for (int i = 0; i < count; i++) {
            double value = durations[(int) ((start + i) % CAPACITY)];
            scratch[i] = value;
            sum += value;
            max = Math.max(max, value);
        }
        Arrays.sort(scratch, 0, count);
        // Nearest rank. For example, with 10 values, ceil(9.5) - 1 gives index 9, which is the
        // largest value.
        int rank = (int) Math.ceil(0.95D * count) - 1;
        return new Window(count, sum / count, scratch[Math.max(0, rank)], max);
    }

    public record Window(int ticks, double average, double p95, double max) {

        public static final Window EMPTY = new Window(0, 0.0D, 0.0D, 0.0D);
    }
}
