/*
 * Boots the agent when the server enables the plugin. It loads and checks the configuration, reads
 * the keys, then builds the measuring, action, watching and link modules and wires them together
 * through the shared outbox, clock and settings. The suppliers call settings.value() each time
 * they are used, so a reload reaches the link loop, the action runner and the inventory without
 * rebuilding them. The link thread starts only after the scheduled tasks, diagnostics and commands
 * are in place, and onDisable closes that thread before closing the runtime.
 */
package com.draronia.fleetview.agent;

import com.draronia.fleetview.agent.action.ActionRunner;
import com.draronia.fleetview.agent.action.SeenOrders;
import com.draronia.fleetview.agent.command.AgentCommands;
import com.draronia.fleetview.agent.link.LinkLoop;
import com.draronia.fleetview.agent.link.LinkThread;
import com.draronia.fleetview.agent.link.LinkTransport;
import com.draronia.fleetview.agent.link.Outbox;
import com.draronia.fleetview.agent.link.PairingClient;
import com.draronia.fleetview.agent.measure.HeartbeatBuilder;
import com.draronia.fleetview.agent.measure.InventoryCollector;
import com.draronia.fleetview.agent.measure.MainThreadCost;
import com.draronia.fleetview.agent.measure.ServerProbe;
import com.draronia.fleetview.agent.measure.SystemSampler;
import com.draronia.fleetview.agent.measure.TickMeter;
import com.draronia.fleetview.agent.measure.WorldCounter;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.config.ReloadableConfig;
import com.draronia.fleetview.libs.frontiercore.paper.CoreRuntime;
import com.draronia.fleetview.libs.frontiercore.paper.FrontierCore;
import com.draronia.fleetview.libs.frontiercore.paper.command.AdminActions;
import com.draronia.fleetview.protocol.LinkCodec;
import com.draronia.fleetview.protocol.action.ActionDefinition;
import com.draronia.fleetview.protocol.message.ActionOrder;
import com.draronia.fleetview.protocol.message.Inventory;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

/**
 * The entry point of the agent: assembles its modules around the shared runtime.
 */
public class FleetViewAgent extends JavaPlugin {

    /**
     * The fields are filled in onEnable as their modules are built, so an enable that stops on
     * configuration errors leaves every field except core and config null.
     */
    private @Nullable CoreRuntime core;
    private @Nullable ReloadableConfig<AgentSettings> config;
    private @Nullable LinkThread link;
    private @Nullable LinkLoop loop;
    private @Nullable AgentKeys keys;

