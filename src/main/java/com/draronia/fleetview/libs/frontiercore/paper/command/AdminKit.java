/*
 * Assembles the Brigadier "admin" literal with its built-in verbs and any extra literals the
 * plugin supplies. Each verb's requirement and execution checks go through CommandService using
 * the verb's own name. Bodies call AdminActions, ConfigFiles or Diagnostics and turn the results
 * into localized messages. The suppliers are called each time a command runs, so current instances
 * are used after a reload. Handlers return 1 on success and 0 when the outcome is a failure.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.config.ConfigDiff;
import com.draronia.fleetview.libs.frontiercore.config.ConfigFiles;
import com.draronia.fleetview.libs.frontiercore.i18n.MessageKey;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.i18n.Placeholders;
import com.draronia.fleetview.libs.frontiercore.paper.diagnostics.Diagnostics;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;

/**
 * Builds the {@code admin} subtree: the built-in verbs plus plugin-registered extensions.
 *
 * <p>Each verb carries its own {@code requires}; the {@code admin} literal itself requires
 * access to any of them.
 */
final class AdminKit {

    /**
     * These strings must match the literals registered in build(). They feed both the help listing
     * and the "admin" requirement, so a verb added below needs its name here too.
     */
    private static final List<String> BUILT_IN = List.of("reload", "validate", "diagnostics", "debug", "config");

    private final CommandService commands;
    private final AdminActions actions;
    private final Supplier<ConfigFiles> configs;
    private final Supplier<Diagnostics> diagnostics;
    private final Log log;
    private final Messages messages;

    AdminKit(final CommandService commands, final AdminActions actions,
             final Supplier<ConfigFiles> configs, final Supplier<Diagnostics> diagnostics,
             final Log log) {
        this.commands = commands;
        this.actions = actions;
        this.configs = configs;
        this.diagnostics = diagnostics;
        this.log = log;
        this.messages = commands.messages();
    }

    LiteralArgumentBuilder<CommandSourceStack> build(final List<LiteralArgumentBuilder<CommandSourceStack>> extensions) {
        // Extension literals join the list, so the bare "admin" node is visible to anyone who may
        // use at least one verb, built-in or extension, and help lists them too.
        final List<String> names = new ArrayList<>(BUILT_IN);
        extensions.forEach(extension -> names.add(extension.getLiteral()));
        final LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("admin")
                .requires(this.commands.requiresAnyAdmin(names))
                .executes(context -> help(context.getSource().getSender(), names));

        // The same name goes to requiresAdmin and guardedAdmin, tying the verb's visibility and
        // its execution check to one permission entry.
        admin.then(Commands.literal("reload")
                .requires(this.commands.requiresAdmin("reload"))
                .executes(this.commands.guardedAdmin("reload", (context, sender) ->
                        report(sender, this.actions.reload(), "reload-done", "reload-failed"))));

        admin.then(Commands.literal("validate")
                .requires(this.commands.requiresAdmin("validate"))
                .executes(this.commands.guardedAdmin("validate", (context, sender) ->
                        report(sender, this.actions.validate(), "validate-done", "validate-failed"))));

        admin.then(Commands.literal("diagnostics")
                .requires(this.commands.requiresAdmin("diagnostics"))
                .executes(this.commands.guardedAdmin("diagnostics", (context, sender) -> {
                    this.diagnostics.get().send(sender, this.messages);
                    return Command.SINGLE_SUCCESS;
                })));

        // Both "on" and "off" are checked under the single "debug" name. The bare "debug" literal
        // has no executes, so a sub-argument is needed.
        admin.then(Commands.literal("debug")
                .requires(this.commands.requiresAdmin("debug"))
                .then(Commands.literal("on").executes(this.commands.guardedAdmin("debug",
                        (context, sender) -> debug(sender, true))))
                .then(Commands.literal("off").executes(this.commands.guardedAdmin("debug",
                        (context, sender) -> debug(sender, false)))));

        // Without a file, diff uses the first managed file. With one, greedyString takes the rest
        // of the input, and diff() checks it against configFiles() because typed text need not be
        // one of the suggestions.
        admin.then(Commands.literal("config")
                .requires(this.commands.requiresAdmin("config"))
                .then(Commands.literal("diff")
                        .executes(this.commands.guardedAdmin("config",
                                (context, sender) -> diff(sender, this.actions.configFiles().getFirst())))
                        .then(Commands.argument("file", StringArgumentType.greedyString())
                                .suggests(Suggestions.permitted(this.commands.requiresAdmin("config"),
                                        source -> this.actions.configFiles().stream()))
                                .executes(this.commands.guardedAdmin("config",
                                        (context, sender) -> diff(sender,
                                                StringArgumentType.getString(context, "file")))))));

        for (final LiteralArgumentBuilder<CommandSourceStack> extension : extensions) {
            // Brigadier's requires replaces any requirement the extension builder already had, so
            // every extension is gated by its own literal name like the built-in verbs.
            admin.then(extension.requires(this.commands.requiresAdmin(extension.getLiteral())));
        }
        return admin;
    }

