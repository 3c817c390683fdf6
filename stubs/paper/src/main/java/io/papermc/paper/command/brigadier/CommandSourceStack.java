/*
 * Stand-in for Paper's command source: who runs a command.
 */
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

@FunctionalInterface
public interface CommandSourceStack {

    CommandSender getSender();
}
