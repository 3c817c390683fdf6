/*
 * Gives a plugin's Brigadier commands a shared toolkit. It builds permission strings from the
 * lower-cased plugin name, and turns them into predicates and wrapped handlers. The constructor
 * creates one player resolver and one confirmation tracker, and the service also assembles the
 * admin tree. Every handler passes through the private guarded wrapper, which checks the shutdown
 * flag, then the permission, then runs the handler and converts unexpected failures. Admin
 * extensions must be added before adminKit is called, since adminKit copies them once under the
 * object's lock and builds from that snapshot.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.config.ConfigFiles;
import com.draronia.fleetview.libs.frontiercore.i18n.MessageKey;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.paper.diagnostics.Diagnostics;
import com.draronia.fleetview.libs.frontiercore.paper.internal.CommandRegistry;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.Scheduler;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.Plugin;

/**
 * Everything a plugin's commands need, wired once: a permission root derived
 * from the plugin, optionally a whole admin surface, guarded execution of
 * handlers, name lookup and timed confirmation.
 *
 * <p>Guarded execution rejects traffic during shutdown, re-checks the
 * permission immediately before the handler, and turns unexpected failures
 * into one message and one logged stack trace. A
 * {@link CommandSyntaxException} is rethrown untouched so that Brigadier
 * reports it as the player's own input error.
 */
public final class CommandService {

    /**
     * Keys for the three refusal messages the guard sends; each refusal makes the command return
     * 0.
     */
    private static final MessageKey NO_PERMISSION = MessageKey.of("frontiercore.command.no-permission");
    private static final MessageKey CLOSING = MessageKey.of("frontiercore.command.closing");
    private static final MessageKey FAILED = MessageKey.of("frontiercore.command.failed");

    private final Plugin plugin;
    private final Messages messages;
    private final Log log;
    private final BooleanSupplier closing;
    private final String base;
    private final PlayerResolver players;
    private final Confirmations confirmations;
    private final Supplier<ConfigFiles> configs;
    private final Supplier<Diagnostics> diagnostics;
    /**
     * Admin branches by name, guarded by this object's monitor. LinkedHashMap keeps
     * first-insertion order even when a name is put again, so a replacing branch takes the earlier
     * one's position in the tree.
     */
    private final Map<String, LiteralArgumentBuilder<CommandSourceStack>> adminExtensions = new LinkedHashMap<>();

