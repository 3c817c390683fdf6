/*
 * Tracks at most one pending two-step request per sender, in a concurrent map keyed by a sender
 * identity string. Each require call first sweeps out expired requests. It then either consumes a
 * matching request and allows the action, or stores a fresh one and tells the sender which command
 * to repeat. A match needs the same action, an equal argument list and an unexpired deadline.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.draronia.fleetview.libs.frontiercore.i18n.MessageKey;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.i18n.Placeholders;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;

/**
 * Two-step admin commands: an action does not run until the same sender
 * repeats it within the window. The request is bound to the sender and to the
 * exact action and arguments, so an unrelated command cannot confirm it, and
 * it expires rather than waiting forever.
 *
 * <ul>
 *   <li>one sender holds one pending request, and a new request replaces it —
 *       confirming the older one afterwards is rejected;</li>
 *   <li>confirming is atomic: exactly one concurrent confirmation wins;</li>
 *   <li>a request confirmed after its window is gone is treated as new.</li>
 * </ul>
 */
public final class Confirmations {

    /**
     * Window used by the five-argument require overload; CommandService creates its tracker with
     * this value.
     */
    public static final Duration DEFAULT_WINDOW = Duration.ofSeconds(30);

    private static final MessageKey REQUIRED =
            MessageKey.of("frontiercore.command.confirm-required");

    private final Messages messages;
    private final Clock clock;
    private final Duration window;

    /**
     * Arguments are stored as an immutable copy, so the caller cannot alter a request while it
     * waits.
     */
    private record Pending(String action, List<String> arguments, Instant expires) {
        boolean expired(Instant now) {
            // The deadline itself counts as expired: with a 30-second window, a request made at
            // t=0 confirms at t=29.999 s but not at t=30 s.
            return !now.isBefore(expires);
        }
    }

    /**
     * Keyed by identity(sender), one entry per sender, replaced on every call that does not
     * confirm.
     */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    public Confirmations(Messages messages, Clock clock, Duration window) {
        this.messages = Objects.requireNonNull(messages, "messages");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.window = Objects.requireNonNull(window, "window");
    }

    /**
     * Returns {@code true} when the action may run now. Otherwise the sender
     * is asked to REPEAT the command with {@code confirm} appended, and the
     * request stays open for the configured window.
     *
     * <p>{@code command} is the sender's own command root without the slash.
     */
    public boolean require(
            CommandSender sender, String action, List<String> arguments, boolean confirm, String command) {
        return require(sender, action, arguments, confirm, command, window);
    }

    /** As {@link #require(CommandSender, String, List, boolean, String)} with a custom window. */
    public boolean require(
            CommandSender sender,
            String action,
            List<String> arguments,
            boolean confirm,
            String command,
            Duration window) {
        // Checked on each call because a custom window may be passed; a zero or negative window
        // throws before any state changes.
        if (window.isNegative() || window.isZero()) {
            throw new IllegalArgumentException("A confirmation window must be positive");
        }
        String who = identity(sender);
        Instant now = clock.instant();
        // Drop abandoned requests so senders who never come back do not leave
        // an entry behind forever.
        pending.values().removeIf(request -> request.expired(now));

        // Arguments compare with List.equals, so order matters: a confirmation with [a, b] does
        // not match a request for [b, a].
        List<String> exact = List.copyOf(arguments);
        if (confirm) {
            Pending request = pending.get(who);
            if (request != null
                    && request.action().equals(action)
                    && request.arguments().equals(exact)
                    && !request.expired(now)
                    && pending.remove(who, request)) {
                return true;
            }
            // A failed confirmation restarts the clock: the sender is asked
            // again with a fresh window rather than locked out.
        }
        // put replaces any previous request of this sender.
        pending.put(who, new Pending(action, exact, now.plus(window)));
        // The seconds placeholder truncates: a 1500 ms window is shown as 1.
        messages.send(sender, REQUIRED, Placeholders.unparsed("command", command + " confirm"),
                Placeholders.unparsed("seconds", window.toSeconds()));
        return false;
    }

    /**
     * Builds the map key. Entities are keyed by UUID, command blocks by world and coordinates, and
     * anything else by class name plus name, so a console and another sender type sharing a name
     * stay distinct.
     */
    private static String identity(CommandSender sender) {
        if (sender instanceof Entity entity) {
            return "entity:" + entity.getUniqueId();
        }
        if (sender instanceof BlockCommandSender block) {
            Block where = block.getBlock();
            return "block:" + where.getWorld().getName() + ":" + where.getX() + "," + where.getY() + ","
                    + where.getZ();
        }
        return sender.getClass().getName() + ":" + sender.getName();
    }
}
