/*
 * Loads a fixed list of files, binds each against its schema and combines the results into one
 * value held in a volatile snapshot that readers take without locking. load and reload are
 * synchronized and share readAll. reload must follow a successful load, and it replaces the
 * snapshot only when no file has an error. It then compares restart-only paths between the old and
 * new documents and hands each listener the old and new values on the host's executor. Values are
 * looked up by Part identity, so combine must use the Part objects returned from Builder.file.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A configuration the host can reload without restarting: it reads a fixed set of
 * files, binds each against its schema, combines them into one typed value, and on
 * reload swaps the new value in — keeping the old one whenever anything fails to
 * validate.
 *
 * <p>Reloading notifies listeners on the {@link Executor} the host hands in.
 */
public final class ReloadableConfig<T> {

    private final ConfigFiles files;
    private final List<Part<?>> parts;
    private final Function<Values, T> combine;
    private final Executor listenerExecutor;

    /** One file a reloadable configuration binds. */
    public static final class Part<V> {

        private final String file;
        private final ConfigSchema<V> schema;

        private Part(String file, ConfigSchema<V> schema) {
            this.file = file;
            this.schema = schema;
        }

        public String file() {
            return file;
        }
    }

    /** The bound values, addressable by the part that produced them. */
    public static final class Values {

        /**
         * Keyed by Part identity; get throws a NullPointerException naming the file when asked for
         * a part that was not bound.
         */
        private final Map<Part<?>, Object> values;

        private Values(Map<Part<?>, Object> values) {
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        public <V> V get(Part<V> part) {
            return (V) Objects.requireNonNull(values.get(part), "unknown part " + part.file);
        }
    }

    public static final class Builder {

        private final ConfigFiles files;
        private final List<Part<?>> parts = new ArrayList<>();

        private Builder(ConfigFiles files) {
            this.files = files;
        }

        /**
         * Each call adds a new part, even for a file name already used; the returned object is the
         * handle for Values.get.
         */
        public <V> Part<V> file(String name, ConfigSchema<V> schema) {
            Part<V> part = new Part<>(name, schema);
            parts.add(part);
            return part;
        }

        public <T> ReloadableConfig<T> build(Function<Values, T> combine, Executor listeners) {
            if (parts.isEmpty()) {
                throw new IllegalStateException("A reloadable configuration needs at least one file");
            }
            return new ReloadableConfig<>(files, List.copyOf(parts), combine, listeners);
        }
    }

    /** An immutable view: a value plus the documents it was read from. */
    private record Snapshot<T>(T value, Map<Part<?>, ConfigDocument> documents) {}

    private final List<BiConsumer<T, T>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first successful load, then replaced whole, so readers always see one value
     * together with the documents it came from.
     */
    private volatile @Nullable Snapshot<T> current;

    private ReloadableConfig(
            ConfigFiles files,
            List<Part<?>> parts,
            Function<Values, T> combine,
            Executor listeners) {
        this.files = files;
        this.parts = parts;
        this.combine = combine;
        this.listenerExecutor = listeners;
    }

    public static Builder builder(ConfigFiles files) {
        return new Builder(files);
    }

    public static <T> ReloadableConfig<T> single(
            ConfigFiles files,
            String name,
            ConfigSchema<T> schema,
            Executor listeners) {
        Builder builder = builder(files);
        Part<T> part = builder.file(name, schema);
        return builder.build(values -> values.get(part), listeners);
    }

    /** Installs default files that are absent, then does the first load. */
    public synchronized Result<T> load() {
        Result<Snapshot<T>> read = readAll(true);
        // A failed first load leaves current unset, so value() keeps throwing and reload() refuses
        // to run.
        read.asOptional().ifPresent(snapshot -> current = snapshot);
        return read.map(Snapshot::value);
    }

    /** Reads the files again and swaps the new value in only if everything validates. */
    public synchronized Result<T> reload() {
        Snapshot<T> previous = current;
        if (previous == null) {
            throw new IllegalStateException("reload() called before a successful load()");
        }
        Result<Snapshot<T>> read = readAll(false);
        // Any error keeps the previous snapshot in place and skips the restart checks and the
        // listeners.
        if (read.hasErrors()) {
            return Result.failure(read.report());
        }
        Snapshot<T> next = read.value();
        // Restart warnings are computed before the swap, comparing the snapshot in force with the
        // one just read.
        ValidationReport restart = restartWarnings(previous, next);
        current = next;
        T oldValue = previous.value();
        T newValue = next.value();
        // Listeners run on the host's executor.
        for (BiConsumer<T, T> listener : listeners) {
            // Each listener runs as a separate task; the executor decides threads and ordering,
            // and reload returns without waiting for them.
            listenerExecutor.execute(() -> listener.accept(oldValue, newValue));
        }
        // Warnings from reading and from the restart checks are returned together with the new
        // value.
        return Result.ok(newValue, read.report().merge(restart));
    }

    /** The current value, or empty before any successful load. */
    public Optional<T> current() {
        Snapshot<T> snapshot = current;
        return snapshot == null ? Optional.empty() : Optional.of(snapshot.value());
    }

    /** The current value; throws if {@link #load()} has not succeeded yet. */
    public T value() {
        return current().orElseThrow(() -> new IllegalStateException("The configuration is not loaded"));
    }

    public void onChange(BiConsumer<T, T> listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    private Result<Snapshot<T>> readAll(boolean copyDefaults) {
        Map<Part<?>, Object> values = new IdentityHashMap<>();
        Map<Part<?>, ConfigDocument> documents = new LinkedHashMap<>();
        ValidationReport report = ValidationReport.empty();
        for (Part<?> part : parts) {
            // saveDefault is called only during load; reload reads the files as they are.
            if (copyDefaults) {
                files.saveDefault(part.file);
            }
            Result<ConfigDocument> document = files.read(part.file);
            // Every part is attempted even after one fails, so a single call reports the problems
            // of all files.
            if (document.hasErrors()) {
                report = report.merge(document.report());
                continue;
            }
            Result<?> value = document.value().bind(part.schema, files.parsers());
            report = report.merge(value.report());
            if (value.isOk()) {
                values.put(part, value.value());
                documents.put(part, document.value());
            }
        }
        // The combine function runs only when no file had an error, so it is never given a partial
        // set of results from failed files.
        if (report.hasErrors()) {
            return Result.failure(report);
        }
        @SuppressWarnings("unchecked")
        T combined = Objects.requireNonNull(combine.apply(new Values(values)), "the combining function returned null");
        return Result.ok(new Snapshot<>(combined, documents), report);
    }

    private ValidationReport restartWarnings(Snapshot<T> previous, Snapshot<T> next) {
        List<Issue> warnings = new ArrayList<>();
        for (Part<?> part : parts) {
            ConfigDocument before = previous.documents().get(part);
            ConfigDocument after = next.documents().get(part);
            // A part missing from either snapshot is skipped rather than compared.
            if (before == null || after == null) {
                continue;
            }
            for (String path : part.schema.restartOnly()) {
                // Plain values are compared with equals, so rewriting a value in another YAML form
                // that yields the same plain value does not warn; the warning points at the new
                // document.
                if (!Objects.equals(before.raw(path), after.raw(path))) {
                    warnings.add(Issue.warning("config.restart-required", "key", path)
                            .at(after.location(path)));
                }
            }
        }
        return ValidationReport.of(warnings);
    }
}
