/*
 * Immutable snapshot of the service counters; queued includes waiting, backing-off and in-flight
 * requests.
 */
package com.draronia.fleetview.libs.frontiercore.http;

import java.util.Objects;

/** Counters of the HTTP service. */
public record HttpStats(long sent, long failed, long dropped, int queued, String lastError) {

  public HttpStats {
    Objects.requireNonNull(lastError, "lastError");
  }
}
