/*
 * Turns a batch of received orders into results sent through the outbox. accept first records each
 * order in SeenOrders, then check refuses it by name, definition hash, expiry or parameters. Only
 * a fully accepted order is queued on the main-thread executor, where run tests expiry again and
 * either calls the server API or dispatches a console command. Every order that is refused,
 * expired, failed or done gets exactly one ActionResult stamped with the local clock; orders the
 * memory already holds get none.
 */
package com.draronia.fleetview.agent.action;

import com.draronia.fleetview.agent.link.Outbox;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.protocol.action.ActionDefinition;
import com.draronia.fleetview.protocol.action.InternalAction;
import com.draronia.fleetview.protocol.message.ActionOrder;
import com.draronia.fleetview.protocol.message.ActionResult;

import java.io.IOException;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.World;

/**
 * Carries out the received orders: checks their conditions and runs the action.
 *
 * <p>The expiry of an order is compared with the local clock corrected by the measured skew. Actions always
 * run on the main thread of the server.
 */
public final class ActionRunner {
    /**
     * Re-read for every order, so a change to the allowed actions applies to the next order
     * without rebuilding the runner.
     */
    private final Supplier<Map<String, ActionDefinition>> allowed;
    private final Server server;
    private final Executor mainThread;
    private final Outbox outbox;
    private final Clock clock;
    private final Log log;
    private final SeenOrders seen;

    public ActionRunner(Supplier<Map<String, ActionDefinition>> allowed, Server server, Executor mainThread,
                        Outbox outbox, Clock clock, Log log, SeenOrders seen) {
        this.seen = seen;
        this.allowed = allowed;
        this.server = server;
        this.mainThread = mainThread;
        this.outbox = outbox;
        this.clock = clock;
        this.log = log;
    }

    /** Receives the orders of a reply and decides the fate of each one. */
    public void accept(List<ActionOrder> orders, long clockSkewMillis) {
        for (ActionOrder order : orders) {
            try {
                // The remote expiry is shifted to the local clock before it is stored: with
                // expires 10000 and a skew of 500, the memory keeps 9500. A false return means the
                // id was already taken, so the order is dropped without sending any result.
                if (!seen.take(order.id(), order.expires() - clockSkewMillis, clock.millis())) {
                    // An order already taken is never run twice.
                    continue;
                }
            } catch (IOException failure) {
                // Without a record of the order it does not run.
                if (log.firstTime("seen-orders")) {
                    // Gated by log.firstTime on the key seen-orders; every order in the meantime
                    // is still stopped here.
                    log.error("FleetView cannot write the file of the orders already taken: actions do not run until it can",
                            failure);
                }
                // A result is sent only when the memory does not hold the id; an id it holds gets
                // no answer here.
                if (!seen.contains(order.id())) {
                    result(order, ActionResult.Status.FAILED, "not-recorded");
                }
                continue;
            }
            // Reached only after the order is saved, so even a refusal below leaves the id
            // remembered, and a resend of the same id is ignored.
            check(order, clockSkewMillis);
        }
    }

    private void check(ActionOrder order, long skew) {
        ActionDefinition definition = allowed.get().get(order.name());
        if (definition == null) {
            refuse(order, ActionResult.Status.REFUSED, "not-allowed");
            return;
        }
        if (!definition.hash().equals(order.hash())) {
            refuse(order, ActionResult.Status.REFUSED, "definition-mismatch");
            return;
        }
        // Local time plus skew is compared with the remote expiry: local 9600 with skew 500 gives
        // 10100, past an expiry of 10000, so the order is reported EXPIRED.
        if (clock.millis() + skew > order.expires()) {
            refuse(order, ActionResult.Status.EXPIRED, "expired");
            return;
        }
        ActionDefinition.ParamCheck params = definition.validate(order.params());
        if (!params.accepted()) {
            // Parameters that fail validation are never put into a command.
            refuse(order, ActionResult.Status.REFUSED, "invalid-parameters");
            return;
        }
        // The expiry is checked again on the main thread, right before execution.
        mainThread.execute(() -> run(order, definition, params.values(), skew));
    }

    private void run(ActionOrder order, ActionDefinition definition, Map<String, String> values, long skew) {
        if (clock.millis() + skew > order.expires()) {
            refuse(order, ActionResult.Status.EXPIRED, "expired");
            return;
        }
        try {
            boolean done;
            if (definition.internal().isPresent()) {
                // An internal action: it does not go through the console.
                done = internal(definition.internal().get(), values);
            } else {
                String line = definition.render(values);
                // The command that runs is always logged.
                log.info("FleetView action: running a console command", "action", order.name(),
                        "order", order.id(), "command", line);
                // dispatchCommand returns false when the line is not a known command, which
                // becomes FAILED with the detail command-unknown; an empty detail marks success.
                done = server.dispatchCommand(server.getConsoleSender(), line);
            }
            result(order, done ? ActionResult.Status.SUCCEEDED : ActionResult.Status.FAILED,
                    done ? "" : "command-unknown");
        } catch (RuntimeException failure) {
            // Only a fixed detail is reported, never the message of the error.
            log.warn("FleetView action failed: " + order.name() + " (" + order.id() + ")", failure);
            result(order, ActionResult.Status.FAILED, "command-failed");
        }
    }

    /** The built-in actions: the agent uses the server API, not the console. */
    private boolean internal(InternalAction action, Map<String, String> values) {
        // Always returns true: an internal action counts as failed only when it throws a
        // RuntimeException, which run turns into command-failed.
        switch (action) {
            // The message is sent as plain text, not parsed as MiniMessage.
            case BROADCAST_LOCAL -> server.broadcast(Component.text(values.get("message")));
            // Players are saved first, then every world in the order getWorlds returns them.
            case SAVE_ALL -> {
                server.savePlayers();
                for (World world : server.getWorlds()) {
                    world.save();
                }
            }
        }
        return true;
    }

    /**
     * Logs the refusal reason next to the action name and order id, then sends that same detail as
     * the result.
     */
    private void refuse(ActionOrder order, ActionResult.Status status, String detail) {
        log.info("FleetView action not run", "action", order.name(), "order", order.id(), "reason", detail);
        result(order, status, detail);
    }

    private void result(ActionOrder order, ActionResult.Status status, String detail) {
        // The result carries the local time of reporting, not a skew-corrected one.
        outbox.result(new ActionResult(order.id(), status, clock.millis(), detail));
    }
}
