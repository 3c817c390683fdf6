/*
 * Keeps a disk-backed map from order id to local expiry time, so that ActionRunner can tell a new
 * order from a repeat. load reads the file once; take checks, prunes, inserts and rewrites the
 * whole file under the object's lock; contains reads the same map. A memory built by unavailable
 * refuses every take with an IOException, which makes the runner report each new order as not
 * recorded.
 */
package com.draronia.fleetview.agent.action;

import com.draronia.fleetview.libs.frontiercore.config.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The memory on disk of the orders already taken, so that an action never runs twice.
 *
 * <p>It keeps the identifier of each order with the moment it expires. Entries past that moment plus a margin,
 * or beyond the upper limit, are forgotten. The whole file is rewritten atomically on each order taken.
 */
public final class SeenOrders {
    /** The upper limit of remembered orders. */
    public static final int REMEMBERED = 2048;

    /** The margin added to the moment of expiry before an order is forgotten. */
    public static final long MARGIN_MILLIS = 10 * 60 * 1000;

    /**
     * Ids of one to forty letters, digits, underscores or hyphens; lines with any other id are
     * ignored when loading.
     */
    private static final String ID = "[A-Za-z0-9_-]{1,40}";

    private final Path file;
    private final boolean usable;
    /**
     * Insertion order matters: prune walks from the front, so when the limit is passed the oldest
     * orders go first.
     */
    private final Map<String, Long> seen = new LinkedHashMap<>();

    private SeenOrders(Path file, boolean usable) {
        this.file = file;
        this.usable = usable;
    }

    /** A memory whose file could not be read: no order can be taken. */
    public static SeenOrders unavailable(Path file) {
        return new SeenOrders(file, false);
    }

    /** Loads the memory. A missing file means that no order was taken yet. */
    public static SeenOrders load(Path file, long now) throws IOException {
        SeenOrders orders = new SeenOrders(file, true);
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (NoSuchFileException missing) {
            return orders;
        }
        for (String line : lines) {
            // Limit -1 keeps empty parts, so a line with a double space splits into three parts
            // and is skipped rather than read.
            String[] parts = line.trim().split(" ", -1);
            // At most 18 digits keeps Long.parseLong below its limit, so a corrupt number cannot
            // throw; malformed lines are dropped silently.
            if (parts.length == 2 && parts[0].matches(ID) && parts[1].matches("[0-9]{1,18}")) {
                orders.seen.put(parts[0], Long.parseLong(parts[1]));
            }
        }
        orders.prune(now);
        return orders;
    }

    /** Records an order as taken. Returns {@code false} if it was already known, so that it does not run twice. */
    public synchronized boolean take(String id, long expires, long now) throws IOException {
        if (!usable) {
            throw new IOException("The file of the orders already taken cannot be read: "
                    + file.getFileName());
        }
        // A known id returns false before any pruning or writing, leaving the file untouched.
        if (seen.containsKey(id)) {
            return false;
        }
        prune(now);
        seen.put(id, expires);
        // The order is saved before it runs.
        StringBuilder text = new StringBuilder(seen.size() * 40);
        seen.forEach((key, value) -> text.append(key).append(' ').append(value).append('\n'));
        try {
            AtomicFiles.write(file, text.toString());
            return true;
        } catch (IOException failure) {
            // An order that could not be written is not remembered either.
            seen.remove(id);
            // Rethrown so the caller sees the failure; the map is left as it was just after
            // pruning.
            throw failure;
        }
    }

    public synchronized boolean contains(String id) { return seen.containsKey(id); }

    private void prune(long now) {
        Iterator<Map.Entry<String, Long>> iterator = seen.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            // An entry goes once its expiry plus ten minutes has passed, so an expiry of 1000 is
            // removed when now exceeds 601000. Entries also go from the front while the map still
            // holds more than REMEMBERED.
            if (entry.getValue() + MARGIN_MILLIS < now || seen.size() > REMEMBERED) {
                iterator.remove();
            }
        }
    }
}
