/**
 * Makes every type in this package non-null by default.
 */
@NullMarked
package com.draronia.fleetview.libs.frontiercore.http.discord;

import org.jspecify.annotations.NullMarked;
