@NullMarked
package com.draronia.fleetview.libs.frontiercore.i18n.internal;

import org.jspecify.annotations.NullMarked;
