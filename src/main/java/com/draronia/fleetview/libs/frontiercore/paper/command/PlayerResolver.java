/*
 * Maps a typed player reference to a PlayerTarget by trying, in order, an exact online name, a
 * UUID parse and the server's offline-player cache. The synchronous resolve uses only the server.
 * The asynchronous overload reuses it and, on a miss, calls the caller's lookup once and completes
 * its own future on the main thread through the scheduler.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.draronia.fleetview.libs.frontiercore.paper.scheduler.Scheduler;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Turns what an administrator typed into a player:
 * <ul>
 *   <li>an exact online NAME always wins, before any UUID interpretation — no
 *       username is rejected for looking like an identifier;</li>
 *   <li>only a well-formed UUID attempts resolution by identifier;</li>
 *   <li>otherwise only an already-cached offline player is matched here. The
 *       cache-less case hands off to a lookup the caller supplies, whose
 *       result is delivered on the main thread.</li>
 * </ul>
 */
public final class PlayerResolver {

    private final Server server;
    private final Scheduler scheduler;

    public PlayerResolver(Server server, Scheduler scheduler) {
        this.server = Objects.requireNonNull(server, "server");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * Resolves {@code input} from the server alone.
     *
     * @return the target when it is an exact online name, a UUID, or an
     *     already-cached player — empty when an explicit lookup is required
     */
    public Optional<PlayerTarget> resolve(String input) {
        // The input is trimmed once here; every later step, including the lookup in the other
        // overload, sees the trimmed form.
        String trimmed = input.trim();

        // A live name needs no UUID interpretation.
        Player online = server.getPlayerExact(trimmed);
        if (online != null) {
            return Optional.of(new PlayerTarget(online.getUniqueId(), online.getName()));
        }

        try {
            UUID id = UUID.fromString(trimmed);
            OfflinePlayer offline = server.getOfflinePlayer(id);
            // PlayerTarget rejects a null name, so an unknown UUID falls back to the typed text as
            // its name.
            return Optional.of(new PlayerTarget(id, offline.getName() == null ? trimmed : offline.getName()));
        } catch (IllegalArgumentException notUuid) {
            // fall through
        }

        // Reached only when the input is neither an online name nor a well-formed UUID.
        OfflinePlayer cached = server.getOfflinePlayerIfCached(trimmed);
        if (cached != null) {
            return Optional.of(new PlayerTarget(cached.getUniqueId(),
                    cached.getName() == null ? trimmed : cached.getName()));
        }
        return Optional.empty();
    }

    /**
     * Resolves {@code input}, performing at most one {@code lookup} — a
     * profile resolution the CALLER supplies — when the plain path found
     * nothing. The lookup's result is handed to the main thread, and the
     * returned future completes there.
     *
     * <p>A name that is online or cached resolves without the lookup being
     * invoked at all.
     */
    public CompletableFuture<Optional<PlayerTarget>> resolve(
            String input, Function<String, CompletionStage<Optional<PlayerTarget>>> lookup) {
        Optional<PlayerTarget> known = resolve(input);
        if (known.isPresent()) {
            return CompletableFuture.completedFuture(known);
        }
        CompletableFuture<Optional<PlayerTarget>> result = new CompletableFuture<>();
        // The lookup's stage may complete on any thread; this callback only decides how the result
        // is handed over.
        lookup.apply(input.trim()).whenComplete((found, error) -> {
            // Checked before scheduling, so nothing is queued on a scheduler that is no longer
            // active; the caller sees a CancellationException instead.
            if (!scheduler.isActive()) {
                // The scheduler is gone: fail with a cancellation instead of
                // delivering the result.
                result.completeExceptionally(new CancellationException("The plugin is stopping"));
                return;
            }
            scheduler.mainThread().execute(() -> {
                if (error != null) {
                    result.completeExceptionally(error);
                } else {
                    // A null Optional from the lookup becomes empty, so the future never completes
                    // with null.
                    result.complete(found == null ? Optional.empty() : found);
                }
            });
        });
        return result;
    }
}
