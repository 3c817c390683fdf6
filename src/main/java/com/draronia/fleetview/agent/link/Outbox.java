/*
 * Collects messages produced between exchanges, from any thread, and hands them to LinkLoop as a
 * Batch. Events and action results are FIFO queues capped at 500 each, while the worlds report and
 * inventory hold only the latest version. take removes what fits into one report and records
 * exactly what it took; restore puts that back at the head when the exchange failed, letting a
 * newer worlds report or inventory win. Every access is synchronized on the outbox.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.protocol.message.ActionResult;
import com.draronia.fleetview.protocol.message.AgentMessage;
import com.draronia.fleetview.protocol.message.Inventory;
import com.draronia.fleetview.protocol.message.ServerEvents;
import com.draronia.fleetview.protocol.message.WorldsReport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The agent's outgoing messages, queued between exchanges. In
 * memory only, with a cap per queue: beyond {@value MAX_PENDING} messages the
 * oldest are discarded.
 */
public final class Outbox {

    /** Cap of pending messages per queue. */
    public static final int MAX_PENDING = 500;

    private final Deque<ServerEvents.Event> events = new ArrayDeque<>();
    private final Deque<ActionResult> results = new ArrayDeque<>();
    /**
     * Only the latest report is kept; a newer one replaces an unsent one.
     */
    private @Nullable WorldsReport worlds;
    /**
     * An empty list means no inventory is pending.
     */
    private List<Inventory> inventory = List.of();
    /**
     * A running total since creation, never reset.
     */
    private int dropped;

    public synchronized void event(final ServerEvents.Event event) {
        this.add(this.events, event);
    }

    public synchronized void result(final ActionResult result) {
        this.add(this.results, result);
    }

    public synchronized void worlds(final WorldsReport report) {
        this.worlds = report;
    }

    /** The agent's inventory changed: replaces any unsent version. */
    public synchronized void inventory(final List<Inventory> messages) {
        this.inventory = List.copyOf(messages);
    }

    /** Whether an inventory is waiting to be attached. */
    public synchronized boolean hasInventory() {
        return !this.inventory.isEmpty();
    }

    /** Messages discarded by the cap. */
    public synchronized int dropped() {
        return this.dropped;
    }

    private <T> void add(final Deque<T> queue, final T item) {
        queue.addLast(item);
        // At the cap, adding a 501st item drops the oldest of that queue and counts it in dropped.
        while (queue.size() > MAX_PENDING) {
            queue.pollFirst();
            this.dropped++;
        }
    }

    /**
     * Takes up to {@code room} messages for one report: the events first, then
     * the results, the worlds report and the inventory when room remains.
     */
    public synchronized Batch take(final int room) {
        final List<AgentMessage> out = new ArrayList<>();
        final List<ServerEvents.Event> taken = new ArrayList<>();
        // Up to 100 events go into one ServerEvents, which counts as a single message against
        // room.
        while (!this.events.isEmpty() && taken.size() < ServerEvents.MAX_EVENTS) {
            taken.add(this.events.pollFirst());
        }
        if (!taken.isEmpty()) {
            out.add(new ServerEvents(taken));
        }
        // One slot stays free for the worlds report.
        final List<ActionResult> takenResults = new ArrayList<>();
        // Results stop when the count reaches room - 1: with room 62 and one ServerEvents, 60
        // results are taken and out holds 61.
        while (!this.results.isEmpty() && out.size() + takenResults.size() < room - 1) {
            takenResults.add(this.results.pollFirst());
        }
        out.addAll(takenResults);
        final WorldsReport takenWorlds = this.worlds;
        // The field is cleared even when the report is not added; the Batch still holds it, so
        // restore can put it back.
        this.worlds = null;
        if (takenWorlds != null && out.size() < room) {
            out.add(takenWorlds);
        }
        // The inventory is a snapshot: taken whole or left for the next exchange.
        List<Inventory> takenInventory = List.of();
        // The inventory goes whole or not at all: with room 62, 40 messages already taken and 25
        // inventory entries, it stays for the next exchange.
        if (!this.inventory.isEmpty() && out.size() + this.inventory.size() <= room) {
            takenInventory = this.inventory;
            this.inventory = List.of();
            out.addAll(takenInventory);
        }
        return new Batch(this, out, taken, takenResults, takenWorlds, takenInventory);
    }

    private synchronized void restore(final Batch batch) {
        // Walking backwards with addFirst puts the taken items back in their original order ahead
        // of newer ones; this path skips add, so the cap and dropped are not applied.
        for (int i = batch.results.size() - 1; i >= 0; i--) {
            this.results.addFirst(batch.results.get(i));
        }
        for (int i = batch.events.size() - 1; i >= 0; i--) {
            this.events.addFirst(batch.events.get(i));
        }
        // A worlds report queued since the take is newer and is kept.
        if (this.worlds == null) {
            this.worlds = batch.worlds;
        }
        // A newer inventory may have queued up since the take: it wins.
        if (this.inventory.isEmpty()) {
            this.inventory = batch.inventory;
        }
    }

    /** Messages of one report; {@link #restore} puts them back on failure. */
    public static final class Batch {

        private final Outbox outbox;
        private final List<AgentMessage> messages;
        private final List<ServerEvents.Event> events;
        private final List<ActionResult> results;
        private final @Nullable WorldsReport worlds;
        private final List<Inventory> inventory;

        private Batch(
                final Outbox outbox, final List<AgentMessage> messages,
                final List<ServerEvents.Event> events, final List<ActionResult> results,
                final @Nullable WorldsReport worlds, final List<Inventory> inventory) {
            this.outbox = outbox;
            // The message list is copied; the per-kind lists are kept as take built them for
            // restore.
            this.messages = List.copyOf(messages);
            this.events = events;
            this.results = results;
            this.worlds = worlds;
            this.inventory = inventory;
        }

        public List<AgentMessage> messages() {
            return this.messages;
        }

        /** Whether the report carries the inventory. */
        public boolean hasInventory() {
            return !this.inventory.isEmpty();
        }

        /** Puts the messages back at the head of the queue. */
        public void restore() {
            this.outbox.restore(this);
        }
    }
}
