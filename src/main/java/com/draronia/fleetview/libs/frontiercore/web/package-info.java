/**
 * Every type in this package is treated as non-null unless marked Nullable.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.web;

import org.jspecify.annotations.NullMarked;
