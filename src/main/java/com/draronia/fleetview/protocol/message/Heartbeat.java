/*
 * The agent's regular health sample: ticks per second over 1, 5 and 15 minutes (-1 when unknown),
 * tick times, heap, garbage collection, CPU load (-1 when unknown), uptime, player counts and,
 * when the player list is sent, its full form or the changes since the last one acknowledged.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonObject;

import java.util.Optional;

/** Health of the server at one moment. */
public record Heartbeat(
        double tps1,
        double tps5,
        double tps15,
        double msptAverage,
        double msptP95,
        double msptMax,
        long memoryUsed,
        long memoryCommitted,
        long memoryMax,
        long gcCount,
        long gcMillis,
        double cpu,
        long uptimeMillis,
        int maxPlayers,
        int playerCount,
        Optional<PlayerList> players) implements AgentMessage {
    public static final String TYPE = "heartbeat";

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void write(JsonObject json) {
        json.addProperty("tps1", tps1);
        json.addProperty("tps5", tps5);
        json.addProperty("tps15", tps15);
        json.addProperty("msptAverage", msptAverage);
        json.addProperty("msptP95", msptP95);
        json.addProperty("msptMax", msptMax);
        json.addProperty("memoryUsed", memoryUsed);
        json.addProperty("memoryCommitted", memoryCommitted);
        json.addProperty("memoryMax", memoryMax);
        json.addProperty("gcCount", gcCount);
        json.addProperty("gcMillis", gcMillis);
        json.addProperty("cpu", cpu);
        json.addProperty("uptimeMillis", uptimeMillis);
        json.addProperty("maxPlayers", maxPlayers);
        json.addProperty("playerCount", playerCount);
        players.ifPresent(list -> json.add("players", list.toJson()));
    }

    static Heartbeat parse(JsonObject json) throws JsonFields.InvalidMessageException {
        // A missing list is left out; a present one must be a valid object.
        Optional<PlayerList> players = json.has("players")
                ? Optional.of(PlayerList.parse(JsonFields.object(json, "players"))) : Optional.empty();
        return new Heartbeat(
                JsonFields.decimal(json, "tps1", -1, 1000),
                JsonFields.decimal(json, "tps5", -1, 1000),
                JsonFields.decimal(json, "tps15", -1, 1000),
                JsonFields.decimal(json, "msptAverage", 0, 3_600_000),
                JsonFields.decimal(json, "msptP95", 0, 3_600_000),
                JsonFields.decimal(json, "msptMax", 0, 3_600_000),
                JsonFields.integer(json, "memoryUsed", -1, Long.MAX_VALUE),
                JsonFields.integer(json, "memoryCommitted", -1, Long.MAX_VALUE),
                JsonFields.integer(json, "memoryMax", -1, Long.MAX_VALUE),
                JsonFields.integer(json, "gcCount", 0, Long.MAX_VALUE),
                JsonFields.integer(json, "gcMillis", 0, Long.MAX_VALUE),
                JsonFields.decimal(json, "cpu", -1, 1),
                JsonFields.integer(json, "uptimeMillis", 0, Long.MAX_VALUE),
                (int) JsonFields.integer(json, "maxPlayers", -1, 10000),
                (int) JsonFields.integer(json, "playerCount", 0, 10000),
                players);
    }
}