    /**
     * @param closing reports whether the plugin is shutting down
     * @param configs live view of the plugin's configuration files, for the
     *     admin kit
     * @param diagnostics live view of the plugin's diagnostic snapshot, for
     *     the admin kit
     */
    public CommandService(
            Plugin plugin,
            Messages messages,
            Log log,
            Scheduler scheduler,
            Clock clock,
            BooleanSupplier closing,
            Supplier<ConfigFiles> configs,
            Supplier<Diagnostics> diagnostics) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.messages = Objects.requireNonNull(messages, "messages");
        this.log = Objects.requireNonNull(log, "log");
        this.closing = Objects.requireNonNull(closing, "closing");
        // Locale.ROOT keeps the lower-casing independent of the server's default locale; a plugin
        // named Example gives the base example.
        this.base = plugin.getName().toLowerCase(Locale.ROOT);
        // One resolver and one confirmation tracker serve the whole plugin, so pending
        // confirmations are shared by every command that uses this service.
        this.players = new PlayerResolver(plugin.getServer(), scheduler);
        this.confirmations = new Confirmations(messages, clock, Confirmations.DEFAULT_WINDOW);
        this.configs = Objects.requireNonNull(configs, "configs");
        this.diagnostics = Objects.requireNonNull(diagnostics, "diagnostics");
    }

    /**
     * Publishes a command tree through {@link CommandRegistry}.
     */
    public void register(
            LiteralArgumentBuilder<CommandSourceStack> root, String description, Collection<String> aliases) {
        // The aliases are copied before handing off, so later changes to the caller's collection
        // do not reach the registration; List.copyOf also rejects null entries.
        CommandRegistry.register(plugin, root, description, List.copyOf(aliases));
    }

    // --- permissions ---------------------------------------------------------

    /** {@code <plugin>.<suffix>}, from the plugin's name. */
    public String permission(String suffix) {
        // With base example and suffix view this gives example.view; the suffix is neither checked
        // nor lower-cased.
        return base + "." + suffix;
    }

    /** {@code <plugin>.admin}. */
    public String adminPermission() {
        return base + ".admin";
    }

    /** {@code <plugin>.admin.<subcommand>}. */
    public String adminPermission(String subcommand) {
        return adminPermission() + "." + subcommand;
    }

    /** Holders of the whole root or of the one node are allowed. */
    public boolean mayAdmin(Permissible sender, String subcommand) {
        // For subcommand reload, a sender holding either example.admin or example.admin.reload
        // passes.
        return sender.hasPermission(adminPermission()) || sender.hasPermission(adminPermission(subcommand));
    }

    public Predicate<CommandSourceStack> requires(String permission) {
        // The permission is read from the sender each time the predicate runs, not when the
        // predicate is built.
        return source -> source.getSender().hasPermission(permission);
    }

    public Predicate<CommandSourceStack> requiresAdmin(String subcommand) {
        return source -> mayAdmin(source.getSender(), subcommand);
    }

    /** Holders of the root or of ANY listed node are allowed. */
    public Predicate<CommandSourceStack> requiresAnyAdmin(Collection<String> subcommands) {
        // The names are copied once here; with an empty list, only the root admin permission lets
        // a sender in.
        List<String> names = List.copyOf(subcommands);
        return source -> source.getSender().hasPermission(adminPermission())
                || names.stream()
                        .anyMatch(name -> source.getSender().hasPermission(adminPermission(name)));
    }

    /**
     * Installs the guard on a branch: the requirement hides it from tab
     * completion and rejects it outright, and the handler re-checks the
     * permission at execution time.
     */
    public <B extends ArgumentBuilder<CommandSourceStack, B>> B guarded(
            B branch, String permission, CommandHandler handler) {
        Objects.requireNonNull(branch, "branch");
        // The requirement and the executor test the same permission. Brigadier applies the
        // requirement while parsing and completing, and the wrapped handler checks again right
        // before it runs.
        return branch.requires(requires(permission)).executes(guarded(permission, handler));
    }

    /** Guards a leaf handler with an explicit permission. */
    public Command<CommandSourceStack> guarded(String permission, CommandHandler handler) {
        return guarded(sender -> sender.hasPermission(permission), handler);
    }

    /** Guards a leaf handler with the admin permission tree. */
    public Command<CommandSourceStack> guardedAdmin(String subcommand, CommandHandler handler) {
        return guarded(sender -> mayAdmin(sender, subcommand), handler);
    }

    /**
     * Shared by all public guard builders; only the allowed predicate differs between them.
     */
    private Command<CommandSourceStack> guarded(Predicate<CommandSender> allowed, CommandHandler handler) {
        Objects.requireNonNull(handler, "handler");
        return context -> {
            CommandSender sender = context.getSource().getSender();
            // Shutdown is checked before permission, so during closing every sender gets the
            // closing message whatever their rights.
            if (closing.getAsBoolean()) {
                messages.send(sender, CLOSING);
                return 0;
            }
            if (!allowed.test(sender)) {
                messages.send(sender, NO_PERMISSION);
                return 0;
            }
            try {
                // The handler's own return value goes to Brigadier unchanged; every refusal or
                // failure path returns 0 instead.
                return handler.run(context, sender);
            } catch (CommandSyntaxException syntax) {
                // Brigadier reports a bad argument to the player itself.
                throw syntax;
            } catch (RuntimeException | LinkageError failure) {
                // Only RuntimeException and LinkageError become a message here; other errors still
                // propagate. The full input is logged once with its stack trace, while the sender
                // sees only the generic failure message.
                log.error("The command /" + context.getInput() + " failed", failure);
                messages.send(sender, FAILED);
                return 0;
            }
        };
    }

    // --- toolbox -------------------------------------------------------------

    public PlayerResolver players() {
        return players;
    }

    public Confirmations confirmations() {
        return confirmations;
    }

    public Messages messages() {
        return messages;
    }

    // --- admin surface -------------------------------------------------------

    /**
     * Registers a subcommand of the kit by name, in time for
     * {@link #adminKit} to be assembled; extensions keep their registration
     * order, and a repeated name replaces the earlier branch.
     */
    public synchronized void addAdminSubcommand(String name, LiteralArgumentBuilder<CommandSourceStack> branch) {
        // A branch added after adminKit has run is not part of the tree it already built.
        adminExtensions.put(name, branch);
    }

    /**
     * The standard administrative tree built by {@link AdminKit}, followed by
     * any registered extension.
     */
    public LiteralArgumentBuilder<CommandSourceStack> adminKit(AdminActions actions) {
        Map<String, LiteralArgumentBuilder<CommandSourceStack>> extensions;
        synchronized (this) {
            // Copied under the lock so AdminKit builds outside it and concurrent additions cannot
            // change the map mid-build. Only the branches, in order, are passed on, not their
            // names.
            extensions = new LinkedHashMap<>(adminExtensions);
        }
        return new AdminKit(this, actions, configs, diagnostics, log)
                .build(new ArrayList<>(extensions.values()));
    }

    /** The owning plugin. */
    public Plugin plugin() {
        return plugin;
    }
}
