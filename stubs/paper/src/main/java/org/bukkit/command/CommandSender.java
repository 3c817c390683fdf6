/*
 * Stand-in for Paper's command sender: an Adventure audience with a name and permissions.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {

    String getName();
}
