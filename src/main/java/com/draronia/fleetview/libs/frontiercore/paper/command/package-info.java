/**
 * Marks every type use in the package non-null unless annotated otherwise.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.command;

import org.jspecify.annotations.NullMarked;
