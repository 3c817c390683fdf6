/*
 * Stand-in for Paper's registry keys: each names one registry of the stand-in server.
 */
package io.papermc.paper.registry;

import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;

public final class RegistryKey<T extends Keyed> {

    /** The biomes: the stand-in world has plains only. */
    public static final RegistryKey<Keyed> BIOME = new RegistryKey<>(
            Registry.of(List.<Keyed>of(() -> NamespacedKey.minecraft("plains"))));

    final Registry<T> registry;

    private RegistryKey(Registry<T> registry) {
        this.registry = registry;
    }
}
