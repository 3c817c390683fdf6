/*
 * Turns free-form configuration strings into validated registry entries and answers biome queries.
 * Every parser trims its input. Null, blank or unmatched values return an empty Optional instead
 * of throwing. Text is lower-cased before a namespaced key is built from it. Sounds also accept
 * upper-case constant names through a lazily built map derived from the minecraft sound keys.
 * Biome calls ask RegistryAccess each time, so they reflect the running server's registry.
 */
package com.draronia.fleetview.libs.frontiercore.paper.compat;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.jspecify.annotations.Nullable;

/// Access to Paper and Bukkit registry entries.
public final class Registries {

    /**
     * Built on first use by soundConstants; volatile so a reader that sees a non-null value sees
     * the fully built map; concurrent first calls may each build an equal map.
     */
    private static volatile Map<String, NamespacedKey> soundsByConstantName;

    private Registries() {
    }

    /// Parses a configuration value as an item material. Non-items, air, and unknown values are rejected.
    public static Optional<Material> itemMaterial(final @Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // After matching, air and non-item materials are rejected, so a returned material can
        // always be used as an item.
        final Material material = Material.matchMaterial(raw.trim());
        return material == null || material.isAir() || !material.isItem()
                ? Optional.empty()
                : Optional.of(material);
    }

    /// Parses a configuration value as a Minecraft sound key or constant name.
    public static Optional<Key> sound(final @Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        final String value = raw.trim();
        // Example: "minecraft:entity.player.levelup" and "entity.player.levelup" both parse to the
        // same key; the constant-name fallback runs only when no such sound is registered.
        final NamespacedKey keyed = NamespacedKey.fromString(value.toLowerCase(Locale.ROOT));
        if (keyed != null && Registry.SOUNDS.get(keyed) != null) {
            return Optional.of(keyed);
        }
        // Example: "entity_player_levelup" is upper-cased and found under the name built from
        // entity.player.levelup.
        return Optional.ofNullable(soundConstants().get(value.toUpperCase(Locale.ROOT)));
    }

    /// Parses a configuration value as a particle type that takes no extra data.
    public static Optional<Particle> particle(final @Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        final String value = raw.trim();
        Particle particle = null;
        // A registry key is tried first and the enum constant name second, so both
        // "minecraft:flame" and "FLAME" resolve.
        final NamespacedKey keyed = NamespacedKey.fromString(value.toLowerCase(Locale.ROOT));
        if (keyed != null) {
            particle = Registry.PARTICLE_TYPE.get(keyed);
        }
        if (particle == null) {
            try {
                particle = Particle.valueOf(value.toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException unknown) {
                return Optional.empty();
            }
        }
        // getDataType is Void.class only for particles spawnable without extra data; particles
        // that need data are rejected.
        return particle.getDataType() == Void.class ? Optional.of(particle) : Optional.empty();
    }

    /// Parses a configuration value as a biome key known by the current server.
    public static Optional<NamespacedKey> biome(final @Nullable String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }
        // An unparseable key returns empty before the registry is queried.
        final NamespacedKey key = NamespacedKey.fromString(raw.trim().toLowerCase(Locale.ROOT));
        if (key == null) {
            return Optional.empty();
        }
        final Registry<? extends Keyed> registry = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.BIOME);
        // Returns the parsed key rather than the registry entry; isInBiome later resolves it
        // again.
        return registry.get(key) == null ? Optional.empty() : Optional.of(key);
    }

    /// Returns whether the block at the given coordinates is in the given biome.
    public static boolean isInBiome(
            final World world,
            final int x,
            final int y,
            final int z,
            final NamespacedKey biome
    ) {
        final Registry<? extends Keyed> registry = RegistryAccess.registryAccess()
                .getRegistry(RegistryKey.BIOME);
        // An unregistered biome key makes the answer false rather than throwing.
        final Keyed required = registry.get(biome);
        return required != null && Objects.equals(required, world.getBiome(x, y, z));
    }

    /// Returns a translatable component for one biome key.
    public static Component biomeName(final NamespacedKey biome) {
        // Example: minecraft:badlands becomes "biome.minecraft.badlands"; slashes in nested key
        // paths become dots.
        return Component.translatable("biome." + biome.getNamespace() + "." + biome.getKey().replace('/', '.'));
    }

    /// Returns all biome keys known by the current server registry.
    public static List<String> biomeKeys() {
        return keys(RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME));
    }

    private static Map<String, NamespacedKey> soundConstants() {
        // The volatile is read once into a local, so the null check and the return use the same
        // reference.
        Map<String, NamespacedKey> cached = soundsByConstantName;
        if (cached == null) {
            final Map<String, NamespacedKey> names = new HashMap<>();
            for (final String raw : keys(Registry.SOUNDS)) {
                final NamespacedKey key = NamespacedKey.fromString(raw);
                // Only minecraft-namespace sounds get constant names; when two keys map to one
                // name, such as "a.b" and "a_b" both giving "A_B", putIfAbsent keeps the first one
                // seen in registry order.
                if (key != null && key.getNamespace().equals(NamespacedKey.MINECRAFT)) {
                    names.putIfAbsent(key.getKey().replace('.', '_').toUpperCase(Locale.ROOT), key);
                }
            }
            // The immutable copy is published only once it is complete.
            cached = Map.copyOf(names);
            soundsByConstantName = cached;
        }
        return cached;
    }

    private static List<String> keys(final Registry<? extends Keyed> registry) {
        final List<String> keys = new ArrayList<>();
        for (final Keyed entry : registry) {
            try {
                // An entry whose key throws is skipped, so one unresolvable entry does not abort
                // the listing.
                keys.add(entry.getKey().asString());
            } catch (final RuntimeException unbound) {
                // Entries whose key cannot be resolved are skipped.
            }
        }
        return keys;
    }
}
