/*
 * Keeps a concurrent map from a class to its parser, where register ties each class to a parser of
 * that same type and find reads it back by exact class.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of per-type {@link ValueParser}s. The map is empty until something registers one. Lookup is
 * thread-safe.
 */
public final class ValueParsers {
    private final Map<Class<?>, ValueParser<?>> parsers = new ConcurrentHashMap<>();

    /**
     * Registers (or replaces) the parser for {@code type}.
     *
     * @param <T> the value type
     * @param type the declared type
     * @param parser the parser
     * @return this registry
     */
    public <T> ValueParsers register(Class<T> type, ValueParser<T> parser) {
        // Both arguments are checked for null first; a second registration for a class replaces
        // the earlier parser, and returning this lets calls be chained.
        parsers.put(Objects.requireNonNull(type, "type"), Objects.requireNonNull(parser, "parser"));
        return this;
    }

    /**
     * The registered parser for {@code type}, or empty when none is registered.
     *
     * @param <T> the value type
     * @param type the value type to look up
     * @return the parser, or an empty optional
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<ValueParser<T>> find(Class<T> type) {
        // The unchecked cast holds because register only accepts a parser matching its class;
        // lookup is by exact class, so a parser registered for Integer is not found for int.
        return Optional.ofNullable((ValueParser<T>) parsers.get(type));
    }
}
