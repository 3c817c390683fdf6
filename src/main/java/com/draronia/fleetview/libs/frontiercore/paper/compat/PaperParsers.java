/*
 * Wraps the Registries lookups as config ValueParsers that return a Result. An empty Optional
 * becomes a failure Issue that carries an error code and the rejected raw text under "value".
 * Parsers for fixed registries are shared constants. The world parser is built per Server because
 * it needs a live server to query. registerAll binds a subset of them to their types in a
 * ValueParsers instance.
 */
package com.draronia.fleetview.libs.frontiercore.paper.compat;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.config.ValueParser;
import com.draronia.fleetview.libs.frontiercore.config.ValueParsers;

import net.kyori.adventure.key.Key;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.World;

/// Typed value parsers for Paper resources.
public final class PaperParsers {

    /**
     * The type witness on Result::ok makes the mapped Optional hold a Result<Material>, which
     * matches the type of the failure branch in orElseGet.
     */
    public static final ValueParser<Material> MATERIAL = raw -> Registries.itemMaterial(raw)
            .map(Result::<Material>ok)
            .orElseGet(() -> Result.failure(Issue.error("paper.invalid-material", "value", raw)));

    public static final ValueParser<Key> SOUND = raw -> Registries.sound(raw)
            .map(Result::<Key>ok)
            .orElseGet(() -> Result.failure(Issue.error("paper.invalid-sound", "value", raw)));

    public static final ValueParser<Particle> PARTICLE = raw -> Registries.particle(raw)
            .map(Result::<Particle>ok)
            .orElseGet(() -> Result.failure(Issue.error("paper.invalid-particle", "value", raw)));

    public static final ValueParser<NamespacedKey> BIOME = raw -> Registries.biome(raw)
            .map(Result::<NamespacedKey>ok)
            .orElseGet(() -> Result.failure(Issue.error("paper.invalid-biome", "value", raw)));

    private PaperParsers() {
    }

    /// @return a world parser that looks worlds up on `server`
    public static ValueParser<World> world(Server server) {
        // The world is looked up each time the parser runs, not when it is built, so worlds loaded
        // after registration are still found; an unloaded or misspelled name yields the
        // unknown-world failure.
        return raw -> {
            final World world = server.getWorld(raw);
            return world == null ? Result.failure(Issue.error("paper.unknown-world", "value", raw)) : Result.ok(world);
        };
    }

    /// Registers the material, particle and world parsers on `parsers`.
    public static void registerAll(ValueParsers parsers, Server server) {
        // Registration calls chain on the returned ValueParsers; SOUND and BIOME are not
        // registered here and are used directly by callers.
        parsers.register(Material.class, MATERIAL)
                .register(Particle.class, PARTICLE)
                .register(World.class, world(server));
    }
}
