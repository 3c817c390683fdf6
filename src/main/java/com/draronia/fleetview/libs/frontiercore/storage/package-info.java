/**
 * Every type in this package is treated as non-null unless marked Nullable.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.storage;

import org.jspecify.annotations.NullMarked;
