package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import org.bukkit.command.CommandSender;

/**
 * A command body that receives the Brigadier context and the command's sender.
 */
@FunctionalInterface
public interface CommandHandler {

    /**
     * @return Brigadier result code
     * @throws CommandSyntaxException when the command input is invalid
     */
    int run(CommandContext<CommandSourceStack> context, CommandSender sender)
            throws CommandSyntaxException;
}
