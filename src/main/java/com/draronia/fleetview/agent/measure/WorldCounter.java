/*
 * Counts chunks, entities, tile entities and players world by world, spending about 2 ms per call.
 * Counting resumes where the previous call stopped, so a server with many worlds is covered over
 * several calls. Worlds not visited in a call keep their last counts. Entries for worlds that no
 * longer exist are dropped, and the report says whether every world was counted this time.
 */
package com.draronia.fleetview.agent.measure;

import com.draronia.fleetview.protocol.message.WorldsReport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Compte les entités et les entités-tuiles monde par monde dans une enveloppe temps de
 * quelques millisecondes. Les comptes d'un monde rendent la dernière valeur connue jusqu'à
 * ce que ce monde soit revisité.
 */
public final class WorldCounter {

    public static final long BUDGET_NANOS = 2_000_000L;

    private final Server server;
    private final LongSupplier nanoTime;
    /**
     * Keyed by world name, in the order worlds were first counted.
     */
    private final Map<String, WorldsReport.World> last = new LinkedHashMap<>();
    /**
     * Index of the world the next call starts from.
     */
    private int next;

    public WorldCounter(Server server, LongSupplier nanoTime) {
        this.server = server;
        this.nanoTime = nanoTime;
    }

    public WorldsReport count() {
        long start = nanoTime.getAsLong();
        List<World> worlds = server.getWorlds();
        int size = worlds.size();
        int counted = 0;
        // Handles a world list that has shrunk since the previous call.
        if (next >= size) {
            next = 0;
        }
        while (counted < size) {
            World world = worlds.get((next + counted) % size);
            last.put(world.getName(), new WorldsReport.World(
                    world.getName(), world.getEnvironment().name(), world.getChunkCount(),
                    world.getEntityCount(), world.getTileEntityCount(), world.getPlayerCount()));
            counted++;
            // The budget is checked after each world, so at least one world is always counted, and
            // a single slow world can exceed the budget.
            if (nanoTime.getAsLong() - start >= BUDGET_NANOS) {
                break;
            }
        }
        // For example, with 5 worlds, a start at 3 and the budget reached after 2 worlds, worlds 3
        // and 4 are counted and the next call starts at 0.
        next = size == 0 ? 0 : (next + counted) % size;
        List<String> names = new ArrayList<>(size);
        worlds.forEach(world -> names.add(world.getName()));
        // Removes cached counts for worlds that are no longer loaded.
        last.keySet().retainAll(names);
        // Elapsed time, in microseconds.
        long took = (nanoTime.getAsLong() - start) / 1_000L;
        List<WorldsReport.World> report = new ArrayList<>(last.values());
        // The report holds at most 256 worlds, taken in cache order.
        if (report.size() > WorldsReport.MAX_WORLDS) {
            report = report.subList(0, WorldsReport.MAX_WORLDS);
        }
        // Complete only when every current world was counted in this call.
        return new WorldsReport(report, counted == size, took);
    }
}
