/*
 * Exposes the library version as a fixed string through a static accessor.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import com.draronia.fleetview.libs.frontiercore.common.internal.BuildInfo;

/// The FrontierCore library version.
public final class FrontierCoreVersion {
    private FrontierCoreVersion() {
    }

    public static String get() {
        return BuildInfo.VERSION;
    }
}
