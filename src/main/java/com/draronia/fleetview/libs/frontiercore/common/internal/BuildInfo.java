/*
 * Holds the release version string as a compile-time constant and is never instantiated.
 */
package com.draronia.fleetview.libs.frontiercore.common.internal;

/** Build-time constants. */
public final class BuildInfo {
  /** Current release version. */
  public static final String VERSION = "1.1.1";

  private BuildInfo() {}
}
