/*
 * Routes messages to webhooks by name, either sending them at once or holding them in groups keyed
 * by webhook and key, with one daemon timer thread for the windows. Every path goes through
 * accepts and then dispatch, which renders the JSON payload and hands it to HttpService. The async
 * answer updates the counters, may add the webhook to the invalid set, and completes any tracker
 * futures. Each call reads the settings once from a volatile field, so reload swaps them as a
 * whole. The groups map is guarded by synchronizing on it, and close stops the timer and flushes
 * the pending groups.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Texts;
import com.draronia.fleetview.libs.frontiercore.http.HttpException;
import com.draronia.fleetview.libs.frontiercore.http.HttpService;
import com.draronia.fleetview.libs.frontiercore.http.OutgoingRequest;
import com.draronia.fleetview.libs.frontiercore.http.internal.DiscordPayload;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;

/**
 * Delivers Discord messages to named webhooks, directly or grouped by key.
 *
 * <p>Tracked sends report a safe {@link DeliveryResult}. A 401 or 404 answer
 * disables the webhook until the next reload. Messages with the same group key
 * inside the group window are merged: the latest one is sent once with the
 * number of occurrences. A zero window sends immediately; {@link #flush()} and
 * {@link #close()} send the pending groups.</p>
 */
public final class DiscordService implements AutoCloseable {
    private final HttpService http;
    private final Log log;
    private final ScheduledThreadPoolExecutor timer;
    /**
     * Each method copies this field to a local once, so one call sees a single configuration even
     * while reload replaces it.
     */
    private volatile DiscordSettings settings;
    /**
     * Holds webhooks disabled after a 401 or 404 answer. Webhook equality is by URI, so names that
     * share one URL are disabled together. The set is concurrent because HTTP completion callbacks
     * add to it.
     */
    private final Set<Webhook> invalid = ConcurrentHashMap.newKeySet();
    /**
     * The map is not thread-safe by itself, so every access synchronizes on it. Insertion order
     * makes flush send the oldest groups first.
     */
    private final Map<GroupKey, Group> groups = new LinkedHashMap<>();
    private final AtomicLong delivered = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong merged = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();
    private volatile boolean closed;

    private record GroupKey(String webhook, String key) {
    }

    /**
     * One pending group: each merged message replaces latest, and count starts at 1 for the
     * opening message. Every tracker receives the single result of the one send.
     */
    private static final class Group {
        DiscordMessage latest;
        int count = 1;
        final List<CompletableFuture<DeliveryResult>> trackers = new ArrayList<>(0);

        Group(DiscordMessage first) {
            latest = first;
        }
    }

    /**
     * @param http outgoing HTTP service owned by the caller
     * @param settings active Discord configuration
     * @param threadName scheduler thread name
     */
    public DiscordService(HttpService http, DiscordSettings settings, String threadName, Log log) {
        this.http = Objects.requireNonNull(http, "http");
        this.settings = Objects.requireNonNull(settings, "settings");
        this.log = Objects.requireNonNull(log, "log");
        // One daemon thread runs the window timers, so pending timers do not keep the JVM running.
        timer = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
        timer.setRemoveOnCancelPolicy(true);
    }

    /** Returns the current settings. */
    public DiscordSettings settings() {
        return settings;
    }

    /**
     * Replaces the settings.
     *
     * <p>The disabled webhooks are cleared so that, after fixing a valid
     * webhook, reloading retries it. Messages already in a group window remain
     * in their group until they are flushed.</p>
     */
    public void reload(DiscordSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // Clearing the set lets a repaired webhook be tried again. A group that is already waiting
        // is checked against the new settings only when it is dispatched.
        invalid.clear();
    }

    /** Returns {@code true} when a message to {@code webhook} may be sent. */
    public boolean isUsable(String webhook) {
        DiscordSettings current = settings;
        return current.enabled()
                && !closed
                && Boolean.TRUE.equals(current.webhook(webhook).map(target -> !invalid.contains(target)).orElse(false));
    }

    /**
     * Sends immediately {@code message} to {@code webhook}.
     *
     * @return {@code true} when it was sent or scheduled
     */
    public boolean send(String webhook, DiscordMessage message) {
        Objects.requireNonNull(webhook, "webhook");
        Objects.requireNonNull(message, "message");
        // True means only that the request was handed to the HTTP service; Discord's answer is not
        // awaited.
        return accepts(webhook, message) && dispatch(webhook, message, 1, List.of());
    }

