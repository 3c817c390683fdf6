/*
 * The body an agent seals and posts on each exchange: a list of messages, each written as an
 * object with its "type" and its fields. toJson is the agent's side; parse is the proxy's, which
 * reads each object back by its type through that kind's parse and refuses an unknown type, more
 * than MAX_MESSAGES messages, or any field out of its bounds.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** One report of an agent. */
public record AgentReport(List<AgentMessage> messages) {
    /** A heartbeat, 62 queued messages and a backlog. */
    public static final int MAX_MESSAGES = 64;

    public AgentReport {
        messages = List.copyOf(messages);
    }

    public String toJson() {
        JsonArray array = new JsonArray(messages.size());
        for (AgentMessage message : messages) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", message.type());
            message.write(entry);
            array.add(entry);
        }
        JsonObject json = new JsonObject();
        json.add("messages", array);
        return json.toString();
    }

    public static AgentReport parse(String text) throws JsonFields.InvalidMessageException {
        JsonObject json = JsonFields.parseObject(text);
        List<AgentMessage> messages = new ArrayList<>();
        for (JsonElement element : JsonFields.array(json, "messages", MAX_MESSAGES)) {
            JsonObject entry = JsonFields.asObject(element, "message");
            String type = JsonFields.string(entry, "type", 32);
            messages.add(switch (type) {
                case Heartbeat.TYPE -> Heartbeat.parse(entry);
                case ServerEvents.TYPE -> ServerEvents.parse(entry);
                case WorldsReport.TYPE -> WorldsReport.parse(entry);
                case Inventory.TYPE -> Inventory.parse(entry);
                case ActionResult.TYPE -> ActionResult.parse(entry);
                case Backlog.TYPE -> Backlog.parse(entry);
                default -> throw new JsonFields.InvalidMessageException("unknown message type");
            });
        }
        return new AgentReport(messages);
    }
}
