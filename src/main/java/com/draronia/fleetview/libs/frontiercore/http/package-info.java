@NullMarked
package com.draronia.fleetview.libs.frontiercore.http;

import org.jspecify.annotations.NullMarked;