    /** Sends immediately and returns the final Discord answer or the reason for not sending it. */
    public CompletableFuture<DeliveryResult> deliver(String webhook, DiscordMessage message) {
        Objects.requireNonNull(webhook, "webhook");
        Objects.requireNonNull(message, "message");
        CompletableFuture<DeliveryResult> result = new CompletableFuture<>();
        if (accepts(webhook, message)) {
            // The boolean from dispatch is ignored because dispatch completes the tracker itself
            // when it refuses.
            dispatch(webhook, message, 1, List.of(result));
        } else {
            result.complete(notSent(webhook, message));
        }
        return result;
    }

    /**
     * Sends later, or immediately when the {@code group-window} is {@code 0s}.
     *
     * @return {@code true} when it was accepted for scheduled delivery
     */
    public boolean send(String webhook, String groupKey, DiscordMessage message) {
        return group(webhook, groupKey, message, null);
    }

    /** Groups like {@link #send(String, String, DiscordMessage)} and reports the final outcome. */
    public CompletableFuture<DeliveryResult> sendTracked(String webhook, String groupKey, DiscordMessage message) {
        CompletableFuture<DeliveryResult> result = new CompletableFuture<>();
        if (!group(webhook, groupKey, message, result)) {
            // group returns false either when accepts refuses or when a zero-window dispatch has
            // already completed the tracker. In that second case, this complete has no effect.
            result.complete(notSent(webhook, message));
        }
        return result;
    }

