/*
 * Stand-in for a Paper inventory: slots of item stacks.
 */
package org.bukkit.inventory;

import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface Inventory {

    @Nullable ItemStack[] getStorageContents();

    void setItem(int slot, @Nullable ItemStack stack);

    /** Adds the stacks, filling partial stacks first; returns what did not fit, by argument index. */
    Map<Integer, ItemStack> addItem(ItemStack... stacks);
}
