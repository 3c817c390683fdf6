@NullMarked
package com.draronia.fleetview.libs.frontiercore.i18n;

import org.jspecify.annotations.NullMarked;
