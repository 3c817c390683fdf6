/*
 * Stand-in for Paper's permission holder.
 */
package org.bukkit.permissions;

public interface Permissible {

    boolean hasPermission(String permission);
}
