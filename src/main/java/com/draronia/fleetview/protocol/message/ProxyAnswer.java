/*
 * The proxy's answer to one report: it quotes the nonce of the request it answers, gives the
 * proxy's clock, the cadence it asks for (0 keeps the agent's own interval), whether the agent
 * should send its inventory again, and the orders to run. toJson is the proxy's side; parse is the
 * agent's.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** The answer of the proxy. */
public record ProxyAnswer(String requestNonce, long clock, int cadenceSeconds, boolean resync,
        List<ActionOrder> orders) {
    public static final int MAX_ORDERS = 64;

    public ProxyAnswer {
        orders = List.copyOf(orders);
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("requestNonce", requestNonce);
        json.addProperty("clock", clock);
        json.addProperty("cadenceSeconds", cadenceSeconds);
        json.addProperty("resync", resync);
        JsonArray array = new JsonArray(orders.size());
        orders.forEach(order -> array.add(order.toJson()));
        json.add("orders", array);
        return json.toString();
    }

    public static ProxyAnswer parse(String text) throws JsonFields.InvalidMessageException {
        JsonObject json = JsonFields.parseObject(text);
        List<ActionOrder> orders = new ArrayList<>();
        for (JsonElement element : JsonFields.array(json, "orders", MAX_ORDERS)) {
            orders.add(ActionOrder.parse(JsonFields.asObject(element, "order")));
        }
        return new ProxyAnswer(JsonFields.string(json, "requestNonce", 32),
                JsonFields.integer(json, "clock", 0, Long.MAX_VALUE / 2),
                (int) JsonFields.integer(json, "cadenceSeconds", 0, 3600),
                JsonFields.bool(json, "resync"), orders);
    }
}
