/*
 * Stand-in for Brigadier's argument types: turns the rest of a line into a value.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    T parse(String remaining) throws CommandSyntaxException;
}
