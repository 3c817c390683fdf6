package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Result;

/**
 * Parses raw scalar text into a typed value.
 *
 * @param <T> the parsed value type
 */
@FunctionalInterface
public interface ValueParser<T> {
    /**
     * Parses the raw text.
     *
     * @param raw the raw scalar text as written
     * @return the parsed value, or a failed {@link Result} on invalid input
     */
    Result<T> parse(String raw);
}
