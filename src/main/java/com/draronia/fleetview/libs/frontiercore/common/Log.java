/*
 * Defines a small logging interface. Implementations supply write, the debug switch and the
 * once-per-key bookkeeping. The default methods map info, warn, error and debug onto the JUL
 * levels INFO, WARNING, SEVERE and INFO. Structured fields go through Texts.withFields, which
 * sanitizes them and throws IllegalArgumentException on an odd number of arguments. of wraps an
 * existing java.util.logging Logger in the JulLog implementation.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import com.draronia.fleetview.libs.frontiercore.common.internal.JulLog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/// A minimal log port used by FrontierCore instead of a logging framework.
///
/// Three severities: `info` (lifecycle), `warn` (serious degradation), `error` (failure that
/// stops an operation), plus optional `debug` lines. [Log#of(Logger)] bridges a
/// `java.util.logging` logger.
public interface Log {
    /// Bridges a `java.util.logging` logger.
    ///
    /// @param logger the target logger
    static Log of(Logger logger) {
        return new JulLog(logger);
    }

    /// Emits a line at the given level.
    ///
    /// @param level JUL severity of the line
    /// @param message the prepared message
    /// @param error the associated cause, null if none
    void write(Level level, String message, @Nullable Throwable error);

    /// True if debug messages should be emitted, false to drop them. Checked by
    /// [#debug(String,Object[])] before the message is built, so a disabled debug line costs no
    /// field formatting.
    boolean isDebugEnabled();

    /// Switches debug messages on or off.
    ///
    /// @param enabled true to emit debug lines as INFO
    void setDebugEnabled(boolean enabled);

    /// Claims a once-per-key condition: true only for the first call with this key.
    ///
    /// @param key the condition identifier
    boolean firstTime(String key);

    /// Prints a lifecycle message. Fields are optional: an empty list emits the
    /// message as-is.
    ///
    /// @param message lifecycle text
    /// @param fields alternating name/value pairs, for example `"slug", "the-project"`
    default void info(String message, @Nullable Object... fields) {
        write(Level.INFO, Texts.withFields(message, fields), null);
    }

    /// Prints a warning (serious degradation).
    ///
    /// @param message degradation description
    /// @param fields alternating name/value pairs
    default void warn(String message, @Nullable Object... fields) {
        write(Level.WARNING, Texts.withFields(message, fields), null);
    }

    /// Prints a warning with its cause.
    ///
    /// @param message degradation description
    /// @param error the associated cause
    default void warn(String message, Throwable error) {
        // Java picks this non-varargs overload first, so warn("text", exception) passes the
        // exception as the cause rather than as a field, and the message is written without field
        // formatting.
        write(Level.WARNING, message, error);
    }

    /// Prints an error.
    ///
    /// @param message failure description
    /// @param fields alternating name/value pairs
    default void error(String message, @Nullable Object... fields) {
        // A single extra argument, as in error("text", "slug"), makes an odd field list and throws
        // instead of logging.
        write(Level.SEVERE, Texts.withFields(message, fields), null);
    }

    /// Prints an error with its cause.
    ///
    /// @param message failure description
    /// @param error the associated cause
    default void error(String message, Throwable error) {
        write(Level.SEVERE, message, error);
    }

    /// Prints a low-level diagnostic at INFO level with a `[debug] ` prefix. It is emitted
    /// only when [#isDebugEnabled()]: a disabled log drops the message before
    /// [Texts#withFields(String,Object[])] spends time sanitizing and joining fields.
    ///
    /// @param message diagnostic text
    /// @param fields alternating name/value pairs
    default void debug(String message, @Nullable Object... fields) {
        if (!isDebugEnabled()) {
            return;
        }
        // The prefix stays the first token so a console filter can match it.
        write(Level.INFO, "[debug] " + Texts.withFields(message, fields), null);
    }

    /// Prints a warning at most once per key. Use it for a condition that repeats and
    /// would otherwise flood the console. Deduplication is delegated to [#firstTime(String)].
    ///
    /// @param key identifies the condition, repeat calls are dropped
    /// @param message degradation description
    /// @param fields alternating name/value pairs
    default void warnOnce(String key, String message, @Nullable Object... fields) {
        if (firstTime(key)) {
            // Delegates to warn, so the fields get the same pair check and sanitizing as any other
            // warning.
            warn(message, fields);
        }
    }
}
