/**
 * Makes the types in this package non-null by default under JSpecify.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.common.internal;

import org.jspecify.annotations.NullMarked;
