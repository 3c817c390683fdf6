/**
 * Applies JSpecify's non-null default to the scheduler package types.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.scheduler;

import org.jspecify.annotations.NullMarked;
