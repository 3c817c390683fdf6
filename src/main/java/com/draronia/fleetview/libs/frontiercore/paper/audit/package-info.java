@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.audit;

import org.jspecify.annotations.NullMarked;
