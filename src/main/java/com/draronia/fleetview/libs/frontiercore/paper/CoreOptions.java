/*
 * Immutable options for the runtime: only the clock, which must be non-null and defaults to the
 * system UTC clock.
 */
package com.draronia.fleetview.libs.frontiercore.paper;

import java.time.Clock;
import java.util.Objects;

public record CoreOptions(Clock clock) {

  public CoreOptions {
    Objects.requireNonNull(clock, "clock");
  }

  public static CoreOptions defaults() {
    return new CoreOptions(Clock.systemUTC());
  }

  public CoreOptions withClock(Clock value) {
    return new CoreOptions(value);
  }
}
