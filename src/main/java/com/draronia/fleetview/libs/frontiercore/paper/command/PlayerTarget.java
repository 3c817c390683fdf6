/*
 * Immutable pair of a resolved player's UUID and display name, both required non-null.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import java.util.Objects;
import java.util.UUID;

/** A player resolved from a command argument. */
public record PlayerTarget(UUID id, String name) {

    public PlayerTarget {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
    }
}
