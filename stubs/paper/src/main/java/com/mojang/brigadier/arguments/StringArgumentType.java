/*
 * Stand-in for Brigadier's string arguments: the greedy form, which takes the rest of the line.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {

    private static final StringArgumentType GREEDY = new StringArgumentType();

    private StringArgumentType() {
    }

    public static StringArgumentType greedyString() {
        return GREEDY;
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String remaining) {
        return remaining;
    }
}
