/*
 * Turns user-typed duration text into a Duration wrapped in a Result, optionally range-checked,
 * and renders a Duration back into the same compact unit notation. parse(raw) either reads the
 * whole string as a plain second count or walks it segment by segment with SEGMENT, adding
 * quantity times UNIT_SECONDS with overflow checks. parse(raw, min, max) reuses it, then compares
 * against inclusive bounds and reports both sides through format. Bad input never throws: it
 * becomes an Issue error under one of the three public keys. UNITS and UNIT_SECONDS are parallel
 * arrays, so a unit letter's position selects its multiplier.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/// Parsing of human-friendly duration strings ("8h", "1h30m", "45").
///
/// Accepted units, case-insensitively: `w` (weeks), `d` (days), `h` (hours), `m` (minutes),
/// `s` (seconds). Keeping them strictly decreasing prevents ambiguous or duplicated segments.
/// A missing unit means seconds. Components are summed without using floating-point values.
public final class Durations {
    public static final String INVALID = "common.invalid-duration";
    public static final String TOO_SHORT = "common.duration-too-short";
    public static final String TOO_LONG = "common.duration-too-long";

    private static final Pattern PLAIN_SECONDS = Pattern.compile("\\d+");
    /// One `<number><unit>` segment, optionally surrounded by whitespace; the parser requires
    /// each match to start exactly where the previous one ended.
    private static final Pattern SEGMENT = Pattern.compile("\\s*(\\d+)\\s*([wdhms])");
    /**
     * Order matters: a letter's index here is both its multiplier index in UNIT_SECONDS and the
     * rank used to enforce decreasing units, so w=0 is the largest unit and s=4 the smallest.
     */
    private static final String UNITS = "wdhms";
    private static final long[] UNIT_SECONDS = {604_800, 86_400, 3_600, 60, 1};

    private Durations() {
    }

    /// Parses a duration with error `common.invalid-duration` on bad input. The segments
    /// `\s*(\d+)\s*([wdhms])` must consume the whole input and their units must strictly decrease.
    ///
    /// @param raw the user-provided string, possibly null or blank
    /// @return the summed duration, or a failed [Result] carrying `INVALID`
    public static Result<Duration> parse(@Nullable String raw) {
        if (raw == null) {
            // Issue refuses null placeholder values, so a null input is reported with an empty
            // value instead.
            return invalid("");
        }
        // Trimming lets surrounding spaces pass, and lowercasing lets "1H30M" match the lowercase
        // unit class.
        var value = raw.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return invalid(raw);
        }
        try {
            if (PLAIN_SECONDS.matcher(value).matches()) {
                // A digit string too long for a long throws NumberFormatException here, which the
                // catch below turns into INVALID.
                return Result.ok(Duration.ofSeconds(Long.parseLong(value)));
            }
            var matcher = SEGMENT.matcher(value);
            long seconds = 0;
            int position = 0;
            int minimumUnit = -1;
            // find(position) resets the matcher and searches from position; requiring start() ==
            // position rejects anything between segments, so "1hx30m" stops at "x".
            while (position < value.length() && matcher.find(position) && matcher.start() == position) {
                int unit = UNITS.indexOf(matcher.group(2));
                // Units must strictly decrease: "1h30m" gives h=2 then m=3 and passes with
                // 3600+1800=5400 seconds, while "30m1h" or a repeated "1h1h" is rejected.
                if (unit <= minimumUnit) {
                    return invalid(raw);
                }
                minimumUnit = unit;
                long quantity = Long.parseLong(matcher.group(1));
                // multiplyExact and addExact throw ArithmeticException on long overflow instead of
                // wrapping, so a huge week count becomes INVALID.
                seconds = Math.addExact(seconds, Math.multiplyExact(quantity, UNIT_SECONDS[unit]));
                position = matcher.end();
            }
            // The loop stopped before the end, so some trailing text was not a valid segment.
            if (position != value.length()) {
                return invalid(raw);
            }
            return Result.ok(Duration.ofSeconds(seconds));
        } catch (NumberFormatException | ArithmeticException overflow) {
            return invalid(raw);
        }
    }

    /// Parses a duration and checks it against inclusive limits: the `TOO_SHORT`
    /// / `TOO_LONG` issues carry the parsed value and the violated limit.
    ///
    /// @param raw the user-provided string, possibly null or blank
    /// @param min the inclusive minimum
    /// @param max the inclusive maximum
    /// @return the parsed duration, or a failed [Result] on bad syntax or out of range
    public static Result<Duration> parse(@Nullable String raw, Duration min, Duration max) {
        var parsed = parse(raw);
        if (parsed.hasErrors()) {
            return parsed;
        }
        Duration value = parsed.value();
        // Both bounds are inclusive: a value equal to min or max passes.
        if (value.compareTo(min) < 0) {
            return Result.failure(Issue.error(TOO_SHORT,
                "value", format(value), "min", format(min)));
        }
        if (value.compareTo(max) > 0) {
            return Result.failure(Issue.error(TOO_LONG,
                "value", format(value), "max", format(max)));
        }
        return parsed;
    }

    /// Formats a duration into days, hours, minutes and seconds: "0s", "5m", "8h" or
    /// "1h30m15s". Negative durations are rejected because they have no representation
    /// in this format.
    public static String format(Duration duration) {
        if (duration.isNegative()) {
            throw new IllegalArgumentException("Negative duration " + duration);
        }
        // getSeconds drops the sub-second part, so 1.5 seconds renders as "1s" and half a second
        // as "0s".
        long seconds = duration.getSeconds();
        if (seconds == 0) {
            return "0s";
        }
        var result = new StringBuilder();
        // Starting at index 1 skips weeks, so one week renders as "7d". For example, 5415 seconds
        // gives 1h, the remaining 1815 give 30m, then 15s, for "1h30m15s".
        for (int index = 1; index < UNITS.length(); index++) {
            long quantity = seconds / UNIT_SECONDS[index];
            // Zero components are left out, so 3600 seconds gives "1h" rather than "1h0m0s".
            if (quantity > 0) {
                result.append(quantity).append(UNITS.charAt(index));
                seconds -= quantity * UNIT_SECONDS[index];
            }
        }
        return result.toString();
    }

    private static Result<Duration> invalid(String raw) {
        return Result.failure(Issue.error(INVALID, "value", raw));
    }
}
