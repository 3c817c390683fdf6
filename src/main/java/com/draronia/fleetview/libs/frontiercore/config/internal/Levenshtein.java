/*
 * Finds, among the declared keys, the one closest to a key the reader did not expect, by edit
 * distance, so a typo can be answered with a did-you-mean suggestion.
 */
package com.draronia.fleetview.libs.frontiercore.config.internal;

import java.util.Collection;
import java.util.Optional;

/** Edit distance between keys. */
public final class Levenshtein {

    private Levenshtein() {
    }

    /**
     * The known key closest to {@code key}, when it is at most a third of the key's length away
     * (at least two edits, so a swap of two letters is found); empty when nothing is that close.
     * Ties go to the first known key.
     */
    public static Optional<String> closest(String key, Collection<String> known) {
        int limit = Math.max(2, key.length() / 3);
        String best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (String candidate : known) {
            int distance = distance(key, candidate);
            if (distance <= limit && distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
