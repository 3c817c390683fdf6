/*
 * Stand-in for Brigadier's argument node.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {

    private final String name;
    private final ArgumentType<T> type;
    private final @Nullable SuggestionProvider<S> suggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, @Nullable Command<S> command,
            Predicate<S> requirement, @Nullable SuggestionProvider<S> suggestions) {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.suggestions = suggestions;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    /**
     * Brigadier calls this getCustomSuggestions, and its node, given none, falls back on the
     * argument type's own suggestions, which this stub lacks.
     */
    public @Nullable SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }
}