    @Override
    public void onEnable() {
        CoreRuntime runtime = FrontierCore.bootstrap(this);
        this.core = runtime;

        ReloadableConfig<AgentSettings> settings = ReloadableConfig.single(
                runtime.configs(), "config.yml", AgentSettings.SCHEMA, runtime.scheduler().mainThread());
        this.config = settings;

        Result<AgentSettings> loaded = settings.load();
        runtime.log().issues(loaded.report());
        // Returning here leaves the keys, the link thread and every task unbuilt, so a
        // configuration with errors means no traffic with the proxy at all.
        if (loaded.hasErrors()) {
            runtime.log().error("config.yml has errors: FleetView Agent stops until they are fixed");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        runtime.log().issues(runtime.loadMessages(loaded.value().language(), List.of("en", "fr")));
        runtime.log().setDebugEnabled(loaded.value().debug());

        // Every key-file warning is logged through warnOnce under the same key, with the detail
        // attached.
        AgentKeys agentKeys = new AgentKeys(getDataFolder().toPath(),
                warning -> runtime.log().warnOnce("key-file",
                        "A key file of the agent cannot be restricted to its owner", "detail", warning));
        this.keys = agentKeys;
        try {
            agentKeys.load();
        } catch (IOException invalid) {
            // A broken key file does not stop the boot: the agent stays unpaired and says why.
            runtime.log().error("The keys of the agent cannot be read: pair the agent again",
                    "cause", invalid.getMessage());
        }

        TickMeter ticks = new TickMeter();
        MainThreadCost cost = new MainThreadCost(runtime.scheduler().mainThread());
        // The tick meter is registered as a listener; both the heartbeat builder and the
        // diagnostics read its total.
        getServer().getPluginManager().registerEvents(ticks, this);

        Outbox outbox = new Outbox();
        SecureRandom random = new SecureRandom();
        LinkCodec codec = new LinkCodec(runtime.clock(), random);
        Path seenFile = getDataFolder().toPath().resolve("orders-taken.txt");
        SeenOrders seen;
        try {
            seen = SeenOrders.load(seenFile, runtime.clock().millis());
        } catch (IOException failure) {
            // Without the memory of taken orders, the agent takes no order until the file is fixed.
            runtime.log().error("orders-taken.txt cannot be read: "
                    + "no action runs until it is fixed or removed", failure);
            seen = SeenOrders.unavailable(seenFile);
        }
        // The runner gets a supplier, not a map, so actions allowed or removed by a reload apply
        // to the orders that come after it.
        ActionRunner actions = new ActionRunner(
                () -> settings.value().allowedActions(),
                getServer(), runtime.scheduler().mainThread(), outbox,
                runtime.clock(), runtime.log(), seen);

        // The start time is sampled once at enable and reused by every inventory the watcher
        // builds.
        long startedAt = new SystemSampler().sample().startedAt();
        // The watcher's action list is rebuilt from the current settings on each call and sorted
        // by name, because the settings map keeps no order. Each entry carries only the name and
        // the hash.
        ServerWatcher watcher = new ServerWatcher(this, new InventoryCollector(getServer()),
                new WorldCounter(getServer(), System::nanoTime), outbox, runtime.clock(), startedAt,
                () -> settings.value().allowedActions().values().stream()
                        .map(action -> new Inventory.AllowedAction(action.name(), action.hash()))
                        .sorted(Comparator.comparing(Inventory.AllowedAction::name))
                        .toList());
        getServer().getPluginManager().registerEvents(watcher, this);

        LinkTransport transport = new LinkTransport(Duration.ofSeconds(3),
                "FleetView-Agent/" + getPluginMeta().getVersion());
        HeartbeatBuilder heartbeats = new HeartbeatBuilder(ticks, new SystemSampler(),
                new ServerProbe(getServer()), cost, runtime.clock(), runtime.log());
        // The loop receives a fresh LinkLoop.Settings built from the current configuration each
        // time it calls the supplier, and it passes answers back through the AnswerSink below.
        LinkLoop linkLoop = new LinkLoop(agentKeys,
                () -> {
                    AgentSettings current = settings.value();
                    return new LinkLoop.Settings(current.proxyUrl(), current.heartbeatInterval(),
                            current.sendPlayerList());
                },
                transport::post, codec, runtime.clock(), heartbeats, outbox,
                new LinkLoop.AnswerSink() {
                    @Override
                    public void orders(List<ActionOrder> orders, long clockSkewMillis) {
                        // The skew reported with the orders goes to the runner unchanged.
                        actions.accept(orders, clockSkewMillis);
                    }

                    @Override
                    public void resync() {
                        // The refresh goes through the measured main-thread executor.
                        cost.execute(() -> watcher.refreshInventory(true));
                    }
                }, runtime.log());
        this.loop = linkLoop;
        LinkThread thread = new LinkThread(linkLoop, runtime.log());
        this.link = thread;

        // The watcher announces the server and probes the worlds through the wrappers
        // that measure the main-thread-ms-per-tick metric.
        runtime.scheduler().runLater(Duration.ofMillis(50), cost.wrap(watcher::started));
        // The 50 ms task scheduled above backs up the load event, and started() does its work only
        // once, whichever of the two calls it first. From then on, worlds are counted every
        // minute, and the inventory is checked every five minutes and sent only if it has changed.
        runtime.scheduler().runRepeating(Duration.ofMinutes(1), Duration.ofMinutes(1),
                cost.wrap(watcher::countWorlds));
        runtime.scheduler().runRepeating(Duration.ofMinutes(5), Duration.ofMinutes(5),
                cost.wrap(() -> watcher.refreshInventory(false)));

        // The values are computed each time diagnostics are requested, from the live meters, and
        // every value is given as a string.
        runtime.diagnostics().register("fleetview-agent", () -> Map.of(
                "main-thread-ms-per-tick", cost.perTick(ticks.total()),
                "main-thread-tasks", Long.toString(cost.tasks()),
                "ticks", Long.toString(ticks.total())));

        // The commands are registered before the link thread starts.
        new AgentCommands(runtime.commands(), agentKeys, linkLoop, thread,
                new PairingClient(agentKeys, transport::post, runtime.clock(), random),
                () -> settings.value().allowedActions(), runtime.scheduler().mainThread(),
                runtime.clock(),
                runtime.log()).register(admin(runtime, settings, linkLoop, thread, watcher));

        // Starting the thread last means its first pass already finds the commands, the tasks and
        // the loaded keys in place.
        thread.start();
    }

    private AdminActions admin(CoreRuntime runtime, ReloadableConfig<AgentSettings> settings,
            LinkLoop linkLoop, LinkThread thread, ServerWatcher watcher) {
        return new AdminActions() {
            @Override
            public ValidationReport reload() {
                Result<AgentSettings> result = settings.reload();
                // With errors, none of the steps below runs and only the report is returned. A
                // clean reload reapplies messages and debug, tells the link loop, sends the
                // inventory if it changed, and wakes the link thread so the new settings are used
                // without waiting.
                if (!result.hasErrors()) {
                    runtime.loadMessages(result.value().language(), List.of("en", "fr"));
                    runtime.log().setDebugEnabled(result.value().debug());
                    linkLoop.reloaded();
                    watcher.refreshInventory(false);
                    thread.wake();
                }
                return result.report();
            }

            @Override
            public ValidationReport validate() {
                // Validation loads the file through the schema into a result that is only
                // reported, never applied.
                return runtime.configs().load("config.yml", AgentSettings.SCHEMA).report();
            }
        };
    }

    @Override
    public void onDisable() {
        // The link thread is closed before the runtime it was built from.
        LinkThread thread = link;
        if (thread != null) {
            thread.close();
        }
        CoreRuntime runtime = core;
        if (runtime != null) {
            runtime.close();
        }
        // config and keys are not cleared, so the package accessors still answer after disable.
        link = null;
        loop = null;
        core = null;
    }

    /** The allowed actions. Empty before the configuration is set up. */
    Map<String, ActionDefinition> allowedActions() {
        ReloadableConfig<AgentSettings> settings = config;
        // Returns an empty map while config is null, which is before onEnable has built it.
        return settings == null ? Map.of() : settings.value().allowedActions();
    }

    /** The link loop. */
    @Nullable LinkLoop loop() {
        return loop;
    }

    /** The key files. */
    @Nullable AgentKeys keys() {
        return keys;
    }
}
