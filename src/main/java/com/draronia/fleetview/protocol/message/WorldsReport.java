/*
 * Carries the agent's listing of loaded worlds, with per-world counters, a "complete" flag and a
 * "tookMicros" duration. write flattens the record into a "worlds" array plus two top-level
 * fields. parse reverses this and bounds every string and counter, so a malformed or oversized
 * message becomes InvalidMessageException rather than a record.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Loaded world listing reported by the agent. */
public record WorldsReport(List<World> worlds, boolean complete, long tookMicros) implements AgentMessage {
    public static final String TYPE = "worlds";
    public static final int MAX_WORLDS = 256;

    /** Name, environment and counters of one world. */
    public record World(String name, String environment, int chunks, int entities,
            int blockEntities, int players) {}

    public WorldsReport {
        // The list is copied so the report cannot change after construction. List.copyOf also
        // rejects a null list or null entries.
        worlds = List.copyOf(worlds);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void write(JsonObject json) {
        JsonArray array = new JsonArray(worlds.size());
        for (World world : worlds) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", world.name());
            entry.addProperty("environment", world.environment());
            entry.addProperty("chunks", world.chunks());
            entry.addProperty("entities", world.entities());
            entry.addProperty("blockEntities", world.blockEntities());
            entry.addProperty("players", world.players());
            array.add(entry);
        }
        json.add("worlds", array);
        // "complete" and "tookMicros" are siblings of the "worlds" array at the top level, not
        // fields of each entry.
        json.addProperty("complete", complete);
        json.addProperty("tookMicros", tookMicros);
    }

    static WorldsReport parse(JsonObject json) throws JsonFields.InvalidMessageException {
        List<World> worlds = new ArrayList<>();
        // MAX_WORLDS is passed as the bound on the array, keeping one report to at most 256
        // worlds.
        for (JsonElement element : JsonFields.array(json, "worlds", MAX_WORLDS)) {
            JsonObject entry = JsonFields.asObject(element, "world");
            // Names are capped at 64 characters and environments at 32. The int casts cannot
            // truncate, because every counter's upper bound is at most Integer.MAX_VALUE. Players
            // are capped at 10000, so a value of 10001 is rejected.
            worlds.add(new World(
                    JsonFields.string(entry, "name", 64),
                    JsonFields.string(entry, "environment", 32),
                    (int) JsonFields.integer(entry, "chunks", 0, Integer.MAX_VALUE),
                    (int) JsonFields.integer(entry, "entities", 0, Integer.MAX_VALUE),
                    (int) JsonFields.integer(entry, "blockEntities", 0, Integer.MAX_VALUE),
                    (int) JsonFields.integer(entry, "players", 0, 10000L)));
        }
        // tookMicros accepts any non-negative long, so a negative duration fails parsing.
        return new WorldsReport(worlds, JsonFields.bool(json, "complete"),
                JsonFields.integer(json, "tookMicros", 0, Long.MAX_VALUE));
    }
}
