/*
 * Stand-in for Paper's materials: a few blocks and items, enough for the one world of the stand-in
 * server, with the lookups the plugin calls.
 */
package org.bukkit;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public enum Material {
    AIR(false, 0),
    STONE(true, 64),
    DIRT(true, 64),
    DIAMOND(true, 64),
    DIAMOND_SWORD(true, 1),
    ENDER_PEARL(true, 16);

    private final boolean item;
    private final int maxStackSize;

    Material(boolean item, int maxStackSize) {
        this.item = item;
        this.maxStackSize = maxStackSize;
    }

    /** By name, case-insensitive, with or without the minecraft: namespace. */
    public static @Nullable Material matchMaterial(String name) {
        String plain = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (plain.startsWith("MINECRAFT:")) {
            plain = plain.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(plain)) {
                return material;
            }
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
