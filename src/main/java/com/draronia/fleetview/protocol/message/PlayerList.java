/*
 * The players of a heartbeat: the full list, or the players added and removed since the last list
 * the proxy acknowledged. A full list carries every player in added and nothing in removed.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Online players, whole or as changes. */
public record PlayerList(boolean full, List<UUID> added, List<UUID> removed) {
    public static final int MAX_PLAYERS = 10000;

    public PlayerList {
        added = List.copyOf(added);
        removed = List.copyOf(removed);
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("full", full);
        json.add("added", ids(added));
        json.add("removed", ids(removed));
        return json;
    }

    private static JsonArray ids(List<UUID> players) {
        JsonArray array = new JsonArray(players.size());
        players.forEach(player -> array.add(player.toString()));
        return array;
    }

    static PlayerList parse(JsonObject json) throws JsonFields.InvalidMessageException {
        return new PlayerList(JsonFields.bool(json, "full"), ids(json, "added"), ids(json, "removed"));
    }

    private static List<UUID> ids(JsonObject json, String name) throws JsonFields.InvalidMessageException {
        List<UUID> players = new ArrayList<>();
        for (JsonElement element : JsonFields.array(json, name, MAX_PLAYERS)) {
            String text = JsonFields.asString(element, "player", 36);
            try {
                UUID id = UUID.fromString(text);
                // Only the canonical spelling is taken, so one player has one text.
                if (!id.toString().equals(text)) {
                    throw new IllegalArgumentException(text);
                }
                players.add(id);
            } catch (IllegalArgumentException invalid) {
                throw new JsonFields.InvalidMessageException("invalid player id");
            }
        }
        return players;
    }
}
