/*
 * Holds the server events an agent reports, and converts them to and from the JSON body of an
 * "events" message. write emits each event's kind name, its "at" value and, only when present, its
 * plugin name. parse reads the same shape back through JsonFields with length and range bounds. It
 * rejects more than MAX_EVENTS entries and turns an unrecognized kind into
 * InvalidMessageException.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Server events reported by the agent. */
public record ServerEvents(List<Event> events) implements AgentMessage {
    public static final String TYPE = "events";
    public static final int MAX_EVENTS = 100;

    public enum Kind {
        STARTED, STOPPING, PLUGIN_DISABLED, PLUGIN_ENABLED
    }

    /** Only lifecycle and plugin disable/enable events are defined. */
    public record Event(Kind kind, long at, Optional<String> plugin) {}

    public ServerEvents {
        // List.copyOf makes the list unmodifiable and detaches it from the caller's list. It
        // throws NullPointerException on a null list or a null element.
        events = List.copyOf(events);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void write(JsonObject json) {
        JsonArray array = new JsonArray(events.size());
        for (Event event : events) {
            JsonObject entry = new JsonObject();
            entry.addProperty("kind", event.kind().name());
            entry.addProperty("at", event.at());
            // An absent plugin leaves the "plugin" key out entirely rather than writing null, and
            // parse reads it back through optionalString.
            event.plugin().ifPresent(name -> entry.addProperty("plugin", name));
            array.add(entry);
        }
        json.add("events", array);
    }

    static ServerEvents parse(JsonObject json) throws JsonFields.InvalidMessageException {
        List<Event> events = new ArrayList<>();
        for (JsonElement element : JsonFields.array(json, "events", MAX_EVENTS)) {
            JsonObject entry = JsonFields.asObject(element, "event");
            Kind kind;
            try {
                // valueOf matches the exact constant name, so "started" is rejected as an unknown
                // kind, just like any unlisted name.
                kind = Kind.valueOf(JsonFields.string(entry, "kind", 32));
            } catch (IllegalArgumentException unknown) {
                throw new JsonFields.InvalidMessageException("unknown event kind");
            }
            // "at" must be between 0 and 4611686018427387903 inclusive, so negative values fail
            // parsing. The plugin name, when present, is capped at 64 characters.
            events.add(new Event(kind, JsonFields.integer(entry, "at", 0,
                    Long.MAX_VALUE / 2), JsonFields.optionalString(entry, "plugin", 64)));
        }
        return new ServerEvents(events);
    }
}
