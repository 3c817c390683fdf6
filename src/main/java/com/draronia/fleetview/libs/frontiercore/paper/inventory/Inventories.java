/*
 * Item-quantity helpers for Bukkit inventories. fits simulates a delivery on a throwaway 36-slot
 * inventory loaded with clones of the player's storage contents, so the real inventory is left as
 * it was. split cuts an amount into stacks of the material's maximum size. give adds clones to the
 * live player inventory and collects what it refused. fits and give both skip null and empty
 * stacks.
 */
package com.draronia.fleetview.libs.frontiercore.paper.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Helpers about item amounts for plugins handling items in quantity:
 * the feasibility of a delivery against the free slots, and the splitting
 * of an amount into legal stacks.
 */
public final class Inventories {

    /** The storage slots of a player inventory, hotbar included. */
    private static final int STORAGE_SIZE = 36;

    private Inventories() {
    }

    /**
     * Plans a delivery against the free capacity of an inventory without
     * touching it: the stacks are poured into a copy created for the check.
     *
     * <p>The plan is strict: every stack must fit, a partial placement is
     * refused. Only the player's storage slots count, not their armor.</p>
     *
     * @param server the server creating the planning inventory
     */
    public static boolean fits(final Server server, final PlayerInventory inventory,
            final List<ItemStack> stacks) {
        // The planning inventory is loaded with the storage contents, then the
        // stacks are poured into it through the Inventory machinery.
        final Inventory planning = server.createInventory(null, STORAGE_SIZE);
        // Storage contents exclude the armor and offhand slots. The min bound ignores slots beyond
        // 36, and empty slots stay empty in the planning copy.
        final ItemStack[] contents = inventory.getStorageContents();
        for (int slot = 0; slot < Math.min(contents.length, STORAGE_SIZE); slot++) {
            if (contents[slot] != null) {
                // Cloning keeps addItem on the planning inventory from changing the player's real
                // stack objects.
                planning.setItem(slot, contents[slot].clone());
            }
        }
        for (final ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            // addItem returns the leftovers it could not place, and any leftover fails the whole
            // plan. Stacks are tried in list order, so each one sees the space the previous ones
            // took.
            if (!planning.addItem(stack.clone()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits an amount of one material into stacks matching the material's
     * stack size.
     *
     * @param material an item material, not air
     * @param amount the amount to split, zero or more
     * @return the stacks, each holding at most one stack size of the material
     * @throws IllegalArgumentException the material carries no item, or the
     *                                  amount is negative
     */
    public static List<ItemStack> split(final Material material, final int amount) {
        Objects.requireNonNull(material, "material");
        if (amount < 0) {
            throw new IllegalArgumentException("Negative amount " + amount);
        }
        if (!material.isItem() || material.isAir()) {
            throw new IllegalArgumentException(material + " is not an item");
        }
        // The max of 1 keeps the loop below from running forever on a non-positive stack size.
        final int stackSize = Math.max(1, material.getMaxStackSize());
        final List<ItemStack> stacks = new ArrayList<>();
        int remaining = amount;
        // Each pass emits a full stack or the remainder: 150 of a material stacking to 64 yields
        // 64, 64 and 22, and an amount of 0 yields an empty list.
        while (remaining > 0) {
            stacks.add(new ItemStack(material, Math.min(stackSize, remaining)));
            remaining -= stackSize;
        }
        return stacks;
    }

    /**
     * Gives stacks to a player, a best-effort counterpart to {@link
     * #fits(Server, PlayerInventory, List)}: whatever the inventory refused
     * is handed back to the caller, which must deal with it.
     *
     * @return the stacks that did not fit, empty once everything was given
     */
    public static List<ItemStack> give(final Player player, final List<ItemStack> stacks) {
        final List<ItemStack> overflow = new ArrayList<>();
        for (final ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) {
                continue;
            }
            // `addItem` returns what did not fit.
            final Map<Integer, ItemStack> leftover =
                    player.getInventory().addItem(stack.clone());
            overflow.addAll(leftover.values());
        }
        return overflow;
    }
}
