/*
 * Describes one typed parameter and checks its bounds at construction, so validate can hand them
 * straight to ParamType.validate and canonical can put them into the action hash. Unbounded types
 * must carry 0 and 0, which is what ActionConfig passes for them.
 */
package com.draronia.fleetview.protocol.action;

import com.draronia.fleetview.libs.frontiercore.common.Ids;

/**
 * The declaration of one parameter of an action.
 *
 * <p>A parameter is a type and, where that type has them, bounds - an integer
 * range, a duration range in seconds, or a text length range. The bounds are
 * part of the {@linkplain #canonical() canonical form}, so changing them
 * changes the action's hash.
 *
 * <p>This carries no default: {@code validate(null)} refuses a missing value.
 */
public record ParamSpec(String name, ParamType type, long min, long max) {

    /** The largest text length. */
    public static final int MAX_TEXT = 500;

    /** Validates the declaration. */
    public ParamSpec {
        if (!Ids.isValid(name, 32)) {
            throw new IllegalArgumentException("Invalid parameter name: " + name);
        }
        if (type.bounded()) {
            // Equal bounds are allowed, so integer 5..5 accepts only 5; INTEGER is the only type
            // whose bounds may be negative.
            if (min > max) {
                throw new IllegalArgumentException("Parameter " + name + ": min is above max");
            }
            if ((type == ParamType.DURATION || type == ParamType.TEXT) && min < 0) {
                throw new IllegalArgumentException("Parameter " + name + ": negative bound");
            }
            // For text the bounds are character counts, so text 0..10 and text 1..501 are both
            // refused.
            if (type == ParamType.TEXT && (min < 1 || max > MAX_TEXT)) {
                throw new IllegalArgumentException(
                        "Parameter " + name + ": text length must be within 1.." + MAX_TEXT);
            }
        } else if (min != 0 || max != 0) {
            throw new IllegalArgumentException(
                    "Parameter " + name + ": the type " + type.key() + " has no bounds");
        }
    }

    /** Validates {@code raw} against this parameter. */
    public ParamType.Validation validate(final String raw) {
        return type.validate(raw, min, max);
    }

    /** The canonical form that decides which action a hash vouches for. */
    public String canonical() {
        // Example: count declared integer 0..64 gives count:integer:0:64, and an identifier
        // parameter gives its name followed by :identifier:0:0.
        return name + ":" + type.key() + ":" + min + ":" + max;
    }
}
