/*
 * Stand-in for a Paper world: its name, environment and counters, and saving.
 */
package org.bukkit;

public interface World {

    /** The kind of a world. */
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();

    Environment getEnvironment();

    int getChunkCount();

    int getEntityCount();

    int getTileEntityCount();

    int getPlayerCount();

    void save();

    /** The biome at a block position. */
    Keyed getBiome(int x, int y, int z);
}
