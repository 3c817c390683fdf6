/*
 * Stand-in for Paper's server load event, fired once every plugin is enabled.
 */
package org.bukkit.event.server;

public class ServerLoadEvent {
}
