/*
 * Keeps one session per online player, keyed by UUID, and drives its load and unload through a
 * SessionLoader. The constructor registers join and quit handlers and opens sessions for players
 * already online. open stores a fresh LOADING session and unloads any session it replaced. It then
 * starts the load and, on the main thread, either marks the session ready and runs the ready
 * callbacks, or marks it failed. Quit and close remove sessions and pass the data of ready ones to
 * the loader's unload hook.
 */
package com.draronia.fleetview.libs.frontiercore.paper.session;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.Futures;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.Scheduler;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * A repository keeping one {@link PlayerSession} per player present on the
 * server: its lifetime follows a player from the join to the quit.
 *
 * <p>The data is loaded through the {@link SessionLoader}'s stage; the
 * session is marked ready, and the ready callbacks run, on the main
 * thread once that stage completes.</p>
 */
public final class PlayerSessions<S> implements AutoCloseable {

    private final Plugin plugin;
    private final Scheduler scheduler;
    private final Log log;
    private final Clock clock;
    private final SessionLoader<S> loader;
    /**
     * A concurrent map, so get and isCurrent can be read from any thread. A session counts as
     * current only while it is the exact object stored here.
     */
    private final Map<UUID, PlayerSession<S>> sessions = new ConcurrentHashMap<>();
    /**
     * Callbacks run in registration order each time a session becomes ready. They are not replayed
     * for sessions that were already ready when the callback was added.
     */
    private final List<Consumer<PlayerSession<S>>> readyListeners = new ArrayList<>();
    /**
     * Set at the end of close; once true, open ignores joins and isCurrent answers false for every
     * session.
     */
    private boolean closed;

    private final Listener listener = new Listener() {

        @EventHandler(priority = EventPriority.MONITOR)
        public void onJoin(final PlayerJoinEvent event) {
            PlayerSessions.this.open(event.getPlayer());
        }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onQuit(final PlayerQuitEvent event) {
            PlayerSessions.this.unload(event.getPlayer().getUniqueId());
        }
    };

