/*
 * Wraps a main-thread executor so that every task it runs adds its elapsed time to a running
 * total. The total and the task count can be read from any thread, and perTick turns them into an
 * average cost per tick. wrap applies the same accounting to a task that the caller schedules by
 * other means.
 */
package com.draronia.fleetview.agent.measure;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.LongAdder;

/**
 * Exécuteur transparent qui compte le temps passé dans chaque tâche posée sur le thread
 * principal, pour une part du budget du tick mesurée au lieu d'être présumée.
 */
public final class MainThreadCost implements Executor {

    private final Executor mainThread;
    /**
     * LongAdder lets the thread that runs tasks add to the totals while other threads read them
     * without locking.
     */
    private final LongAdder nanos = new LongAdder();
    private final LongAdder tasks = new LongAdder();

    public MainThreadCost(Executor mainThread) {
        this.mainThread = mainThread;
    }

    @Override
    public void execute(Runnable task) {
        mainThread.execute(wrap(task));
    }

    /** Instrumente une tâche sans la poser elle-même. */
    public Runnable wrap(Runnable task) {
        return () -> {
            long start = System.nanoTime();
            try {
                task.run();
            } finally {
                nanos.add(System.nanoTime() - start);
                tasks.increment();
            }
        };
    }

    /** Temps cumulé passé sur le thread principal, en nanosecondes. */
    public long nanos() {
        return nanos.sum();
    }

    public long tasks() {
        return tasks.sum();
    }

    /**
     * Coût moyen par tick, en millisecondes avec quatre décimales : 50 ms représente la totalité
     * du budget du tick.
     */
    public String perTick(long ticks) {
        // For example, 100 ms accumulated over 20 ticks gives "5.0000". Zero ticks returns "0"
        // instead of dividing by zero.
        return ticks == 0 ? "0"
                : String.format(Locale.ROOT, "%.4f", nanos() / 1_000_000.0 / ticks);
    }
}
