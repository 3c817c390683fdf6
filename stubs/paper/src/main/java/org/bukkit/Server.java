/*
 * Stand-in for the Paper server interface: only the members the plugin calls. The stand-in server
 * program implements it.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.jspecify.annotations.Nullable;

public interface Server {

    String getName();

    String getVersion();

    String getMinecraftVersion();

    int getMaxPlayers();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    @Nullable OfflinePlayer getOfflinePlayerIfCached(String name);

    /** The 1, 5 and 15 minute averages of ticks per second. */
    double[] getTPS();

    List<World> getWorlds();

    @Nullable World getWorld(String name);

    PluginManager getPluginManager();

    ConsoleCommandSender getConsoleSender();

    /** Runs a command line; false when no command of that name exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    /** Sends a message to every player and the console; returns how many received it. */
    int broadcast(Component message);

    void savePlayers();

    /** An empty inventory of the given size that belongs to no one. */
    Inventory createInventory(@Nullable Object owner, int size);

    boolean isPrimaryThread();

    GlobalRegionScheduler getGlobalRegionScheduler();

    RegionScheduler getRegionScheduler();

    AsyncScheduler getAsyncScheduler();
}
