/*
 * Log implementation backed by a java.util.logging Logger: write forwards each line, a volatile
 * flag holds the debug switch, and a concurrent key set answers firstTime.
 */
package com.draronia.fleetview.libs.frontiercore.common.internal;

import com.draronia.fleetview.libs.frontiercore.common.Log;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/** java.util.logging facade. */
public final class JulLog implements Log {
  private final Logger logger;
  private final Set<String> seen = ConcurrentHashMap.newKeySet();
  /**
   * Volatile, so a toggle made on one thread is seen by logging threads without locking.
   */
  private volatile boolean debug;

  /**
   * Creates a JUL facade.
   *
   * @param logger destination logger
   */
  public JulLog(Logger logger) {
    this.logger = Objects.requireNonNull(logger, "logger");
  }

  @Override
  public void write(Level level, String line, @Nullable Throwable error) {
    if (error == null) {
      logger.log(level, line);
    } else {
      logger.log(level, line, error);
    }
  }

  @Override
  public boolean isDebugEnabled() {
    return debug;
  }

  @Override
  public void setDebugEnabled(boolean enabled) {
    debug = enabled;
  }

  @Override
  public boolean firstTime(String key) {
    // Set.add is atomic on the concurrent set, so only one caller ever gets true for a given key;
    // keys are never removed.
    return seen.add(key);
  }
}
