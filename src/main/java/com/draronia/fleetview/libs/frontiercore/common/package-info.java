@NullMarked
package com.draronia.fleetview.libs.frontiercore.common;

import org.jspecify.annotations.NullMarked;
