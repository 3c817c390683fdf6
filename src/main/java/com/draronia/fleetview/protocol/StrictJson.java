/*
 * Parses peer text into a Gson tree under strict rules: exactly one RFC 8259 value with nothing
 * after it, no duplicate key in any object, and a bounded nesting depth. Gson's reader does the
 * tokenising in strict mode; this class builds the tree itself so it can refuse duplicates and
 * deep documents, and it keeps integer literals that fit a long as Long, which JsonFields.integer
 * requires. Any failure becomes an InvalidMessageException.
 */
package com.draronia.fleetview.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.regex.Pattern;

/** The one JSON parser for text that came from the network. */
public final class StrictJson {

    /** The deepest nesting of arrays and objects accepted. */
    public static final int MAX_DEPTH = 16;

    /** An integer literal of at most 18 digits always fits a long. */
    private static final Pattern LONG = Pattern.compile("-?[0-9]{1,18}");

    private StrictJson() {}

    /** Parses exactly one JSON value. */
    public static JsonElement parse(String text) throws JsonFields.InvalidMessageException {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(Strictness.STRICT);
            JsonElement value = read(reader, 0);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonFields.InvalidMessageException("trailing data after the JSON value");
            }
            return value;
        } catch (IOException | RuntimeException malformed) {
            throw new JsonFields.InvalidMessageException("malformed JSON");
        }
    }

    private static JsonElement read(JsonReader reader, int depth)
            throws IOException, JsonFields.InvalidMessageException {
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                checkDepth(depth);
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (object.has(name)) {
                        throw new JsonFields.InvalidMessageException("duplicate key");
                    }
                    object.add(name, read(reader, depth + 1));
                }
                reader.endObject();
                return object;
            }
            case BEGIN_ARRAY -> {
                checkDepth(depth);
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) {
                    array.add(read(reader, depth + 1));
                }
                reader.endArray();
                return array;
            }
            case STRING -> {
                return new JsonPrimitive(reader.nextString());
            }
            case NUMBER -> {
                String literal = reader.nextString();
                return new JsonPrimitive(LONG.matcher(literal).matches()
                        ? (Number) Long.valueOf(literal) : new BigDecimal(literal));
            }
            case BOOLEAN -> {
                return new JsonPrimitive(reader.nextBoolean());
            }
            case NULL -> {
                reader.nextNull();
                return JsonNull.INSTANCE;
            }
            default -> throw new JsonFields.InvalidMessageException("unexpected JSON token");
        }
    }

    private static void checkDepth(int depth) throws JsonFields.InvalidMessageException {
        if (depth >= MAX_DEPTH) {
            throw new JsonFields.InvalidMessageException("JSON nested too deeply");
        }
    }
}
