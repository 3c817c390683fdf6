/*
 * Filters candidate strings against the text typed so far and feeds them to a Brigadier
 * SuggestionsBuilder. Providers cover either a fixed collection or a permission-gated computed
 * stream.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Helpers for Brigadier suggestion providers over already-resolved values.
 */
public final class Suggestions {

    /** The most suggestions shown at once. */
    public static final int LIMIT = 100;

    private Suggestions() {}

    /**
     * Completes the remaining input against the given values,
     * case-insensitively, capped at {@link #LIMIT}.
     */
    public static CompletableFuture<com.mojang.brigadier.suggestion.Suggestions> suggest(
            SuggestionsBuilder builder, Stream<String> values) {
        // Both sides are lower-cased, so typing st matches Steve and STONE.
        String typed = builder.getRemainingLowerCase();
        // distinct compares exact strings, so Steve and steve both survive; sorting comes before
        // the limit, so the 100 kept are the first alphabetically.
        values.filter(value -> value.toLowerCase(Locale.ROOT).startsWith(typed))
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(LIMIT)
                .forEach(builder::suggest);
        return builder.buildFuture();
    }

    /** A provider over a fixed, already-computed list. */
    public static SuggestionProvider<CommandSourceStack> of(Collection<String> values) {
        // The collection is streamed again on every request, so later changes to it show up in
        // suggestions.
        return (context, builder) -> suggest(builder, values.stream());
    }

    /**
     * A provider that first checks the sender's right to see the values at
     * all; without it, no suggestions are offered.
     */
    public static SuggestionProvider<CommandSourceStack> permitted(
            Predicate<CommandSourceStack> requirement, Function<CommandSourceStack, Stream<String>> values) {
        // When the requirement fails, the values function is never called and an empty suggestion
        // set is returned.
        return (context, builder) -> requirement.test(context.getSource())
                ? suggest(builder, values.apply(context.getSource()))
                : builder.buildFuture();
    }
}
