@NullMarked
package com.draronia.fleetview.libs.frontiercore.http.internal;

import org.jspecify.annotations.NullMarked;
