/*
 * Stand-in for Paper's console sender.
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
