/*
 * Stand-in for Paper's particles: a few kinds, each with the type of data it needs.
 */
package org.bukkit;

public enum Particle implements Keyed {
    FLAME(Void.class),
    HEART(Void.class),
    DUST(Object.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** Void when the particle needs no data. */
    public Class<?> getDataType() {
        return dataType;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }
}
