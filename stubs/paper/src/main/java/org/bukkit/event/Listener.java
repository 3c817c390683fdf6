/*
 * Stand-in for Paper's listener mark.
 */
package org.bukkit.event;

public interface Listener {
}
