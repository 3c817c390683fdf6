/*
 * The per-minute summaries of the heartbeats an agent kept while the proxy could not be reached,
 * oldest first, sent with the first report the proxy accepts again.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Missed minutes of health. */
public record Backlog(List<Minute> minutes) implements AgentMessage {
    public static final String TYPE = "backlog";
    public static final int MAX_MINUTES = 10;

    /**
     * One minute: its start, the heartbeats it summarises, the average TPS and CPU (-1 without a
     * reading), tick times, memory, and the most players seen.
     */
    public record Minute(long minute, int samples, double tps, double msptAverage, double msptP95,
            long memoryUsed, double cpu, int players) {}

    public Backlog {
        minutes = List.copyOf(minutes);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void write(JsonObject json) {
        JsonArray array = new JsonArray(minutes.size());
        for (Minute minute : minutes) {
            JsonObject entry = new JsonObject();
            entry.addProperty("minute", minute.minute());
            entry.addProperty("samples", minute.samples());
            entry.addProperty("tps", minute.tps());
            entry.addProperty("msptAverage", minute.msptAverage());
            entry.addProperty("msptP95", minute.msptP95());
            entry.addProperty("memoryUsed", minute.memoryUsed());
            entry.addProperty("cpu", minute.cpu());
            entry.addProperty("players", minute.players());
            array.add(entry);
        }
        json.add("minutes", array);
    }

    static Backlog parse(JsonObject json) throws JsonFields.InvalidMessageException {
        List<Minute> minutes = new ArrayList<>();
        for (JsonElement element : JsonFields.array(json, "minutes", MAX_MINUTES)) {
            JsonObject entry = JsonFields.asObject(element, "minute");
            minutes.add(new Minute(
                    JsonFields.integer(entry, "minute", 0, Long.MAX_VALUE / 2),
                    (int) JsonFields.integer(entry, "samples", 1, 100_000),
                    JsonFields.decimal(entry, "tps", -1, 1000),
                    JsonFields.decimal(entry, "msptAverage", 0, 3_600_000),
                    JsonFields.decimal(entry, "msptP95", 0, 3_600_000),
                    JsonFields.integer(entry, "memoryUsed", -1, Long.MAX_VALUE),
                    JsonFields.decimal(entry, "cpu", -1, 1),
                    (int) JsonFields.integer(entry, "players", 0, 10000)));
        }
        return new Backlog(minutes);
    }
}
