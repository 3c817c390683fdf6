/*
 * Turns each sampled player list into a PlayerList message: either the full list, or the players
 * added and removed since the last set the peer acknowledged. next stores what it sent as the
 * pending set, and acknowledged makes that set the new baseline, so the baseline only moves after
 * a next is followed by an acknowledged call. A second next before an acknowledgment replaces the
 * pending set, and reset forces the following message to be full.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.protocol.message.PlayerList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Calcule les ajouts et retraits entre l'ensemble des joueurs connus du relais et l'ensemble
 * courant. Un snapshot complet est envoyé périodiquement et après chaque {@link #reset()}.
 * L'ensemble courant n'est promu qu'après ACK du HEARTBEAT concerné.
 */
public final class PlayerDiff {

    /** Intervalle maximal entre deux listes complètes. */
    public static final long FULL_EVERY_MILLIS = 60_000L;

    private Set<UUID> acknowledged = Set.of();
    private boolean needFull = true;
    /**
     * Starting half-way to Long.MIN_VALUE makes the interval test already due on the first call,
     * while now - lastFull stays clear of overflow for non-negative clock values.
     */
    private long lastFull = Long.MIN_VALUE / 2;
    private Set<UUID> pending = Set.of();
    private boolean pendingFull;

    public PlayerList next(long now, List<UUID> players) {
        Set<UUID> current = new LinkedHashSet<>(players);
        pending = current;
        // For example, with the last acknowledged full list at 10_000 and now at 70_000, the
        // difference is 60_000 and the list is sent in full again.
        pendingFull = needFull || now - lastFull >= FULL_EVERY_MILLIS;
        if (pendingFull) {
            return new PlayerList(true, List.copyOf(current), List.of());
        }
        List<UUID> added = new ArrayList<>();
        for (UUID id : current) {
            if (!acknowledged.contains(id)) {
                added.add(id);
            }
        }
        List<UUID> removed = new ArrayList<>();
        for (UUID id : acknowledged) {
            if (!current.contains(id)) {
                removed.add(id);
            }
        }
        return new PlayerList(false, added, removed);
    }

    public void acknowledged(long now) {
        // The acknowledgment applies to whatever the most recent next produced, not necessarily to
        // the message that was actually acknowledged.
        acknowledged = pending;
        if (pendingFull) {
            lastFull = now;
        }
        needFull = false;
    }

    public void reset() {
        needFull = true;
    }
}
