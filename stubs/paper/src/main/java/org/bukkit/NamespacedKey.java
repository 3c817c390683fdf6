/*
 * Stand-in for Paper's namespaced key, an Adventure key of the form namespace:value.
 */
package org.bukkit;

import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import org.jspecify.annotations.Nullable;

public final class NamespacedKey implements Key {

    public static final String MINECRAFT = "minecraft";

    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern VALUE = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        // No check of the value here, whereas Bukkit's constructor throws IllegalArgumentException
        // for one outside [a-z0-9/._-].
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses namespace:value, or value alone in the minecraft namespace; null when invalid. */
    public static @Nullable NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : text.substring(0, colon);
        String value = colon < 0 ? text : text.substring(colon + 1);
        // An empty text yields null here, where Bukkit's fromString throws
        // IllegalArgumentException.
        if (namespace.isEmpty()) {
            namespace = MINECRAFT;
        }
        return NAMESPACE.matcher(namespace).matches() && VALUE.matcher(value).matches()
                ? new NamespacedKey(namespace, value) : null;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String namespace() {
        return namespace;
    }

    @Override
    public String value() {
        return key;
    }

    @Override
    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key that && asString().equals(that.asString());
    }

    @Override
    public int hashCode() {
        return asString().hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