    private boolean group(String webhook, String groupKey, DiscordMessage message, @Nullable CompletableFuture<DeliveryResult> tracker) {
        Objects.requireNonNull(webhook, "webhook");
        Objects.requireNonNull(groupKey, "groupKey");
        Objects.requireNonNull(message, "message");
        if (!accepts(webhook, message)) {
            return false;
        }
        Duration window = settings.groupWindow();
        if (window.isZero()) {
            // A zero window skips the map entirely, so the group key has no effect.
            return dispatch(webhook, message, 1, tracker == null ? List.of() : List.of(tracker));
        }
        GroupKey key = new GroupKey(webhook, groupKey);
        // Only the call that opens a group schedules its flush. For example, three sends with the
        // same key inside a 60 s window open one group, raise count to 3 and merged by 2, and
        // produce one message.
        synchronized (groups) {
            Group group = groups.get(key);
            boolean opened = group == null;
            if (opened) {
                group = new Group(message);
                groups.put(key, group);
            } else {
                group.latest = message;
                group.count++;
                merged.incrementAndGet();
            }
            if (tracker != null) {
                group.trackers.add(tracker);
            }
            if (!opened) {
                return true;
            }
        }
        // Scheduling runs outside the lock. Once close has shut the timer down, the schedule is
        // rejected and the group is flushed at once instead of being left behind.
        try {
            timer.schedule(() -> flush(key), window.toNanos(), TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException stopped) {
            flush(key);
        }
        return true;
    }

    private boolean accepts(String webhook, DiscordMessage message) {
        if (isUsable(webhook) && !message.isEmpty()) {
            return true;
        }
        // Every refusal counts as skipped. The warning is emitted only when the name is unknown
        // while Discord is enabled and the service is open, and it is keyed by that name.
        skipped.incrementAndGet();
        DiscordSettings current = settings;
        if (current.enabled() && !closed && current.webhook(webhook).isEmpty()) {
            log.warnOnce("discord-unknown:" + webhook, "A message was sent to a Discord webhook that is not configured",
                    "webhook", webhook);
        }
        return false;
    }

    /** Delivers immediately the messages still queued in every group window. */
    public void flush() {
        List<GroupKey> keys;
        synchronized (groups) {
            // Keys are copied under the lock and each group is sent outside it, so HTTP work never
            // runs while the map is locked.
            keys = new ArrayList<>(groups.keySet());
        }
        keys.forEach(this::flush);
    }

    private void flush(GroupKey key) {
        Group group;
        synchronized (groups) {
            // Removal under the lock means a group is dispatched once even when the timer and
            // flush race. The call that loses gets null and does nothing.
            group = groups.remove(key);
        }
        if (group != null) {
            dispatch(key.webhook(), group.latest, group.count, group.trackers);
        }
    }

    private boolean dispatch(String name, DiscordMessage message, int count, List<CompletableFuture<DeliveryResult>> trackers) {
        // Settings are checked again because a group may have waited through a reload or a 401
        // answer. A refused group counts all its occurrences as skipped, so a count of 3 adds 3.
        DiscordSettings current = settings;
        Webhook webhook = current.webhook(name).orElse(null);
        if (!current.enabled() || webhook == null || invalid.contains(webhook)) {
            skipped.addAndGet(count);
            complete(trackers, notSent(name, message));
            return false;
        }
        OutgoingRequest request = OutgoingRequest.postJson(
                webhook.uri(),
                DiscordPayload.render(message, count),
                "discord:" + webhook.id(),
                "Discord webhook " + name);
        // The HTTP future may fail with a CompletionException. Its cause is unwrapped so that
        // failed can see the HttpException reason.
        http.send(request).whenComplete((result, error) -> {
            if (error == null) {
                // This counts once per send, whatever count the message carried.
                delivered.incrementAndGet();
                complete(trackers, new DeliveryResult(DeliveryResult.Outcome.DELIVERED, result.status(), ""));
            } else {
                complete(trackers, failed(
                        name,
                        webhook,
                        error instanceof CompletionException completion && completion.getCause() != null
                                ? completion.getCause()
                                : error));
            }
        });
        return true;
    }

    private static void complete(List<CompletableFuture<DeliveryResult>> trackers, DeliveryResult result) {
        trackers.forEach(tracker -> tracker.complete(result));
    }

    private DeliveryResult notSent(String name, DiscordMessage message) {
        DiscordSettings current = settings;
        Webhook webhook = current.webhook(name).orElse(null);
        // Reasons are tested in order: stopped, disabled, unknown name, disabled webhook, then
        // empty message. The last fallback covers a refusal that none of these explains.
        if (closed) {
            return DeliveryResults.dropped("The Discord service is stopped");
        }
        if (!current.enabled()) {
            return DeliveryResults.dropped("Discord sending is disabled");
        }
        if (webhook == null) {
            return DeliveryResults.dropped("The Discord webhook " + name + " is not configured");
        }
        if (invalid.contains(webhook)) {
            return new DeliveryResult(DeliveryResult.Outcome.INVALID_WEBHOOK, 0,
                    "The Discord webhook " + name + " was refused with 401 or 404; it is disabled until the next reload");
        }
        return DeliveryResults.dropped(message.isEmpty() ? "The message is empty" : "The message was not sent");
    }

    private DeliveryResult failed(String name, Webhook webhook, Throwable error) {
        if (error instanceof HttpException failure) {
            switch (failure.reason()) {
                // A full queue or a shutdown counts as skipped rather than failed, matching the
                // DROPPED outcome that DeliveryResults gives it.
                case QUEUE_FULL, SHUTDOWN -> skipped.incrementAndGet();
                case STATUS -> {
                    failed.incrementAndGet();
                    int status = failure.result() == null ? 0 : failure.result().status();
                    if (status == 401 || status == 404) {
                        // add returns true only for the first refusal, so the warning is logged
                        // once per webhook until reload clears the set.
                        if (invalid.add(webhook)) {
                            log.warn("The Discord webhook was refused: it is disabled until the next reload; check its URL in the configuration",
                                    "webhook", name, "url", webhook.masked(), "status", status);
                        }
                    } else if (status == 400) {
                        String reason = failure.result() == null ? "" : failure.result().body();
                        log.warn("Discord refused a message", "webhook", name, "status", status,
                                "reason", Texts.truncate(Texts.sanitizeForLog(reason), 300, Texts.ELLIPSIS));
                    } else {
                        // Other statuses go through warnOnce keyed by name and status, unlike 400,
                        // whose sanitized body is logged every time.
                        log.warnOnce("discord-status:" + name + ":" + status, "Discord answered with an error",
                                "webhook", name, "status", status);
                    }
                }
                case NETWORK, REFUSED_URL, INVALID_REQUEST -> {
                    failed.incrementAndGet();
                    log.warnOnce("discord-network:" + name, "Discord cannot be reached", "webhook", name, "url", webhook.masked());
                }
            }
            // The reason is mapped again into the result handed to trackers, separately from the
            // counters and logging above.
            return DeliveryResults.of(failure);
        }
        // Anything that is not an HttpException is counted as failed and logged by class name
        // only.
        failed.incrementAndGet();
        log.warn("A Discord message could not be sent", "webhook", name, "error", error.getClass().getName());
        return DeliveryResults.unexpected(error);
    }

    /** Returns a snapshot of the delivery counters. */
    public DiscordStats stats() {
        DiscordSettings current = settings;
        List<String> invalidNames = new ArrayList<>();
        // Names come from the current settings, so several names that share one disabled URL are
        // all listed.
        current.webhooks().forEach((name, webhook) -> {
            if (invalid.contains(webhook)) {
                invalidNames.add(name);
            }
        });
        int pending;
        synchronized (groups) {
            pending = groups.size();
        }
        // Counters are read one by one, so the snapshot is not atomic across them.
        return new DiscordStats(
                current.enabled(),
                current.webhooks().size(),
                invalidNames,
                pending,
                delivered.get(),
                failed.get(),
                merged.get(),
                skipped.get());
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // shutdownNow drops the scheduled flush tasks, which is why the flushes below send those
        // groups directly.
        timer.shutdownNow();
        // Pending groups are sent before the service is marked closed; the second flush catches groups opened meanwhile.
        flush();
        closed = true;
        flush();
    }

}
