/*
 * One part of the agent's inventory: the server software, Java and system, the start time, the
 * player limit, the actions this server allows with their definition hashes, and a slice of its
 * plugins. Every part carries the same id and the part count, so the proxy can put a large
 * inventory back together.
 */
package com.draronia.fleetview.protocol.message;

import com.draronia.fleetview.protocol.JsonFields;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** What runs on the server, in parts. */
public record Inventory(
        String id,
        int part,
        int count,
        String software,
        String version,
        String minecraft,
        String java,
        String javaVendor,
        String os,
        String arch,
        long startedAt,
        int maxPlayers,
        boolean onlineMode,
        List<AllowedAction> actions,
        List<PluginInfo> plugins) implements AgentMessage {
    /**
     * The value AgentReport.parse matches in an entry's "type" field to route the entry to this
     * parse.
     */
    public static final String TYPE = "inventory";
    /**
     * Bounds count in parse, so one inventory is split into 1 to 16 parts, and part must then lie
     * in 0 to count - 1.
     */
    public static final int MAX_PARTS = 16;
    /**
     * A limit for each part, not for the whole inventory: across MAX_PARTS parts that allows at
     * most 16 × 500 = 8000 plugin entries.
     */
    public static final int MAX_PLUGINS = 500;
    /**
     * Like MAX_PLUGINS, this bounds the actions array of one part only.
     */
    public static final int MAX_ACTIONS = 256;
    /**
     * Caps the authors array of each plugin entry; parse also limits each author to 64 characters.
     */
    public static final int MAX_AUTHORS = 8;

    /** An action this server allows, with the hash of its definition. */
    public record AllowedAction(String name, String hash) {}

    /** One plugin of the server. */
    public record PluginInfo(String name, String version, boolean enabled, List<String> authors) {
        /**
         * List.copyOf gives an unmodifiable list and throws NullPointerException on a null list or
         * a null author.
         */
        public PluginInfo {
            authors = List.copyOf(authors);
        }
    }

    /**
     * Copies both lists so the record cannot change after construction; a null entry in either
     * throws NullPointerException.
     */
    public Inventory {
        actions = List.copyOf(actions);
        plugins = List.copyOf(plugins);
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * Writes no "type" because AgentReport adds it before calling write. None of parse's bounds
     * are checked here, so the sender must keep values within them, for example software within 64
     * characters and action names within 32, or the proxy refuses the whole report.
     */
    @Override
    public void write(JsonObject json) {
        json.addProperty("id", id);
        json.addProperty("part", part);
        json.addProperty("count", count);
        json.addProperty("software", software);
        json.addProperty("version", version);
        json.addProperty("minecraft", minecraft);
        json.addProperty("java", java);
        json.addProperty("javaVendor", javaVendor);
        json.addProperty("os", os);
        json.addProperty("arch", arch);
        json.addProperty("startedAt", startedAt);
        json.addProperty("maxPlayers", maxPlayers);
        json.addProperty("onlineMode", onlineMode);
        JsonArray actionArray = new JsonArray(actions.size());
        for (AllowedAction action : actions) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", action.name());
            entry.addProperty("hash", action.hash());
            actionArray.add(entry);
        }
        json.add("actions", actionArray);
        JsonArray pluginArray = new JsonArray(plugins.size());
        for (PluginInfo plugin : plugins) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", plugin.name());
            entry.addProperty("version", plugin.version());
            entry.addProperty("enabled", plugin.enabled());
            // Authors are sent as an array of plain strings, which parse reads back with
            // JsonFields.asString.
            JsonArray authors = new JsonArray(plugin.authors().size());
            plugin.authors().forEach(authors::add);
            entry.add("authors", authors);
            pluginArray.add(entry);
        }
        json.add("plugins", pluginArray);
    }

    /**
     * Reads count before part because part's upper bound comes from count: with count 4, part may
     * be 0 to 3, and with count 1 only 0.
     */
    static Inventory parse(JsonObject json) throws JsonFields.InvalidMessageException {
        int count = (int) JsonFields.integer(json, "count", 1, MAX_PARTS);
        // The int casts are lossless here because both bounds are at most MAX_PARTS.
        int part = (int) JsonFields.integer(json, "part", 0, count - 1);
        List<AllowedAction> actions = new ArrayList<>();
        // The limit passed to JsonFields.array bounds the array read, and each element must be an
        // object holding name and hash.
        for (JsonElement element : JsonFields.array(json, "actions", MAX_ACTIONS)) {
            JsonObject entry = JsonFields.asObject(element, "action");
            actions.add(new AllowedAction(JsonFields.string(entry, "name", 32), JsonFields.string(entry, "hash", 64)));
        }
        List<PluginInfo> plugins = new ArrayList<>();
        for (JsonElement element : JsonFields.array(json, "plugins", MAX_PLUGINS)) {
            JsonObject entry = JsonFields.asObject(element, "plugin");
            // Authors are read before the plugin's own fields, so one bad author refuses the part
            // before the name is checked.
            List<String> authors = new ArrayList<>();
            for (JsonElement author : JsonFields.array(entry, "authors", MAX_AUTHORS)) {
                authors.add(JsonFields.asString(author, "author", 64));
            }
            plugins.add(new PluginInfo(JsonFields.string(entry, "name", 64), JsonFields.string(entry, "version", 64),
                    JsonFields.bool(entry, "enabled"), authors));
        }
        // The record is built only after every action and plugin has been read, so any invalid
        // entry throws InvalidMessageException and no partial inventory results.
        return new Inventory(JsonFields.string(json, "id", 64), part, count,
                JsonFields.string(json, "software", 64), JsonFields.string(json, "version", 128),
                JsonFields.string(json, "minecraft", 32), JsonFields.string(json, "java", 64),
                JsonFields.string(json, "javaVendor", 128), JsonFields.string(json, "os", 64),
                JsonFields.string(json, "arch", 32), JsonFields.integer(json, "startedAt", 0, Long.MAX_VALUE),
                (int) JsonFields.integer(json, "maxPlayers", -1, 10000), JsonFields.bool(json, "onlineMode"),
                actions, plugins);
    }
}
