/**
 * Makes this package's types non-null by default through JSpecify.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.internal;

import org.jspecify.annotations.NullMarked;
