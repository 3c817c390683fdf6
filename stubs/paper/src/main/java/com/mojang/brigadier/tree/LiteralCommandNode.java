/*
 * Stand-in for Brigadier's literal node.
 */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

public class LiteralCommandNode<S> extends CommandNode<S> {

    private final String literal;

    public LiteralCommandNode(String literal, @Nullable Command<S> command, Predicate<S> requirement,
            @Nullable CommandNode<S> redirect) {
        super(command, requirement);
        this.literal = literal;
        // Copies the target's children now; Brigadier instead keeps a redirect link.
        if (redirect != null) {
            redirect.getChildren().forEach(this::addChild);
        }
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }
}
