/*
 * Stand-in for a Paper location: a world and a position.
 */
package org.bukkit;

import org.jspecify.annotations.Nullable;

public class Location implements Cloneable {

    private final @Nullable World world;
    /**
     * Unlike Bukkit's Location, unchangeable and without yaw or pitch.
     */
    private final double x;
    private final double y;
    private final double z;

    public Location(@Nullable World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public @Nullable World getWorld() {
        return world;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }
}
