/*
 * Runs each declared integration through a fixed chain of checks and records one status per id,
 * with a later record replacing an earlier one. enableAll loads the factories through
 * ServiceLoader using the owning plugin's class loader, then hands each one to enable. enable
 * first stops any previous instance under the same id, then checks the switch, the target's
 * presence, the probe class and the version range, and finally calls create and enable. Hooks that
 * start successfully are kept in active, which close empties in reverse enabling order.
 */
package com.draronia.fleetview.libs.frontiercore.paper.integration;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Secrets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;

/**
 * Enables, tracks, and disables the optional integrations.
 *
 * <p>All of this is deliberately boring: a plugin either is there at a supported
 * version and works, or it is reported and the server carries on. No integration can
 * fail startup — every step that touches the other plugin's API is reached only after
 * {@link IntegrationFactory#probeClass()} has proven it loads. A missing class is an
 * expected outcome ({@link IntegrationStatus.State#INCOMPATIBLE}), not an exception.
 *
 * <p>Not thread-safe: the intended use is one call on the server thread at startup.
 */
public final class Integrations implements AutoCloseable {

    /** The most declarations read from the {@code META-INF/services} file. */
    private static final int MAX_DECLARATIONS = 1_000;

    private final Plugin owner;
    private final Log log;
    /** Everything tried, in order. */
    private final Map<String, IntegrationStatus> statuses = new LinkedHashMap<>();
    /** What is currently hooked in, so it can be turned off again. */
    private final Map<String, Integration> active = new LinkedHashMap<>();