    /**
     * Filters the names per sender at run time, so two admins with different rights see different
     * lists. An empty result still sends the message with nothing listed.
     */
    private int help(final CommandSender sender, final List<String> names) {
        // list only the subcommands the sender may actually use
        final List<String> allowed = names.stream()
                .filter(name -> this.commands.mayAdmin(sender, name))
                .toList();
        this.messages.send(sender, MessageKey.of("frontiercore.command.admin-help"),
                Placeholders.unparsed("subcommands", String.join(", ", allowed)));
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Each issue is sent as its own localized line first, then one summary with error and warning
     * counts. The summary key is chosen by whether any error exists, so warnings alone still count
     * as success.
     */
    private int report(final CommandSender sender, final ValidationReport report,
                       final String success, final String failure) {
        final String language = this.messages.language(sender);
        for (final Issue issue : report.issues()) {
            sender.sendMessage(this.messages.issue(language, issue));
        }
        this.messages.send(sender,
                MessageKey.of("frontiercore.command." + (report.hasErrors() ? failure : success)),
                Placeholders.unparsed("errors", report.errors().size()),
                Placeholders.unparsed("warnings", report.warnings().size()));
        // 1 on success, 0 when the report has errors
        return report.hasErrors() ? 0 : Command.SINGLE_SUCCESS;
    }

    private int debug(final CommandSender sender, final boolean enabled) {
        this.log.setDebugEnabled(enabled);
        this.messages.send(sender, MessageKey.of(enabled ? "frontiercore.command.debug-on"
                : "frontiercore.command.debug-off"));
        return Command.SINGLE_SUCCESS;
    }

    private int diff(final CommandSender sender, final String file) {
        // An unknown name returns 0 after listing the valid ones, and ConfigFiles is never asked
        // about it.
        if (!this.actions.configFiles().contains(file)) {
            this.messages.send(sender, MessageKey.of("frontiercore.command.diff-unknown-file"),
                    Placeholders.unparsed("file", file),
                    Placeholders.unparsed("files", String.join(", ", this.actions.configFiles())));
            return 0;
        }
        final Result<ConfigDiff> result = this.configs.get().diff(file);
        if (result.hasErrors()) {
            // The same key is passed for both outcomes, so the summary reads as a failure even
            // though this path only runs when errors exist.
            return report(sender, result.report(), "diff-failed", "diff-failed");
        }
        final ConfigDiff diff = result.value();
        // An empty diff gets a single confirmation line instead of a header with zero counts.
        if (diff.isEmpty()) {
            this.messages.send(sender, MessageKey.of("frontiercore.command.diff-none"),
                    Placeholders.unparsed("file", file));
            return Command.SINGLE_SUCCESS;
        }
        // The header carries both counts before the detail lines, so a reader sees the totals even
        // if the list that follows is long.
        this.messages.send(sender, MessageKey.of("frontiercore.command.diff-header"),
                Placeholders.unparsed("file", file),
                Placeholders.unparsed("missing", diff.missing().size()),
                Placeholders.unparsed("obsolete", diff.obsolete().size()));
        // keys and values are shown unparsed, as they appear in the file
        for (final ConfigDiff.Missing missing : diff.missing()) {
            this.messages.send(sender, MessageKey.of("frontiercore.command.diff-missing"),
                    Placeholders.unparsed("key", missing.path()),
                    Placeholders.unparsed("value", missing.defaultValue()));
        }
        for (final String obsolete : diff.obsolete()) {
            this.messages.send(sender, MessageKey.of("frontiercore.command.diff-obsolete"),
                    Placeholders.unparsed("key", obsolete));
        }
        return Command.SINGLE_SUCCESS;
    }
}
