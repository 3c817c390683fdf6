/*
 * Reads typed, bounded fields from a JSON object parsed from peer text. It throws
 * InvalidMessageException on the first field that is missing, mistyped, out of range, or holds a
 * character SafeText forbids. Callers such as Envelope.parse use these helpers field by field. The
 * exception message names only the field, so callers can map every failure to a single rejection.
 */
package com.draronia.fleetview.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

/**
 * Access to the fields of a peer-supplied JSON document.
 *
 * The checks are gathered in one place: exact value types, bounded length for
 * text, finite numbers, and safe characters. Nothing is coerced or defaulted.
 * A field that is missing, of the wrong type or out of bounds rejects the
 * message instead of quietly becoming something else.
 */
public final class JsonFields {

    private JsonFields() {}

    /** Thrown when a message does not match the expected shape. Carries no peer data. */
    public static final class InvalidMessageException extends Exception {
        public InvalidMessageException(String detail) {
            // Suppression and stack-trace capture are both switched off, which makes the exception
            // cheap to throw for every malformed message.
            super(detail, null, false, false);
        }
    }

    /** Parse a body that must be a single JSON object. */
    public static JsonObject parseObject(String body) throws InvalidMessageException {
        // Whatever StrictJson accepts must still be an object; an array or primitive at the top
        // level is rejected here.
        JsonElement element = StrictJson.parse(body);
        if (!element.isJsonObject()) throw new InvalidMessageException("not a JSON object");
        return element.getAsJsonObject();
    }

    public static String string(JsonObject object, String name, int maxLength)
            throws InvalidMessageException {
        return optionalString(object, name, maxLength)
                .orElseThrow(() -> new InvalidMessageException("missing " + name));
    }

    public static Optional<String> optionalString(JsonObject object, String name, int maxLength)
            throws InvalidMessageException {
        JsonElement element = object.get(name);
        // A JSON null is treated the same as an absent field, so string reports it as missing.
        if (element == null || element.isJsonNull()) return Optional.empty();
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new InvalidMessageException(name + " is not a string");
        }
        String value = element.getAsString();
        // Length counts UTF-16 units, so an emoji outside the basic plane uses two of maxLength.
        if (value.length() > maxLength) throw new InvalidMessageException(name + " is too long");
        if (!SafeText.isSafe(value)) throw new InvalidMessageException(name + " contains a forbidden character");
        return Optional.of(value);
    }

    public static long integer(JsonObject object, String name, long min, long max)
            throws InvalidMessageException {
        JsonElement element = object.get(name);
        // Only absence is reported as missing here; a JSON null reaches the overload below and
        // fails as not a number.
        if (element == null) throw new InvalidMessageException("missing " + name);
        return integer(element, name, min, max);
    }

    public static long integer(JsonElement element, String name, long min, long max)
            throws InvalidMessageException {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new InvalidMessageException(name + " is not a number");
        }
        Number number = element.getAsJsonPrimitive().getAsNumber();
        // Only numbers the parser produced as Long count as integers.
        if (!(number instanceof Long)) {
            throw new InvalidMessageException(name + " is not an integer");
        }
        long value = number.longValue();
        // Both bounds are inclusive: with min 0 and max Integer.MAX_VALUE, 0 is accepted and -1 is
        // rejected.
        if (value < min || value > max) throw new InvalidMessageException(name + " is out of bounds");
        return value;
    }

    public static double decimal(JsonObject object, String name, double min, double max)
            throws InvalidMessageException {
        JsonElement element = object.get(name);
        // Unlike integer, this reports both absence and JSON null as not a number rather than as
        // missing.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new InvalidMessageException(name + " is not a number");
        }
        double value;
        try {
            // A failed numeric conversion is reported as not a number rather than escaping as an
            // unchecked exception.
            value = element.getAsDouble();
        } catch (NumberFormatException tooLarge) {
            throw new InvalidMessageException(name + " is not a number");
        }
        // NaN fails every comparison, so without isFinite it would pass the bounds check.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new InvalidMessageException(name + " is out of bounds");
        }
        return value;
    }

    public static boolean bool(JsonObject object, String name) throws InvalidMessageException {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new InvalidMessageException(name + " is not a boolean");
        }
        return element.getAsBoolean();
    }

    public static JsonArray array(JsonObject object, String name, int maxLength)
            throws InvalidMessageException {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonArray()) {
            throw new InvalidMessageException(name + " is not an array");
        }
        JsonArray array = element.getAsJsonArray();
        // Only the element count is bounded; the elements are returned unchecked, for the caller
        // to read with asObject, asString or integer.
        if (array.size() > maxLength) throw new InvalidMessageException(name + " has too many elements");
        return array;
    }

    public static JsonObject object(JsonObject object, String name) throws InvalidMessageException {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonObject()) {
            throw new InvalidMessageException(name + " is not an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Applies the same checks as object, but to an element already taken from an array or object;
     * name is used only in the message.
     */
    public static JsonObject asObject(JsonElement element, String name) throws InvalidMessageException {
        if (element == null || !element.isJsonObject()) {
            throw new InvalidMessageException(name + " is not an object");
        }
        return element.getAsJsonObject();
    }

    public static String asString(JsonElement element, String name, int maxLength)
            throws InvalidMessageException {
        // Mirrors optionalString for a required value, so both absence and JSON null are rejected.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new InvalidMessageException(name + " is not a string");
        }
        String value = element.getAsString();
        if (value.length() > maxLength) throw new InvalidMessageException(name + " is too long");
        if (!SafeText.isSafe(value)) throw new InvalidMessageException(name + " contains a forbidden character");
        return value;
    }
}
