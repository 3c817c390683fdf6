/*
 * Defines the sealed tree of YAML values that YamlReader produces: mappings, sequences and scalar
 * leaves, each recording the 1-based line and column where it begins. Scalars keep their original
 * text alongside a resolved kind and a quoted flag, so callers decide how to convert them.
 */
package com.draronia.fleetview.libs.frontiercore.config.internal;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An immutable YAML node of the parsed tree. Every node keeps the 1-based {@code line}/{@code column} where it
 * begins, so validation issues can name a precise location.
 *
 * <p>
 * The tree is built by {@link YamlReader}.
 */
public sealed interface YamlValue {
    /**
     * 1-based line of the value in its file.
     *
     * @return the line
     */
    int line();

    /**
     * 1-based column of the value in its file.
     *
     * @return the column
     */
    int column();

    /**
     * The resolved kind of a {@link Scalar}, derived from the node's schema tag.
     *
     * <ul>
     *   <li>{@link #NULL}—a {@code null}</li>
     *   <li>{@link #BOOL}—a boolean</li>
     *   <li>{@link #INT}—an integer</li>
     *   <li>{@link #FLOAT}—a floating-point number</li>
     *   <li>{@link #STRING}—any other scalar</li>
     * </ul>
     */
    enum Kind {
        /** A {@code null}. */
        NULL,
        /** A boolean. */
        BOOL,
        /** An integer. */
        INT,
        /** A floating-point number. */
        FLOAT,
        /** A string—any scalar not tagged as one of the other kinds. */
        STRING
    }

    /**
     * A mapping. Its {@linkplain #entries() entry order} is insertion order; its {@linkplain #keyPositions() key
     * positions} carry the source line/column of
     * each key for precise reporting.
     *
     * @param entries the children by key, insertion-ordered
     * @param keyPositions the {@code {line, column}} of each key, 1-based
     * @param line where the mapping itself begins
     * @param column where the mapping itself begins
     */
    record Mapping(Map<String, YamlValue> entries, Map<String, int[]> keyPositions, int line, int column)
            implements YamlValue {
        /**
         * Both maps are copied into new LinkedHashMaps before wrapping, so later changes to the
         * caller's maps do not show through and insertion order is kept; nothing here checks that
         * the two maps share keys, which YamlReader's put ensures by filling both together.
         */
        public Mapping {
            entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
            keyPositions = Collections.unmodifiableMap(new LinkedHashMap<>(keyPositions));
        }

        /** An empty mapping positioned at line 1, column 1. */
        public static Mapping empty() {
            // Returned for null or empty documents; the Map.of() inputs still pass through the
            // compact constructor's copy.
            return new Mapping(Map.of(), Map.of(), 1, 1);
        }
    }

    /**
     * A sequence.
     *
     * @param items the elements, in order
     * @param line where the sequence begins
     * @param column where the sequence begins
     */
    record Sequence(List<YamlValue> items, int line, int column) implements YamlValue {
        public Sequence {
            // List.copyOf gives an unmodifiable copy and throws on a null element, so every item
            // is a real YamlValue.
            items = List.copyOf(items);
        }
    }

    /**
     * A scalar leaf.
     *
     * @param text the scalar text as written
     * @param kind the resolved {@link Kind}
     * @param quoted whether the scalar was written in a non-plain style ({@code '12345'}/{@code "v1.0.0"})
     * @param line where the scalar begins
     * @param column where the scalar begins
     */
    record Scalar(String text, Kind kind, boolean quoted, int line, int column) implements YamlValue {}
}
