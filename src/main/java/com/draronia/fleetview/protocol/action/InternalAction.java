/*
 * Lists the actions that run without a template, with their configuration keys, and enforces each
 * one's fixed parameter contract. ActionConfig resolves a key with byKey, and the ActionDefinition
 * constructor calls check with the name-indexed parameters, so a mismatch becomes an
 * IllegalArgumentException that rejects the whole definition.
 */
package com.draronia.fleetview.protocol.action;

import java.util.Map;
import java.util.Optional;

/**
 * The actions the controller can run without a command template.
 *
 * <p>The parameter contract of each action is fixed here and enforced at load.
 */
public enum InternalAction {

    /** Takes exactly one text parameter named {@code message}. */
    BROADCAST_LOCAL("broadcast-local"),

    /** Takes no parameters. */
    SAVE_ALL("save-all");

    private final String key;

    InternalAction(final String key) {
        this.key = key;
    }

    /** The identifier used in the configuration file. */
    public String key() {
        return key;
    }

    /** Looks an action up by its key. */
    public static Optional<InternalAction> byKey(final String key) {
        // Exact, case-sensitive match on the key, unlike ParamType.byKey: save-all matches but
        // Save-All does not.
        for (final InternalAction action : values()) {
            if (action.key.equals(key)) {
                return Optional.of(action);
            }
        }
        return Optional.empty();
    }

    /** Checks the parameter contract. Throws when it is not this one's. */
    void check(final String name, final Map<String, ParamSpec> params) {
        switch (this) {
            case BROADCAST_LOCAL -> {
                final ParamSpec message = params.get("message");
                // Size 1 together with the name lookup excludes both extra parameters and a lone
                // parameter under another name; the type check refuses message declared as an
                // identifier.
                if (params.size() != 1 || message == null || message.type() != ParamType.TEXT) {
                    throw new IllegalArgumentException(
                            "Action " + name + ": broadcast-local takes exactly one text parameter named message");
                }
            }
            case SAVE_ALL -> {
                if (!params.isEmpty()) {
                    throw new IllegalArgumentException(
                            "Action " + name + ": save-all takes no parameter");
                }
            }
        }
    }
}
