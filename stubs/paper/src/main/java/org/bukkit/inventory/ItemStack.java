/*
 * Stand-in for a Paper item stack: a material and an amount.
 */
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Stacks compare by identity here; Paper's equals compares type, amount and meta.
 */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }
}
