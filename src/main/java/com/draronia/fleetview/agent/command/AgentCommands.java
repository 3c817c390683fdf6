/*
 * Builds the /fleetagent command tree and answers its subcommands with translated messages. status
 * is served on the main thread from LinkLoop and AgentKeys. pair and test hand their network work
 * to the link thread and bring the outcome back to the main thread through the executor before
 * messaging the sender. pair and unpair both call loop.repaired after the keys change, and a
 * successful pair also wakes the link thread.
 */
package com.draronia.fleetview.agent.command;

import com.draronia.fleetview.agent.AgentKeys;
import com.draronia.fleetview.agent.ProxyAddress;
import com.draronia.fleetview.agent.link.LinkLoop;
import com.draronia.fleetview.agent.link.LinkStatus;
import com.draronia.fleetview.agent.link.LinkThread;
import com.draronia.fleetview.agent.link.PairingClient;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.i18n.Placeholders;
import com.draronia.fleetview.libs.frontiercore.paper.command.AdminActions;
import com.draronia.fleetview.libs.frontiercore.paper.command.CommandService;
import com.draronia.fleetview.protocol.ServerNames;
import com.draronia.fleetview.protocol.action.ActionDefinition;
import com.draronia.fleetview.protocol.pairing.PairingCode;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;

import io.papermc.paper.command.brigadier.Commands;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * {@code /fleetagent} (alias {@code /fva}): the administration of the agent.
 */
public final class AgentCommands {
    /** A single permission covers every subcommand. */
    public static final String PERMISSION = "fleetview.agent.admin";

    private final CommandService commands;
    private final Messages messages;
    private final AgentKeys keys;
    private final LinkLoop loop;
    private final LinkThread thread;
    private final PairingClient pairing;
    /**
     * Read on each status call, so the listed actions follow whatever the supplier returns at that
     * moment.
     */
    private final Supplier<Map<String, ActionDefinition>> allowed;
    /**
     * Used to return from the link thread to the main thread before any message is sent.
     */
    private final Executor mainThread;
    private final Clock clock;
    private final Log log;

    public AgentCommands(CommandService commands, AgentKeys keys, LinkLoop loop, LinkThread thread,
                         PairingClient pairing, Supplier<Map<String, ActionDefinition>> allowed,
                         Executor mainThread, Clock clock, Log log) {
        this.commands = commands;
        this.messages = commands.messages();
        this.keys = keys;
        this.loop = loop;
        this.thread = thread;
        this.pairing = pairing;
        this.allowed = allowed;
        this.mainThread = mainThread;
        this.clock = clock;
        this.log = log;
    }

    public void register(AdminActions admin) {
        // Every node, including the bare pair literal, is guarded by the same permission. pair
        // with no words runs usage, and the greedy argument passes everything after pair as one
        // string. The tree is registered with the alias fva.
        commands.register(Commands.literal("fleetagent")
                .then(commands.guarded(Commands.literal("status"), PERMISSION,
                        (context, sender) -> status(sender)))
                .then(commands.guarded(Commands.literal("unpair"), PERMISSION,
                        (context, sender) -> unpair(sender)))
                .then(commands.guarded(Commands.literal("test"), PERMISSION,
                        (context, sender) -> test(sender)))
                .then(commands.guarded(Commands.literal("pair")
                                .then(Commands.argument("arguments", StringArgumentType.greedyString())
                                        .executes(commands.guarded(PERMISSION, (context, sender) ->
                                                pair(sender, StringArgumentType.getString(context, "arguments"))))),
                        PERMISSION, (context, sender) -> usage(sender)))
                .then(commands.adminKit(admin)),
                "FleetView agent", List.of("fva"));
    }

    /**
     * Returns 0, the value the other handlers use for rejected input; 1 marks success.
     */
    private int usage(CommandSender sender) {
        messages.send(sender, Keys.PAIR_USAGE);
        return 0;
    }

    private int status(CommandSender sender) {
        LinkStatus status = loop.status();
        Optional<AgentKeys.Pairing> current = keys.pairing();
        messages.send(sender, Keys.STATUS_HEADER,
                Placeholders.unparsed("state",
                        messages.plain(messages.language(sender), Keys.state(status.state()))));
        // An unpaired server stops after the header and still returns 1, since the status request
        // itself succeeded.
        if (current.isEmpty()) {
            messages.send(sender, Keys.STATUS_UNPAIRED);
            return Command.SINGLE_SUCCESS;
        }
        AgentKeys.Pairing pairing = current.get();
        messages.send(sender, Keys.STATUS_LINK,
                Placeholders.unparsed("server", pairing.server()),
                Placeholders.unparsed("proxy", pairing.address().toString()));
        messages.send(sender, Keys.STATUS_FINGERPRINT,
                Placeholders.unparsed("fingerprint", pairing.proxyFingerprint()));
        String language = messages.language(sender);
        // Time since the last answer is measured against the injected clock; with no answer yet,
        // the translated NEVER text is shown.
        String last = status.lastAnswer()
                .map(at -> messages.duration(language, Duration.between(at, clock.instant())))
                .orElseGet(() -> messages.plain(language, Keys.NEVER));
        messages.send(sender, Keys.STATUS_TIMING,
                Placeholders.unparsed("last", last),
                Placeholders.unparsed("rtt", status.roundTrip().toMillis()),
                Placeholders.unparsed("skew", status.clockSkewMillis()),
                Placeholders.unparsed("failures", status.failures()));
        // Action names are sorted so the list is stable between calls: names b and a show as a, b.
        String actions = allowed.get().isEmpty()
                ? messages.plain(language, Keys.NONE)
                : String.join(", ", allowed.get().keySet().stream().sorted().toList());
        messages.send(sender, Keys.STATUS_ACTIONS, Placeholders.unparsed("actions", actions));
        return Command.SINGLE_SUCCESS;
    }

