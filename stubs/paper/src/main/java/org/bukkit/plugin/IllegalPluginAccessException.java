/*
 * Stand-in for Paper's refusal of work from a disabled plugin.
 */
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
