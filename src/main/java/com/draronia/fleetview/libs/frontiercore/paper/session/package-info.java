/**
 * Makes session package types non-null by default through JSpecify.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.session;

import org.jspecify.annotations.NullMarked;
