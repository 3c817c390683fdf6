/*
 * One message an agent puts into a report. Each kind names its type and writes its own fields into
 * the JSON object AgentReport gives it; AgentReport adds the type and, on the proxy's side, hands
 * the object back to that kind's package-private parse.
 */
package com.draronia.fleetview.protocol.message;

import com.google.gson.JsonObject;

/** A message of an agent report. */
public interface AgentMessage {

    /** The value of the message's "type" field. */
    String type();

    /** Writes the message's fields into {@code json}. */
    void write(JsonObject json);
}
