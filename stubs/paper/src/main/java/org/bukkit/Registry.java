/*
 * Stand-in for Paper's registries: entries by key. The sound registry of the stand-in server is
 * empty; particles come from the Particle constants.
 */
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface Registry<T extends Keyed> extends Iterable<T> {

    Registry<Keyed> SOUNDS = of(List.of());

    Registry<Particle> PARTICLE_TYPE = of(Arrays.asList(Particle.values()));

    @Nullable T get(NamespacedKey key);

    /** A fixed registry over the given entries. */
    static <T extends Keyed> Registry<T> of(List<T> entries) {
        Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        entries.forEach(entry -> byKey.put(entry.getKey(), entry));
        return new Registry<>() {
            @Override
            public @Nullable T get(NamespacedKey key) {
                return byKey.get(key);
            }

            @Override
            public Iterator<T> iterator() {
                return byKey.values().iterator();
            }
        };
    }
}
