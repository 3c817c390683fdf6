/*
 * Stand-in for Brigadier's dispatcher: parses a command line down a tree of nodes, word by word,
 * and runs the command of the node it ends on. A literal matches one word; an argument takes the
 * rest of the line, as the only argument type here (a greedy string) does. A node the source may
 * not use is not seen.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {

    private final CommandNode<S> root = new LiteralCommandNode<>("", null, source -> true, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * This takes a node that is already built and returns nothing. Brigadier's register takes a
     * literal builder and returns the node it built from it.
     */
    public void register(LiteralCommandNode<S> node) {
        root.addChild(node);
    }

    /** Runs a command line and returns what its command returned. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int position = 0;
        while (position < input.length()) {
            int end = input.indexOf(' ', position);
            String word = input.substring(position, end < 0 ? input.length() : end);
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    position = end < 0 ? input.length() : end + 1;
                    break;
                }
                if (child instanceof ArgumentCommandNode<S, ?> argument && next == null) {
                    arguments.put(argument.getName(), argument.getType().parse(input.substring(position)));
                    next = child;
                    position = input.length();
                }
            }
            if (next == null) {
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command");
            }
            node = next;
        }
        Command<S> command = node.getCommand();
        if (command == null || node == root) {
            throw new CommandSyntaxException("Unknown or incomplete command");
        }
        return command.run(new CommandContext<>(source, input, arguments));
    }

    /** The suggestions for the last word of a line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source)
            throws CommandSyntaxException {
        // This takes the raw line and the source. Brigadier instead completes from the
        // ParseResults of a line it has already parsed.
        CommandNode<S> node = root;
        int start = 0;
        for (int space = input.indexOf(' '); space >= 0; space = input.indexOf(' ', start)) {
            String word = input.substring(start, space);
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (child.canUse(source) && child instanceof LiteralCommandNode<S> literal
                        && literal.getLiteral().equals(word)) {
                    next = child;
                }
            }
            if (next == null) {
                break;
            }
            node = next;
            start = space + 1;
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        CommandContext<S> context = new CommandContext<>(source, input, Map.of());
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            if (child instanceof LiteralCommandNode<S> literal
                    && literal.getLiteral().startsWith(builder.getRemainingLowerCase())) {
                builder.suggest(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getSuggestions() != null) {
                // Once an argument node offers suggestions, only its list is returned and the
                // literals found so far are dropped. Brigadier merges the suggestions of every
                // child.
                List<String> texts = argument.getSuggestions().getSuggestions(context, builder).join().getList();
                return CompletableFuture.completedFuture(new Suggestions(texts));
            }
        }
        return builder.buildFuture();
    }
}
