/*
 * Turns one action table from the configuration tree into an ActionDefinition, or reports why it
 * cannot. read checks the name and the internal key, parses every entry under params with param,
 * and only then hands the pieces to the ActionDefinition constructor, whose
 * IllegalArgumentException becomes a report on the table node. Every failure is reported on the
 * most specific node at hand and turned into an empty result, so bad configuration never escapes
 * as an exception.
 */
package com.draronia.fleetview.protocol.action;

import com.draronia.fleetview.libs.frontiercore.common.Durations;
import com.draronia.fleetview.libs.frontiercore.common.Ids;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.config.ConfigNode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds {@link ActionDefinition} values out of the controller configuration
 * file.
 *
 * <p>Every rejected entry is reported on its node with the action, the
 * parameter and the reason.
 */
public final class ActionConfig {

    /** Translation key for a parameter that does not describe a valid type. */
    public static final String INVALID_PARAM = "fleetview.config.action-param";
    /** Translation key for an action that does not form a valid definition. */
    public static final String INVALID_ACTION = "fleetview.config.action";

    /**
     * Matches a bounded declaration: the type word, whitespace, a lazily matched lower bound, two
     * dots and the upper bound, so duration 1s..1d gives the groups duration, 1s and 1d. The type
     * word must be lowercase.
     */
    private static final Pattern RANGE =
            Pattern.compile("(integer|duration|text)\\s+(\\S+?)\\.\\.(\\S+)");

    private ActionConfig() {
    }

    /**
     * Reads one action table.
     *
     * @param name the action name, which is the table key in the file
     * @param node the table node
     * @return the action, or empty when the table is invalid; the reason has
     *         already been reported on the node
     */
    public static Optional<ActionDefinition> read(final String name, final ConfigNode node) {
        if (!Ids.isValid(name, 32)) {
            node.error(INVALID_ACTION, "action", name, "reason", "name");
            return Optional.empty();
        }
        final Optional<String> command = node.get("command").optionalString();
        final Optional<String> internalKey = node.get("internal").optionalString();
        final Optional<InternalAction> internal = internalKey.flatMap(InternalAction::byKey);
        // An internal key that names no InternalAction is reported on the internal node itself
        // rather than on the table.
        if (internalKey.isPresent() && internal.isEmpty()) {
            node.get("internal").error(INVALID_ACTION, "action", name, "reason", "internal");
            return Optional.empty();
        }

        final List<ParamSpec> params = new ArrayList<>();
        boolean valid = true;
        // The loop does not stop at the first bad parameter, so every bad declaration in the table
        // is reported before the action is dropped.
        for (final var entry : node.get("params").children().entrySet()) {
            final String declaration = entry.getValue().string("");
            final Optional<ParamSpec> parameter = param(entry.getKey(), declaration);
            if (parameter.isPresent()) {
                params.add(parameter.get());
            } else {
                entry.getValue().error(INVALID_PARAM,
                        "action", name, "param", entry.getKey(), "value", declaration);
                valid = false;
            }
        }
        if (!valid) {
            return Optional.empty();
        }
        // Cross-checks such as duplicate names, unused parameters or a wrong internal contract
        // only surface here, and the exception message becomes the reported reason.
        try {
            return Optional.of(new ActionDefinition(name, command, internal, params));
        } catch (final IllegalArgumentException invalid) {
            node.error(INVALID_ACTION, "action", name, "reason", invalid.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Reads one parameter declaration such as {@code identifier},
     * {@code integer 0..64} or {@code duration 1s..1d}.
     */
    public static Optional<ParamSpec> param(final String name, final String declaration) {
        // Surrounding whitespace is ignored, but the unbounded keys must match exactly, so
        // Identifier falls through to the range pattern, fails to match and is refused.
        final String text = declaration.trim();
        try {
            if (text.equals(ParamType.IDENTIFIER.key()) || text.equals(ParamType.PLAYER.key())) {
                return Optional.of(new ParamSpec(name, ParamType.byKey(text).orElseThrow(), 0, 0));
            }
            final Matcher matcher = RANGE.matcher(text);
            if (!matcher.matches()) {
                return Optional.empty();
            }
            // Group 1 is one of the three lowercase words the pattern allows, so this lookup
            // always finds a type.
            final ParamType type = ParamType.byKey(matcher.group(1)).orElseThrow();
            if (type == ParamType.DURATION) {
                final Optional<Long> min = seconds(matcher.group(2));
                final Optional<Long> max = seconds(matcher.group(3));
                return min.isPresent() && max.isPresent()
                        ? Optional.of(new ParamSpec(name, type, min.get(), max.get()))
                        : Optional.empty();
            }
            return Optional.of(new ParamSpec(name, type,
                    Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3))));
        } catch (final IllegalArgumentException invalid) {
            // NumberFormatException from parseLong, as for text 1..abc, and every ParamSpec
            // rejection, such as text 0..10 or integer 9..1, are IllegalArgumentExceptions and end
            // here as empty.
            return Optional.empty();
        }
    }

    private static Optional<Long> seconds(final String text) {
        final Result<Duration> parsed = Durations.parse(text);
        return parsed.hasErrors() ? Optional.empty() : Optional.of(parsed.value().toSeconds());
    }
}
