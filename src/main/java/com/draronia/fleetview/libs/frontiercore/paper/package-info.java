@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper;

import org.jspecify.annotations.NullMarked;
