/*
 * Decides whether a reported version string lies between an inclusive minimum and an exclusive
 * maximum, where an empty maximum means no upper bound. contains and the static compare both
 * reduce each string to at most six numeric components. They compare these as longs, padding the
 * shorter list with zeros.
 */
package com.draronia.fleetview.libs.frontiercore.paper.integration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A half-open range of plugin versions, used to decide whether an integration is known
 * to work against the plugin that is actually installed.
 *
 * <p>Versions are compared numerically, component by component: {@code 2.10} is newer
 * than {@code 2.9}, and {@code 2.0.1} is newer than {@code 2}. Anything after the first
 * {@code -}, {@code +} or space is ignored, so {@code 2.0.18-beta+4dcd5ed} compares like
 * {@code 2.0.18}.
 *
 * <p>A range checks the version the plugin reports about itself at runtime; the
 * filename is never consulted.
 *
 * @param minimum   the lower bound, inclusive
 * @param maximum   the upper bound, exclusive; empty for no upper bound
 */
public record VersionRange(String minimum, String maximum) {

    /**
     * Matches runs of digits, so any non-digit between them splits components, not only a dot: 2_1
     * reads as 2.1.
     */
    private static final Pattern NUMBERS = Pattern.compile("\\d+");

    public VersionRange {
        Objects.requireNonNull(minimum, "minimum");
        Objects.requireNonNull(maximum, "maximum");
    }

    /** A range open towards newer versions. */
    public static VersionRange atLeast(String minimum) {
        return new VersionRange(minimum, "");
    }

    /**
     * Whether {@code version} falls inside the range: not older than the minimum and
     * older than the maximum.
     */
    public boolean contains(String version) {
        if (compare(version, minimum) < 0) {
            return false;
        }
        // Example: with minimum 2.0 and maximum 3.0, version 2.9.9 passes both checks. Version 3.0
        // fails the second check because the upper bound is exclusive.
        return maximum.isEmpty() || compare(version, maximum) < 0;
    }

    /**
     * Compares two dotted versions component by component, {@code 0} when they are
     * equal, a negative number when {@code first} is older, a positive number when
     * newer. Suffixes (beta tags, commit hashes) are ignored.
     */
    public static int compare(String first, String second) {
        List<Long> left = numbers(first);
        List<Long> right = numbers(second);
        // Missing components count as zero, so 2 and 2.0.0 compare equal. Comparing 2.0.1 with 2
        // reaches the third component, where 1 beats 0.
        for (int i = 0, size = Math.max(left.size(), right.size()); i < size; i++) {
            long x = i < left.size() ? left.get(i) : 0;
            long y = i < right.size() ? right.get(i) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    /** The numeric components of a version, capped so a hostile string cannot grow them. */
    private static List<Long> numbers(String version) {
        // Stop at the first suffix: "2.0.18-beta+hash" is 2.0.18
        String core = version.split("[-+ ]", 2)[0];
        List<Long> numbers = new ArrayList<>();
        Matcher matcher = NUMBERS.matcher(core);
        // Components after the sixth are ignored, so 1.2.3.4.5.6.7 and 1.2.3.4.5.6.8 compare
        // equal.
        while (matcher.find() && numbers.size() < 6) {
            try {
                numbers.add(Long.parseLong(matcher.group()));
            } catch (NumberFormatException tooLong) {
                // A digit run too long for a long becomes Long.MAX_VALUE. Any two such components
                // therefore compare equal, and both rank above every smaller number.
                numbers.add(Long.MAX_VALUE);
            }
        }
        return numbers;
    }

    @Override
    public String toString() {
        // Yields ">= 2.0" for atLeast("2.0") and ">= 2.0 < 3.0" when both bounds are set. This is
        // the text used in the version warnings and the INCOMPATIBLE detail.
        return maximum.isEmpty() ? ">= " + minimum : ">= " + minimum + " < " + maximum;
    }
}
