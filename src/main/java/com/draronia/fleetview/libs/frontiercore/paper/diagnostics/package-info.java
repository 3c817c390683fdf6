@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.diagnostics;

import org.jspecify.annotations.NullMarked;
