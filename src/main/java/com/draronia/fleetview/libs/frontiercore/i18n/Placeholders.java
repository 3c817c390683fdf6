/*
 * Builds MiniMessage tag resolvers for message placeholders, inserting values as literal text by
 * default; component placeholders carry parts that are already rendered, and the parsed form is
 * the only one that reads tags inside the value.
 */
package com.draronia.fleetview.libs.frontiercore.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.jspecify.annotations.Nullable;

/**
 * Placeholder helpers for the unparsed-by-default message policy.
 *
 * <p>Dynamic values are inserted as text, never parsed as MiniMessage: a player
 * named {@code <red><hover:run_command:/op>} must render as that literal string.
 * {@code parsed} exists only for trusted, authored content.
 */
public final class Placeholders {

    private Placeholders() {
    }

    /** The default: the value is escaped and inserted as plain text. */
    public static TagResolver unparsed(String name, @Nullable Object value) {
        // A null value becomes the text "null" through String.valueOf, and other objects use their
        // toString form, e.g. 5 gives "5".
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** For a value that is already a component (such as a nested message) — never re-parsed. */
    public static TagResolver component(String name, ComponentLike value) {
        return Placeholder.component(name, value);
    }

    /** Parse the value as MiniMessage. Only for trusted, authored content. */
    public static TagResolver parsed(String name, String trustedMiniMessage) {
        return Placeholder.parsed(name, trustedMiniMessage);
    }

    /** Many unparsed placeholders from a map. */
    public static TagResolver unparsed(Map<String, String> values) {
        List<TagResolver> resolvers = new ArrayList<>(values.size());
        // Resolvers are added in the map's iteration order, and each value is inserted as literal
        // text like the single-value form.
        values.forEach((name, value) -> resolvers.add(Placeholder.unparsed(name, value)));
        return TagResolver.resolver(resolvers);
    }
}