    public Integrations(Plugin owner, Log log) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.log = Objects.requireNonNull(log, "log");
    }

    /**
     * Discovers the declared {@link IntegrationFactory} services and enables those the
     * configuration does not switch off. Returns everything it did.
     *
     * @param enabled whether an integration is wanted, given its id
     */
    public List<IntegrationStatus> enableAll(Predicate<String> enabled) {
        List<IntegrationFactory> factories = new ArrayList<>();
        Iterator<IntegrationFactory> found = ServiceLoader
                .load(IntegrationFactory.class, owner.getClass().getClassLoader()).iterator();
        // The counter caps how many declarations are read. Because it also advances after a failed
        // next(), an iterator that keeps throwing still ends after MAX_DECLARATIONS steps. A
        // failure on the third step, i = 2, is recorded under the id declaration-3.
        for (int i = 0; ; i++) {
            try {
                // hasNext sits inside the try because ServiceLoader can throw
                // ServiceConfigurationError while locating or loading the next provider, not only
                // from next.
                if (i >= MAX_DECLARATIONS || !found.hasNext()) {
                    break;
                }
                factories.add(found.next());
            } catch (ServiceConfigurationError | RuntimeException | LinkageError invalid) {
                // A bad declaration must not take the other integrations down with it
                log.error("Invalid integration declaration in META-INF/services",
                        "reason", Secrets.maskUrls(String.valueOf(invalid.getMessage())));
                record(new IntegrationStatus("declaration-" + (i + 1), "?",
                        IntegrationStatus.State.ERROR, "",
                        "invalid declaration: " + Secrets.maskUrls(String.valueOf(invalid.getMessage()))));
            }
        }
        for (IntegrationFactory factory : factories) {
            // The predicate is asked with the factory's id. A false answer still produces a
            // DISABLED status instead of skipping the factory silently.
            enable(factory, enabled.test(factory.id()));
        }
        // Returns every status recorded so far, including those from earlier enable calls, not
        // only the ones from this pass.
        return statuses();
    }

    /**
     * Tries to hook in one integration. Never throws: every outcome is recorded.
     *
     * @param enabled the configured switch
     */
    public IntegrationStatus enable(IntegrationFactory factory, boolean enabled) {
        String id = factory.id();
        String pluginName = factory.pluginName();
        // A reload must not stack the hooks
        stop(id);

        // Because any earlier instance was already stopped above, switching an integration off
        // also unhooks one that was running.
        if (!enabled) {
            return record(new IntegrationStatus(id, pluginName, IntegrationStatus.State.DISABLED,
                    "", "disabled in the configuration"));
        }

        // A plugin that is installed but not enabled counts as ABSENT, which is why
        // Integration.enable may rely on the target being enabled.
        Plugin target = owner.getServer().getPluginManager().getPlugin(pluginName);
        if (target == null || !target.isEnabled()) {
            return record(new IntegrationStatus(id, pluginName, IntegrationStatus.State.ABSENT,
                    "", pluginName + " is not installed or not enabled"));
        }

        // The version is the one the target declares in its own metadata. It is read before the
        // probe so INCOMPATIBLE rows can report it.
        String version = target.getPluginMeta().getVersion();
        // The probe is what keeps an older plugin from taking startup down: no reference
        // to its API is resolved until its own class has loaded from its own jar.
        try {
            // With initialize set to false, the class is loaded without running its static
            // initializers. It is looked up through the target's class loader rather than this
            // plugin's.
            Class.forName(factory.probeClass(), false, target.getClass().getClassLoader());
        } catch (Exception | LinkageError missing) {
            log.warn("Integration disabled: the API of the other plugin is missing",
                    "integration", id, "plugin", pluginName, "version", version, "probe", factory.probeClass());
            return record(new IntegrationStatus(id, pluginName, IntegrationStatus.State.INCOMPATIBLE,
                    version, "probe class " + factory.probeClass() + " not found"));
        }

        // Example: with VersionRange.atLeast("5.0") and a target reporting 4.9, contains is false.
        // A refusing factory then records INCOMPATIBLE; otherwise a warning is logged and creation
        // continues.
        if (factory.supportedVersions().isPresent()
                && !factory.supportedVersions().get().contains(version)) {
            String range = factory.supportedVersions().get().toString();
            if (factory.refusesOutOfRange()) {
                log.warn("Integration disabled: unsupported version",
                        "integration", id, "version", version, "supported", range);
                return record(new IntegrationStatus(id, pluginName, IntegrationStatus.State.INCOMPATIBLE,
                        version, "version outside " + range));
            }
            log.warn("Integration enabled with an untested version",
                    "integration", id, "version", version, "supported", range);
        }

        // Declared outside the try so the catch can call disable on an instance whose enable threw
        // partway, undoing any hooks it had already registered.
        Integration integration = null;
        try {
            // A null from create is turned into an exception here, so it ends as an ERROR status
            // like any other creation failure.
            integration = Objects.requireNonNull(factory.create(owner, target), "create returned null");
            integration.enable();
            // The instance is added only after enable returns, so stop and close never see an
            // integration that failed to start. The catch disables such an instance itself.
            active.put(id, integration);
            log.info("Integration enabled", "integration", id, "plugin", pluginName, "version", version);
            return record(new IntegrationStatus(id, pluginName, IntegrationStatus.State.ACTIVE,
                    version, integration.describe()));
        } catch (Exception | LinkageError failure) {
            log.error("Integration " + id + " with " + pluginName + " " + version
                    + " failed to start", failure);
            if (integration != null) {
                disable(id, integration);
            }
            // The detail is the failure's toString, passed through Secrets.maskUrls before it is
            // stored.
            return record(new IntegrationStatus(id, pluginName, IntegrationStatus.State.ERROR,
                    version, Secrets.maskUrls(String.valueOf(failure))));
        }
    }

    /**
     * The entry is removed before disable runs, so the id already reads as inactive even if
     * disable throws.
     */
    private void stop(String id) {
        Integration running = active.remove(id);
        if (running != null) {
            disable(id, running);
        }
    }

    /**
     * Failures are only logged. One integration's disable therefore cannot keep close from
     * disabling the rest, or keep enable from continuing.
     */
    private void disable(String id, Integration integration) {
        try {
            integration.disable();
        } catch (Exception | LinkageError failure) {
            log.warn("Integration " + id + " failed to stop", failure);
        }
    }

    /**
     * Returns its argument so each branch of enable can record and return in one statement.
     */
    private IntegrationStatus record(IntegrationStatus status) {
        statuses.put(status.id(), status);
        return status;
    }

    /** Everything tried, in order. */
    public List<IntegrationStatus> statuses() {
        // An immutable snapshot: later enable calls do not change a list that was already
        // returned.
        return List.copyOf(statuses.values());
    }

    /** Whether an integration is currently hooked in. */
    public boolean isActive(String id) {
        return active.containsKey(id);
    }

    @Override
    public void close() {
        // The entries are copied and active is cleared before any disable runs. isActive therefore
        // reports false during shutdown, and a second close does nothing.
        List<Map.Entry<String, Integration>> entries = new ArrayList<>(active.entrySet());
        active.clear();
        // Disabled in reverse order of enabling
        for (int i = entries.size() - 1; i >= 0; i--) {
            disable(entries.get(i).getKey(), entries.get(i).getValue());
        }
    }
}
