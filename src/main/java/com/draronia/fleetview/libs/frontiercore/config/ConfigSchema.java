/*
 * Describes how one configuration file is bound: the reader that builds a value from the root
 * ConfigNode, a schema version, a table of moved keys and a set of restart-only paths. Instances
 * come only from the Builder; its collections are copied on build, so later builder calls do not
 * change a schema that was already built.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * The shape of a configuration file: a reader that turns the parsed tree into a
 * type, the version it is at, the keys that were renamed, and the paths that only
 * take effect on a restart.
 *
 * @param <T> the type the reader produces
 */
public final class ConfigSchema<T> {

    /** The key that records which schema version a file was written against. */
    public static final String VERSION_KEY = "config-version";

    private final Function<ConfigNode, T> reader;
    /**
     * Stays 0 when Builder.version is never called; an explicit version must be 1 or higher.
     */
    private final int version;
    /**
     * Keyed by the new path, with the old path as the value, which is the direction ConfigNode.get
     * looks up when a new key is absent.
     */
    private final Map<String, String> renames;
    private final Set<String> restartOnly;

    private ConfigSchema(
            Function<ConfigNode, T> reader,
            int version,
            Map<String, String> renames,
            Set<String> restartOnly) {
        this.reader = reader;
        this.version = version;
        this.renames = Map.copyOf(renames);
        this.restartOnly = Set.copyOf(restartOnly);
    }

    public static <T> Builder<T> of(Function<ConfigNode, T> reader) {
        return new Builder<>(reader);
    }

    public Function<ConfigNode, T> reader() {
        return reader;
    }

    public int version() {
        return version;
    }

    public Map<String, String> renames() {
        return renames;
    }

    public Set<String> restartOnly() {
        return restartOnly;
    }

    public static final class Builder<T> {

        private final Function<ConfigNode, T> reader;
        private int version;
        /**
         * Keeps declaration order; a repeated new path overwrites its earlier old path.
         */
        private final Map<String, String> renames = new LinkedHashMap<>();
        private final Set<String> restartOnly = new LinkedHashSet<>();

        private Builder(Function<ConfigNode, T> reader) {
            this.reader = Objects.requireNonNull(reader, "reader");
        }

        public Builder<T> version(int current) {
            if (current < 1) {
                throw new IllegalArgumentException("Configuration versions start at 1");
            }
            this.version = current;
            return this;
        }

        /** Declares that a setting moved; the old key is still read, with a warning. */
        public Builder<T> rename(String oldPath, String newPath) {
            // Stored new-to-old, the reverse of the argument order, so renaming the same new path
            // twice keeps only the last old path.
            renames.put(Objects.requireNonNull(newPath, "newPath"),
                    Objects.requireNonNull(oldPath, "oldPath"));
            return this;
        }

        /** Paths that only take effect on a restart; a reload warns when they change. */
        public Builder<T> restartOnly(String... paths) {
            // List.of rejects null paths, and duplicates collapse in the set.
            restartOnly.addAll(List.of(paths));
            return this;
        }

        public ConfigSchema<T> build() {
            return new ConfigSchema<>(reader, version, renames, restartOnly);
        }
    }
}
