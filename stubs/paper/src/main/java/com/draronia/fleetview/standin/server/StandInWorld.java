/*
 * Stand-in for the one world of the stand-in server: a normal world of plains whose counters
 * follow the simulated players, and which says when it is saved.
 */
package com.draronia.fleetview.standin.server;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

final class StandInWorld implements World {

    private final StandInServer server;
    private final String name;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    /** The spawn area, plus the area around each player. */
    @Override
    public int getChunkCount() {
        return 441 + 121 * getPlayerCount();
    }

    @Override
    public int getEntityCount() {
        return getPlayerCount();
    }

    @Override
    public int getTileEntityCount() {
        return 0;
    }

    @Override
    public int getPlayerCount() {
        return server.getOnlinePlayers().size();
    }

    @Override
    public void save() {
        server.print("Saved the world " + name);
    }

    @Override
    public Keyed getBiome(int x, int y, int z) {
        return RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(NamespacedKey.minecraft("plains"));
    }
}
