/*
 * Reads the server's 1-, 5- and 15-minute TPS, the declared player limit, the online count and, on
 * request, the online players' UUIDs. The result is a single immutable Snapshot that the heartbeat
 * builder reuses when a read does not finish in time. Missing TPS values are reported as -1.
 */
package com.draronia.fleetview.agent.measure;

import com.draronia.fleetview.protocol.message.PlayerList;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Lit sur le thread principal les métriques Bukkit d'une cadence. La liste des joueurs et les
 * nombres de joueurs sont bornés à 10 000.
 */
public final class ServerProbe {

    private final Server server;

    public ServerProbe(Server server) {
        this.server = server;
    }

    public Snapshot read(boolean withPlayers) {
        double[] tps = tps();
        // The count comes from the whole collection, so it can exceed the list size before it is
        // capped at 10 000 below.
        int count = server.getOnlinePlayers().size();
        List<UUID> players = List.of();
        if (withPlayers) {
            List<UUID> ids = new ArrayList<>(count);
            for (Player player : server.getOnlinePlayers()) {
                if (ids.size() == PlayerList.MAX_PLAYERS) {
                    break;
                }
                ids.add(player.getUniqueId());
            }
            players = List.copyOf(ids);
        }
        // A server that returns fewer than three averages gets -1 for each missing one.
        return new Snapshot(
                tps.length > 0 ? tps[0] : -1.0D,
                tps.length > 1 ? tps[1] : -1.0D,
                tps.length > 2 ? tps[2] : -1.0D,
                limit(server.getMaxPlayers()),
                Math.min(count, PlayerList.MAX_PLAYERS),
                players);
    }

    /**
     * A server that throws here yields an empty array, which turns all three TPS values into -1.
     */
    private double[] tps() {
        try {
            return server.getTPS();
        } catch (RuntimeException unsupported) {
            return new double[0];
        }
    }

    /**
     * Caps at 10 000 and floors at -1. For example, 20 000 becomes 10 000, -5 becomes -1 and 100
     * stays 100.
     */
    public static int limit(int declared) {
        return Math.max(-1, Math.min(declared, PlayerList.MAX_PLAYERS));
    }

    public record Snapshot(
            double tps1,
            double tps5,
            double tps15,
            int maxPlayers,
            int playerCount,
            List<UUID> players) {
    }
}
