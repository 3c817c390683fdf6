/*
 * Holds the HTTP tuning values and rejects bad ones at construction; read takes three of them from
 * config and the rest from the defaults.
 */
package com.draronia.fleetview.libs.frontiercore.http;

import com.draronia.fleetview.libs.frontiercore.config.ConfigNode;

import java.time.Duration;
import java.util.Objects;

/** The `http:` config block: timeouts and queue. Durations and sizes are validated. */
public record HttpSettings(Duration connectTimeout, Duration requestTimeout, int queueCapacity,
    int retries, Duration backoff, Duration drainTimeout) {

  public HttpSettings {
    Objects.requireNonNull(connectTimeout, "connectTimeout");
    Objects.requireNonNull(requestTimeout, "requestTimeout");
    Objects.requireNonNull(backoff, "backoff");
    Objects.requireNonNull(drainTimeout, "drainTimeout");
    // Timeouts must be strictly positive, but a zero backoff retries without delay and a zero
    // drain time makes close drop pending requests at once.
    if (connectTimeout.isNegative() || connectTimeout.isZero()
        || requestTimeout.isNegative() || requestTimeout.isZero()
        || backoff.isNegative() || drainTimeout.isNegative()) {
      throw new IllegalArgumentException("HTTP durations must be positive");
    }
    // At most 10 retries keeps the backoff shift in HttpService at 9 or below.
    if (queueCapacity < 1 || retries < 0 || retries > 10) {
      throw new IllegalArgumentException(
          "The HTTP queue needs at least one place and 0 to 10 retries");
    }
  }

  public static HttpSettings defaults() {
    return new HttpSettings(Duration.ofSeconds(5), Duration.ofSeconds(10), 500, 3,
        Duration.ofSeconds(1), Duration.ofSeconds(5));
  }

  public static HttpSettings read(final ConfigNode http) {
    final HttpSettings defaults = defaults();
    http.closed("connect-timeout", "request-timeout", "queue-size");
    // Each value falls back to the first argument and is bounded by the next two, so
    // connect-timeout lies between 500 ms and one minute.
    return new HttpSettings(
        http.get("connect-timeout").duration(defaults.connectTimeout(),
            Duration.ofMillis(500), Duration.ofMinutes(1)),
        http.get("request-timeout").duration(defaults.requestTimeout(),
            Duration.ofSeconds(1), Duration.ofMinutes(5)),
        http.get("queue-size").integer(defaults.queueCapacity(), 1, 100_000),
        defaults.retries(),
        defaults.backoff(),
        defaults.drainTimeout());
  }
}
