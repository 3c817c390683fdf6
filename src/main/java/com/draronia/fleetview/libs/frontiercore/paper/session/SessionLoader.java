package com.draronia.fleetview.libs.frontiercore.paper.session;

import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Strategy loading and saving the data of a session on behalf of
 * {@link PlayerSessions}.
 *
 * @param <S> the type of the data the session carries
 */
public interface SessionLoader<S> {

    /**
     * Starts loading the data of a player; the returned stage completes
     * with that data.
     */
    CompletionStage<S> load(UUID playerId, String playerName);

    /**
     * Hook called with the loaded data when the session of the player is
     * unloaded. Does nothing by default.
     */
    default void unload(final UUID playerId, final S data) {
    }
}
