/*
 * Carries everything HttpService needs to send one request, normalised at construction, and offers
 * a shortcut for JSON POST requests.
 */
package com.draronia.fleetview.libs.frontiercore.http;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** An outgoing request: method, URL, headers, body, rate-limit bucket and a description for messages. */
public record OutgoingRequest(String method, URI uri, Map<String, String> headers,
    String body, String bucket, String description) {

  public OutgoingRequest {
    // Upper-casing lets callers pass post; a null method fails here with a NullPointerException.
    method = method.toUpperCase(Locale.ROOT);
    Objects.requireNonNull(uri, "uri");
    // Map.copyOf makes the headers immutable and rejects null names or values; its iteration order
    // is unspecified, so the caller's header order is not guaranteed.
    headers = Map.copyOf(new LinkedHashMap<>(headers));
    Objects.requireNonNull(body, "body");
    Objects.requireNonNull(bucket, "bucket");
    Objects.requireNonNull(description, "description");
  }

  /** Convenience request for JSON bodies. */
  public static OutgoingRequest postJson(final URI uri, final String json, final String bucket,
      final String description) {
    return new OutgoingRequest("POST", uri,
        Map.of("Content-Type", "application/json"), json, bucket, description);
  }
}
