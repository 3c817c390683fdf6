/*
 * What became of one order, stamped with the agent's clock: run, failed, refused or expired, with a
 * short fixed detail such as not-allowed or command-unknown (empty on success).
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonObject;

/** The result of one order. */
public record ActionResult(String id, Status status, long at, String detail) implements AgentMessage {
    public static final String TYPE = "result";

    public enum Status { SUCCEEDED, FAILED, REFUSED, EXPIRED }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public void write(JsonObject json) {
        json.addProperty("id", id);
        json.addProperty("status", status.name());
        json.addProperty("at", at);
        json.addProperty("detail", detail);
    }

    static ActionResult parse(JsonObject json) throws JsonFields.InvalidMessageException {
        Status status;
        try {
            status = Status.valueOf(JsonFields.string(json, "status", 16));
        } catch (IllegalArgumentException unknown) {
            throw new JsonFields.InvalidMessageException("unknown result status");
        }
        return new ActionResult(JsonFields.string(json, "id", 40), status,
                JsonFields.integer(json, "at", 0, Long.MAX_VALUE / 2), JsonFields.string(json, "detail", 64));
    }
}
