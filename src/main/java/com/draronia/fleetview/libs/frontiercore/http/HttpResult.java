/*
 * Immutable snapshot of one HTTP response whose header map is rebuilt at construction so lookups
 * ignore case. The constructor lower-cases each header name and copies its values, header
 * lower-cases the queried name the same way before reading, and isSuccess checks the 2xx range.
 */
package com.draronia.fleetview.libs.frontiercore.http;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A buffered HTTP response—the status, the case-insensitively keyed headers, the body, and the number of attempts
 * that produced it.
 *
 * @param status the HTTP status code
 * @param headers the response headers, keys lower-cased so {@link #header(String)} is case-insensitive
 * @param body the response body
 * @param attempts the number of attempts made
 */
public record HttpResult(int status, Map<String, List<String>> headers, String body, int attempts) {
    /**
     * Creates a buffered result, normalising the header keys to lower case.
     *
     * @param status the HTTP status code
     * @param headers the response headers
     * @param body the body
     * @param attempts the number of attempts taken
     */
    public HttpResult {
        // The TreeMap keeps header names sorted; names differing only in case, such as X-Id and
        // x-id, collapse to one key, and the later one in the input's iteration order replaces the
        // earlier values.
        final Map<String, List<String>> copy = new TreeMap<>();
        // List.copyOf freezes each value list and throws on a null value.
        headers.forEach((name, values) -> copy.put(name.toLowerCase(Locale.ROOT), List.copyOf(values)));
        headers = Collections.unmodifiableMap(copy);
    }

    /**
     * Whether the status is in the success range (2xx).
     *
     * @return whether the response succeeded
     */
    public boolean isSuccess() {
        // Only 200 through 299 count as success, so 204 succeeds while 199 and a 304 redirect do
        // not.
        return status >= 200 && status < 300;
    }

    /**
     * The first value of the named header (case-insensitive), if present.
     *
     * @param name the header name
     * @return its first value
     */
    public Optional<String> header(String name) {
        final List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
        // A header present with an empty value list reads as absent, the same as a missing header.
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.getFirst());
    }
}
