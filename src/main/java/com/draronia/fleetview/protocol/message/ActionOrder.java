/*
 * An order of the proxy: run the named action, whose definition must have the given hash, before
 * the expiry on the proxy's clock, with these parameter values. The id is what the agent remembers
 * so that an order never runs twice.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** One order of the proxy. */
public record ActionOrder(String id, String name, String hash, long expires, Map<String, String> params) {
    public static final int MAX_PARAMS = 8;
    public static final int MAX_VALUE = 500;

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,40}");

    public ActionOrder {
        params = Map.copyOf(params);
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("hash", hash);
        json.addProperty("expires", expires);
        JsonObject values = new JsonObject();
        params.forEach(values::addProperty);
        json.add("params", values);
        return json;
    }

    static ActionOrder parse(JsonObject json) throws JsonFields.InvalidMessageException {
        String id = JsonFields.string(json, "id", 40);
        if (!ID.matcher(id).matches()) {
            throw new JsonFields.InvalidMessageException("invalid order id");
        }
        JsonObject values = JsonFields.object(json, "params");
        if (values.size() > MAX_PARAMS) {
            throw new JsonFields.InvalidMessageException("params has too many entries");
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String name : values.keySet()) {
            if (name.length() > 32) {
                throw new JsonFields.InvalidMessageException("params has a name that is too long");
            }
            params.put(name, JsonFields.string(values, name, MAX_VALUE));
        }
        return new ActionOrder(id, JsonFields.string(json, "name", 32), JsonFields.string(json, "hash", 64),
                JsonFields.integer(json, "expires", 0, Long.MAX_VALUE / 2), params);
    }
}
