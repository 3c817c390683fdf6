/*
 * Carries either a non-null value or a report with at least one error, never both, and lets
 * validation steps be chained. The value's presence is the success flag: ok rejects null values
 * and reports with errors, and failure demands an error. map, flatMap and withIssues keep the pair
 * consistent by clearing the value whenever the report gains an error. Warnings and notices may
 * travel with a successful value, and equality compares both value and report.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/// A validation outcome: a value on success, a [ValidationReport] on failure.
///
/// @param <T> type of the validated value
public final class Result<T> {
    /**
     * Null exactly when the result failed; isOk and hasErrors read this field, not the report.
     */
    private final @Nullable T value;
    private final ValidationReport report;

    private Result(@Nullable T value, ValidationReport report) {
        this.value = value;
        this.report = report;
    }

    /// Successful result without notices.
    ///
    /// @param value validated value, never null
    public static <T> Result<T> ok(T value) {
        return new Result<>(Objects.requireNonNull(value, "value"), ValidationReport.empty());
    }

    /// Successful result accompanied by warnings or notices.
    ///
    /// @param value validated value, never null
    /// @param report report without any error
    public static <T> Result<T> ok(T value, ValidationReport report) {
        if (report.hasErrors()) {
            throw new IllegalArgumentException("A successful result cannot carry errors: " + report);
        }
        return new Result<>(Objects.requireNonNull(value, "value"), report);
    }

    /// Failed result.
    ///
    /// @param report report containing at least one error
    public static <T> Result<T> failure(ValidationReport report) {
        if (!report.hasErrors()) {
            throw new IllegalArgumentException("A failed result needs at least one error");
        }
        return new Result<>(null, report);
    }

    /// Failed result from a list of issues.
    ///
    /// @param issues issues to wrap in a report, at least one of them an error
    public static <T> Result<T> failure(Issue... issues) {
        return failure(ValidationReport.of(issues));
    }

    /// True if a value is present.
    public boolean isOk() {
        return value != null;
    }

    /// Inverse of [#isOk()].
    public boolean hasErrors() {
        return value == null;
    }

    /// The value, throws if the result failed.
    public T value() {
        if (value == null) {
            // The full report follows a line break in the message, so the failure reason appears
            // in the stack trace.
            throw new NoSuchElementException("No value, the result failed:" + System.lineSeparator() + report);
        }
        return value;
    }

    /// Optional view of the value.
    public Optional<T> asOptional() {
        return Optional.ofNullable(value);
    }

    /// The value, or a [ValidationException] carrying the whole report.
    public T orElseThrow() {
        if (value == null) {
            throw new ValidationException(report);
        }
        return value;
    }

    /// The report attached to the outcome.
    public ValidationReport report() {
        return report;
    }

    /// Shortcut to the report issues.
    public List<Issue> issues() {
        return report.issues();
    }

    /// Transforms the value of a successful result, keeps the report as is.
    ///
    /// @param mapper applied to the value if present
    public <R> Result<R> map(Function<? super T,? extends R> mapper) {
        if (value == null) {
            // A failure passes through with only its type changed: the mapper is not called and
            // the same report is reused.
            return new Result<>(null, report);
        }
        // A mapper returning null would make a success look like a failure, so it throws instead.
        return new Result<>(Objects.requireNonNull(mapper.apply(value), "mapped value"), report);
    }

    /// Chains two validated steps: the next result brings its value, both reports are merged.
    ///
    /// @param mapper applied to the value if present, must return a [Result]
    public <R> Result<R> flatMap(Function<? super T,Result<R>> mapper) {
        if (value == null) {
            return new Result<>(null, report);
        }
        Result<R> next = mapper.apply(value);
        // When the next step failed, its value is null, so the combined result fails too and
        // carries the issues of both steps.
        return new Result<>(next.value, report.merge(next.report));
    }

    /// Attaches more issues to the outcome: if at least one is an error, the result
    /// fails even if it was valid.
    ///
    /// @param more warnings or errors to merge into the report
    public Result<T> withIssues(ValidationReport more) {
        var merged = report.merge(more);
        // Example: an ok result given a report with one warning stays ok with the warning
        // attached, while one error drops its value and turns it into a failure.
        return new Result<>(merged.hasErrors() ? null : value, merged);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Result<?> result
            && Objects.equals(result.value, this.value)
            && result.report.equals(this.report);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.value, this.report);
    }

    @Override
    public String toString() {
        // A failure prints only its error count, which keeps toString short.
        return this.value != null ? "Result.ok(" + this.value + ")" : "Result.failure(" + this.report.errors().size() + " errors)";
    }
}
