/*
 * Defines the five parameter types, their configuration keys and whether they carry bounds, and
 * validates a raw string against a type and its bounds. validate refuses null first, then
 * dispatches per type and returns a Validation holding either a canonical value or a short reason
 * code such as missing, out-of-bounds or not-integer. ActionDefinition.validate collects those
 * reasons per parameter, and the canonical values are what render later substitutes into a
 * command.
 */
package com.draronia.fleetview.protocol.action;

import com.draronia.fleetview.libs.frontiercore.common.Durations;
import com.draronia.fleetview.libs.frontiercore.common.Ids;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.protocol.SafeText;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The value types a parameter can declare.
 *
 * <p>Every supplied value is validated here against the declaration and
 * brought into a canonical form.
 */
public enum ParamType {

    /** A {@code long} within {@code min..max} inclusive. */
    INTEGER("integer"),

    /** A {@link Durations#parse duration} in whole seconds, within {@code min..max}. */
    DURATION("duration"),

    /** An ASCII identifier, lowercased, matching {@link Ids}' grammar. */
    IDENTIFIER("identifier"),

    /** A player name, matching {@code [A-Za-z0-9_]{3,16}}. */
    PLAYER("player"),

    /**
     * Free text, between {@code min} and {@code max} characters.
     *
     * <p>Text cannot be placed into a command template. Text that is not safe
     * or is blank is refused rather than rewritten.
     */
    TEXT("text");

    /**
     * Case is kept as given, and the length is 3 to 16 characters.
     */
    private static final Pattern PLAYER_NAME =
            Pattern.compile("[A-Za-z0-9_]{3,16}");

    // ASCII decimal only, no leading plus and at most 18 digits, so that
    // Long.parseLong never sees a sign or digit form it would otherwise accept.
    private static final Pattern DECIMAL =
            Pattern.compile("-?[0-9]{1,18}");

    private final String key;

    ParamType(final String key) {
        this.key = key;
    }

    /** Identifier used in the configuration file. */
    public String key() {
        return key;
    }

    /** Looks a type up by key, case-insensitively. */
    public static Optional<ParamType> byKey(final String key) {
        for (final ParamType type : values()) {
            // The key is lowercased with Locale.ROOT before comparing against the lowercase keys,
            // so INTEGER and Integer both find INTEGER.
            if (type.key.equals(key.toLowerCase(Locale.ROOT))) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    /** Whether this type carries bounds. */
    public boolean bounded() {
        // IDENTIFIER and PLAYER are the unbounded types, and ParamSpec requires their bounds to be
        // 0.
        return this == INTEGER || this == DURATION || this == TEXT;
    }

    /**
     * Validates {@code raw} and returns its canonical form.
     *
     * <p>Integers come back in {@link Long#toString} form, durations in whole
     * seconds and identifiers lowercased.
     *
     * @param raw   what was supplied, or {@code null} when nothing was
     * @param min   the lower bound
     * @param max   the upper bound
     * @return the canonical value or the reason it was refused
     */
    public Validation validate(final @Nullable String raw, final long min, final long max) {
        if (raw == null) {
            return Validation.refused("missing");
        }
        return switch (this) {
            case INTEGER -> {
                // Eighteen digits stay below Long.MAX_VALUE, so parseLong cannot overflow here; a
                // 19-digit value is refused as not-integer rather than clamped.
                if (!DECIMAL.matcher(raw).matches()) {
                    yield Validation.refused("not-integer");
                }
                final long value = Long.parseLong(raw);
                // Leading zeros are normalised away: -007 against bounds -10..10 yields -7.
                yield value >= min && value <= max
                        ? Validation.ok(Long.toString(value))
                        : Validation.refused("out-of-bounds");
            }
            case DURATION -> {
                // Over-long input is refused before it reaches the parser.
                if (raw.length() > 32) {
                    yield Validation.refused("not-duration");
                }
                final Result<Duration> parsed = Durations.parse(raw);
                if (parsed.hasErrors()) {
                    yield Validation.refused("not-duration");
                }
                // The declared bounds were stored in seconds too, so both sides of the comparison
                // use the same unit.
                final long seconds = parsed.value().toSeconds();
                yield seconds >= min && seconds <= max
                        ? Validation.ok(Long.toString(seconds))
                        : Validation.refused("out-of-bounds");
            }
            case IDENTIFIER -> {
                // The ASCII check comes before lowercasing because Locale.ROOT lowercasing turns
                // some non-ASCII characters into ASCII letters, which could then pass the Ids
                // check.
                if (!raw.chars().allMatch(c -> c < 128)) {
                    yield Validation.refused("not-identifier");
                }
                // The canonical form is lowercase, so Dock and dock yield the same value.
                final String folded = raw.toLowerCase(Locale.ROOT);
                yield Ids.isValid(folded)
                        ? Validation.ok(folded)
                        : Validation.refused("not-identifier");
            }
            // Unlike identifiers, player names are returned exactly as given.
            case PLAYER -> PLAYER_NAME.matcher(raw).matches()
                    ? Validation.ok(raw)
                    : Validation.refused("not-player");
            case TEXT -> {
                // Length is counted in UTF-16 code units by String.length against the declared
                // bounds, so text 1..20 refuses a 21-character message.
                if (raw.length() < min || raw.length() > max) {
                    yield Validation.refused("out-of-bounds");
                }
                // Unsafe characters are refused before the blank check.
                if (!SafeText.isSafe(raw)) {
                    yield Validation.refused("control-character");
                }
                // A value of spaces only is refused as blank; accepted text is returned unchanged.
                yield raw.isBlank()
                        ? Validation.refused("blank")
                        : Validation.ok(raw);
            }
        };
    }

    /**
     * The outcome of {@link #validate(String, long, long)}.
     *
     * <p>Exactly one of the two fields is non-null.
     *
     * @param value  the canonical value, present when {@link #accepted()}
     * @param reason why it was refused, present when not accepted
     */
    public record Validation(@Nullable String value, @Nullable String reason) {

        static Validation ok(final String value) {
            // Builds an accepted outcome; reason stays null, so accepted() is true.
            return new Validation(value, null);
        }

        static Validation refused(final String reason) {
            return new Validation(null, reason);
        }

        /** Whether the value was accepted. */
        public boolean accepted() {
            // Decided by reason alone; every refused call in validate passes a non-null code.
            return reason == null;
        }

    }

}
