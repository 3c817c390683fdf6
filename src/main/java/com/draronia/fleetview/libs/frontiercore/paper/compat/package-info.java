@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.compat;

import org.jspecify.annotations.NullMarked;
