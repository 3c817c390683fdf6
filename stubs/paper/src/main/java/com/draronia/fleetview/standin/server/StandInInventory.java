/*
 * Stand-in for an inventory of a Paper server: slots of stacks, where added items fill the
 * partial stacks of their material first, then empty slots.
 */
package com.draronia.fleetview.standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

final class StandInInventory implements PlayerInventory {

    private final @Nullable ItemStack[] slots;

    StandInInventory(int size) {
        this.slots = new ItemStack[size];
    }

    @Override
    public @Nullable ItemStack[] getStorageContents() {
        return slots.clone();
    }

    @Override
    public void setItem(int slot, @Nullable ItemStack stack) {
        slots[slot] = stack;
    }

    /**
     * Fills slots in index order, whether empty or partial, matches by material alone and drops
     * the item meta. Bukkit tops up similar partial stacks before empty slots and keeps the meta.
     */
    @Override
    public Map<Integer, ItemStack> addItem(ItemStack... stacks) {
        Map<Integer, ItemStack> leftover = new LinkedHashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack stack = stacks[index].clone();
            int max = stack.getType().getMaxStackSize();
            for (int slot = 0; slot < slots.length && stack.getAmount() > 0; slot++) {
                ItemStack present = slots[slot];
                if (present == null || present.isEmpty()) {
                    int moved = Math.min(max, stack.getAmount());
                    slots[slot] = new ItemStack(stack.getType(), moved);
                    stack.setAmount(stack.getAmount() - moved);
                } else if (present.getType() == stack.getType() && present.getAmount() < max) {
                    int moved = Math.min(max - present.getAmount(), stack.getAmount());
                    present.setAmount(present.getAmount() + moved);
                    stack.setAmount(stack.getAmount() - moved);
                }
            }
            if (stack.getAmount() > 0) {
                leftover.put(index, stack);
            }
        }
        return leftover;
    }
}
