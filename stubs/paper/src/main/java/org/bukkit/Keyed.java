/*
 * Stand-in for Paper's Keyed: a registry entry known by a namespaced key.
 */
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
