/*
 * Forces an immediate write of a player's data file through Bukkit's saveData. A runtime failure
 * becomes a false return and a warning under a fixed key, carrying the player's name and the
 * exception's simple class name.
 */
package com.draronia.fleetview.libs.frontiercore.paper.session;

import com.draronia.fleetview.libs.frontiercore.common.Log;

import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Persists the player file on demand, outside of the automatic saves,
 * for instance right after an inventory change. A failure to persist is
 * reported, never thrown.
 */
public final class PlayerDataSaver {

    private final Log log;

    /** Creates a saver reporting its failures to {@code log}. */
    public PlayerDataSaver(final Log log) {
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Writes the player file immediately.
     *
     * @return {@code true} when the file was written - a failure is reported
     *         and answers {@code false} instead of raising
     */
    public boolean save(final Player player) {
        try {
            player.saveData();
            return true;
        } catch (RuntimeException failure) {
            // Every player shares the one key passed to warnOnce; the fields carry only the name
            // and the exception class, not its message.
            this.log.warnOnce("player-save-data",
                    "Unable to save player data; the inventory change is only saved with the next automatic save",
                    "player", player.getName(), "reason", failure.getClass().getSimpleName());
            return false;
        }
    }
}
