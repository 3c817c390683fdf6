@NullMarked
package com.draronia.fleetview.libs.frontiercore.paper.integration;

import org.jspecify.annotations.NullMarked;
