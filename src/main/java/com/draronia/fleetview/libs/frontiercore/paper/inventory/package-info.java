/**
 * Sets non-null as the JSpecify default for every type here.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.inventory;

import org.jspecify.annotations.NullMarked;