    private int pair(CommandSender sender, String arguments) {
        // The pairing code is part of the command, so pairing is only allowed from the console.
        if (!(sender instanceof ConsoleCommandSender)) {
            messages.send(sender, Keys.PAIR_CONSOLE_ONLY);
            return 0;
        }
        // Splits on runs of whitespace. An address and a code give two words, and an added server
        // name gives three. Four words, or an empty argument that splits into one empty word, fall
        // back to usage.
        String[] parts = arguments.trim().split("\\s+");
        if (parts.length < 2 || parts.length > 3) {
            return usage(sender);
        }
        Optional<ProxyAddress> address = ProxyAddress.parse(parts[0]);
        if (address.isEmpty()) {
            messages.send(sender, Keys.PAIR_INVALID_ADDRESS, Placeholders.unparsed("address", parts[0]));
            return 0;
        }
        Optional<PairingCode> code = PairingCode.parse(parts[1]);
        if (code.isEmpty()) {
            messages.send(sender, Keys.PAIR_INVALID_CODE);
            return 0;
        }
        // An optional third word claims the name of this server.
        String claimed = parts.length == 3 ? parts[2] : "";
        // An empty claim skips the name check and is passed on as empty.
        if (!claimed.isEmpty() && !ServerNames.isValid(claimed)) {
            messages.send(sender, Keys.PAIR_INVALID_SERVER, Placeholders.unparsed("server", claimed));
            return 0;
        }
        messages.send(sender, Keys.PAIR_STARTED, Placeholders.unparsed("proxy", address.get().toString()));
        // Pairing runs on the link thread, never on the main thread.
        thread.submit(() -> pairing.pair(address.get(), code.get(), claimed))
                .whenComplete((attempt, failure) -> mainThread.execute(() -> paired(sender, attempt, failure)));
        // Returns 1 as soon as the attempt is queued; the outcome reaches the sender later through
        // paired.
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Runs on the main thread. A non-null failure means the attempt threw rather than produced an
     * outcome, so attempt is not read.
     */
    private void paired(CommandSender sender, PairingClient.Attempt attempt, Throwable failure) {
        if (failure != null) {
            log.error("Unable to record the pairing", failure);
            messages.send(sender, Keys.PAIR_FAILED);
            return;
        }
        // Each outcome maps to one message; only PAIRED touches the link state.
        switch (attempt.outcome()) {
            case PAIRED -> {
                // The link is woken up to connect with the new pairing at once.
                loop.repaired();
                thread.wake();
                messages.send(sender, Keys.PAIR_DONE,
                        Placeholders.unparsed("server", attempt.server()),
                        Placeholders.unparsed("fingerprint", attempt.fingerprint()));
            }
            case REFUSED -> messages.send(sender, Keys.PAIR_REFUSED);
            case UNREACHABLE -> messages.send(sender, Keys.PAIR_UNREACHABLE);
            case UNSUPPORTED_VERSION -> messages.send(sender, Keys.PAIR_UNSUPPORTED);
            case INVALID_ANSWER -> messages.send(sender, Keys.PAIR_INVALID_ANSWER);
        }
    }

    private int unpair(CommandSender sender) {
        try {
            // erased tells whether there were keys to remove. The loop is notified either way,
            // while a failure to erase skips the notice.
            boolean erased = keys.unpair();
            loop.repaired();
            messages.send(sender, erased ? Keys.UNPAIR_DONE : Keys.UNPAIR_NOTHING);
            return Command.SINGLE_SUCCESS;
        } catch (IOException failure) {
            log.error("Unable to erase the keys of the agent", failure);
            messages.send(sender, Keys.UNPAIR_FAILED);
            return 0;
        }
    }

    private int test(CommandSender sender) {
        // Without a pairing there is nothing to test, so the unpaired status message is reused.
        if (keys.pairing().isEmpty()) {
            messages.send(sender, Keys.STATUS_UNPAIRED);
            return 0;
        }
        // loop.test runs on the link thread and yields an optional round trip. A thrown failure
        // and an empty result both report the link state as read at completion time.
        thread.submit(loop::test).whenComplete((rtt, failure) -> mainThread.execute(() -> {
            if (failure != null || rtt.isEmpty()) {
                messages.send(sender, Keys.TEST_FAILED,
                        Placeholders.unparsed("state", messages.plain(messages.language(sender),
                                Keys.state(loop.status().state()))));
            } else {
                messages.send(sender, Keys.TEST_OK, Placeholders.unparsed("rtt", rtt.get().toMillis()));
            }
        }));
        return Command.SINGLE_SUCCESS;
    }
}
