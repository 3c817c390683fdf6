/*
 * Stand-in for Paper's offline player: a known player, online or not.
 */
package org.bukkit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface OfflinePlayer {

    @Nullable String getName();

    UUID getUniqueId();
}
