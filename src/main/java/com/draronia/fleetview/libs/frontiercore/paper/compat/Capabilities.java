/*
 * Answers at runtime whether optional Paper classes or public methods are present, so callers can
 * branch before they touch API that may be missing. Class and method lookups share one concurrent
 * cache. Keys are prefixed "class:" or "method:", so the two kinds never collide. Each answer,
 * true or false, is computed once per key and then reused for as long as the class stays loaded.
 */
package com.draronia.fleetview.libs.frontiercore.paper.compat;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/// Runtime capability probing for optional Paper API.
///
/// Results of class and method lookups are cached per lookup key.
public final class Capabilities {

    /// Paper's unified dialog API.
    public static final String DIALOG_API = "io.papermc.paper.dialog.Dialog";

    /// Paper's data-component registry.
    public static final String DATA_COMPONENTS = "io.papermc.paper.datacomponent.DataComponentTypes";

    /**
     * Holds both positive and negative answers and nothing removes entries, so a result stays
     * fixed even if the classpath later changes.
     */
    private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>();

    private Capabilities() {
    }

    /// @return whether the runtime has Paper's unified dialog API
    public static boolean dialogs() {
        return hasClass(DIALOG_API);
    }

    /// @return whether the runtime has Paper's data-component registry
    public static boolean dataComponents() {
        return hasClass(DATA_COMPONENTS);
    }

    /// @return whether a class exists on the runtime classpath
    public static boolean hasClass(String className) {
        return CACHE.computeIfAbsent("class:" + className, ignored -> {
            try {
                // Passing false loads the class without running its static initializers, so
                // probing triggers no side effects; the lookup uses this class's own loader.
                Class.forName(className, false, Capabilities.class.getClassLoader());
                return true;
            } catch (final ClassNotFoundException | LinkageError absent) {
                return false;
            }
        });
    }

    /// @return whether `owner` has a public method with the given name and parameter types
    public static boolean hasMethod(Class<?> owner, String name, Class<?>... parameters) {
        Objects.requireNonNull(owner, "owner");
        // Example key: hasMethod(String.class, "trim") gives "method:java.lang.String#trim"; each
        // parameter type appends a comma and its name, so overloads get separate entries.
        final StringBuilder key = new StringBuilder("method:").append(owner.getName()).append('#').append(name);
        for (final Class<?> parameter : parameters) {
            key.append(',').append(parameter.getName());
        }
        return CACHE.computeIfAbsent(key.toString(), ignored -> {
            try {
                // getMethod sees only public methods, inherited ones included.
                owner.getMethod(name, parameters);
                return true;
            } catch (final NoSuchMethodException | LinkageError absent) {
                return false;
            }
        });
    }
}