    /**
     * Creates the repository and registers its join and quit handlers
     * right away. The players already online have their session opened on
     * the spot.
     *
     * @param plugin the plugin owner of the handlers
     * @param loader the loader of the session data
     */
    public PlayerSessions(final Plugin plugin, final Scheduler scheduler, final Log log,
            final Clock clock, final SessionLoader<S> loader) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
        this.log = Objects.requireNonNull(log, "log");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.loader = Objects.requireNonNull(loader, "loader");
        plugin.getServer().getPluginManager().registerEvents(this.listener, plugin);
        // Players online when the repository is built get no join event, so their sessions are
        // opened here.
        for (final Player online : plugin.getServer().getOnlinePlayers()) {
            this.open(online);
        }
    }

    /**
     * Registers a callback executed on the main thread once a session is
     * ready.
     */
    public void onReady(final Consumer<PlayerSession<S>> listener) {
        this.readyListeners.add(Objects.requireNonNull(listener, "callback"));
    }

    private void open(final Player player) {
        if (this.closed) {
            return;
        }
        final UUID playerId = player.getUniqueId();
        final PlayerSession<S> session =
                new PlayerSession<>(playerId, player.getName(), this.clock.instant());
        // A session left over for the same player is unloaded before it is
        // replaced, so its data still reaches the save hook.
        final PlayerSession<S> previous = this.sessions.put(playerId, session);
        if (previous != null) {
            this.unloadSession(previous);
        }
        final CompletionStage<S> loading;
        try {
            // The loader may throw synchronously or return null. Both paths end in failed while
            // the session stays stored, so get shows it as FAILED.
            loading = Objects
                    .requireNonNull(this.loader.load(playerId, player.getName()), "the session loader returned null");
        } catch (RuntimeException failure) {
            // A loader raising out of the load leaves the session failed.
            session.failed(failure);
            this.log.error("Unable to load the session of " + player.getName(), failure);
            return;
        }
        // Both callbacks run on the main thread through Futures.onMain, which also logs any
        // exception they throw.
        Futures.onMain(loading, this.scheduler, this.log, data -> {
            // A stale result is dropped without reaching the unload hook, since its session was
            // removed before it became ready.
            if (!this.isCurrent(session)) {
                // The player left (or another session replaced this one)
                // during the load.
                this.log.debug("Ignored a session loaded after the player left", "player", session.name());
                return;
            }
            if (data == null) {
                // Storing a null result would declare the session ready with nothing.
                session.failed(new NullPointerException("The session loader completed with null"));
                this.log.error("Unable to load the session of " + session.name()
                        + ": the loader completed with null");
                return;
            }
            // The state is READY before any callback runs, so callbacks can rely on isReady and
            // data.
            session.ready(data);
            for (final Consumer<PlayerSession<S>> listener : this.readyListeners) {
                try {
                    listener.accept(session);
                } catch (RuntimeException failure) {
                    this.log.error("A session ready callback failed for " + session.name(), failure);
                }
            }
        }, failure -> {
            // A failure for a stale session is ignored, which leaves the session that replaced it
            // untouched and unlogged.
            if (this.isCurrent(session)) {
                session.failed(failure);
                this.log.error("Unable to load the session of " + session.name(), failure);
            }
        });
    }

    /** The session of a player, present as soon as the join handler runs. */
    public Optional<PlayerSession<S>> get(final Player player) {
        return this.get(player.getUniqueId());
    }

    /** The session of a player identified by its UUID. */
    public Optional<PlayerSession<S>> get(final UUID playerId) {
        // Present from join to quit whatever the state, so callers that need the data should use
        // ready or check isReady.
        return Optional.ofNullable(this.sessions.get(playerId));
    }

    /** The session of a player, present only once its data is available. */
    public Optional<PlayerSession<S>> ready(final Player player) {
        return this.get(player).filter(PlayerSession::isReady);
    }

    /**
     * Whether the session is still the one of its player on this server:
     * gone as soon as the player quit or the repository was closed.
     * Callbacks holding a session across time have to check it.
     */
    public boolean isCurrent(final PlayerSession<S> session) {
        // This is an identity comparison, not equals: a rejoin stores a new session for the same
        // UUID, and the old object then answers false.
        return !this.closed && this.sessions.get(session.playerId()) == session;
    }

    /**
     * Tries to obtain the guard of an operation, answering {@code false}
     * when the session is no longer current or that same operation is
     * already running.
     */
    public boolean tryBusy(final PlayerSession<S> session, final String operation) {
        // Checked in this order so that a stale session never takes a guard.
        return this.isCurrent(session) && session.tryBusy(operation);
    }

    /** Releases the guard of an operation. */
    public void release(final PlayerSession<S> session, final String operation) {
        // Guards live on the session itself, so release works even after the session is no longer
        // current.
        session.release(operation);
    }

    /** Whether an operation is currently running on the session of a player. */
    public boolean isBusy(final PlayerSession<S> session, final String operation) {
        return session.isBusy(operation);
    }

    /** The number of sessions held. */
    public int size() {
        return this.sessions.size();
    }

    private void unload(final UUID playerId) {
        // remove makes the session stale before the hook runs, so a load still pending for it is
        // ignored when it completes.
        final PlayerSession<S> session = this.sessions.remove(playerId);
        if (session != null) {
            this.unloadSession(session);
        }
    }

    private void unloadSession(final PlayerSession<S> session) {
        final Optional<S> data = session.data();
        // Only sessions that reached READY are saved; a LOADING or FAILED session has nothing to
        // hand over.
        if (session.isReady() && data.isPresent()) {
            try {
                this.loader.unload(session.playerId(), data.get());
            } catch (RuntimeException | LinkageError failure) {
                this.log.error("The save hook of the session of " + session.name() + " failed", failure);
            }
        }
    }

    /** Unregisters the handlers and unloads every session still held. */
    @Override
    public void close() {
        if (this.closed) {
            return;
        }
        // Unregistering first stops new join and quit events from touching the map during the
        // drain.
        HandlerList.unregisterAll(this.listener);
        // Copy the open sessions, clear the map, then hand every ready
        // session to the save hook.
        final List<PlayerSession<S>> drained = new ArrayList<>(this.sessions.values());
        this.sessions.clear();
        for (final PlayerSession<S> session : drained) {
            this.unloadSession(session);
        }
        // The flag is set last, but isCurrent already answers false during the drain because the
        // map is empty.
        this.closed = true;
    }

    /** The plugin owner of the handlers. */
    public Plugin plugin() {
        return this.plugin;
    }
}
