/*
 * Stand-in for a player of a Paper server: a simulated player that the console makes join and
 * quit. It has the offline-mode id of its name, an empty inventory, every permission when it is
 * an operator, and it prints what it is sent.
 */
package com.draronia.fleetview.standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final UUID id;
    private final PlayerInventory inventory = new StandInInventory(36);

    StandInPlayer(StandInServer server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the permission asked for: an operator has every node and any other player has
        // none. Bukkit grants nodes by their defaults and attachments.
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void saveData() {
        server.print("Saved the data of " + name);
    }

    @Override
    public EntityScheduler getScheduler() {
        // The retired callback is ignored; once scheduled, a task runs on the global scheduler
        // even if the player quits first. Paper runs the retired callback instead.
        return new EntityScheduler() {
            @Override
            public @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
                return online() ? server.getGlobalRegionScheduler().run(plugin, task) : null;
            }

            @Override
            public @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task,
                    @Nullable Runnable retired, long delayTicks) {
                return online() ? server.getGlobalRegionScheduler().runDelayed(plugin, task, delayTicks) : null;
            }

            @Override
            public @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task,
                    @Nullable Runnable retired, long delayTicks, long periodTicks) {
                return online() ? server.getGlobalRegionScheduler().runAtFixedRate(plugin, task, delayTicks, periodTicks)
                        : null;
            }
        };
    }

    private boolean online() {
        return server.getPlayerExact(name) == this;
    }
}
