/*
 * Stand-in for a Paper player.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, OfflinePlayer {

    @Override
    String getName();

    PlayerInventory getInventory();

    /** Writes the player's data to disk. */
    void saveData();
}
