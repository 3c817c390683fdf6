/*
 * Stand-in for a player's inventory.
 */
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
