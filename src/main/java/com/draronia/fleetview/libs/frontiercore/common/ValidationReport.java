/*
 * Immutable, sorted list of issues that loaders return and merge. The factories copy the input,
 * null-check it and sort it by file then path, so two reports with the same issues compare equal
 * and print the same. Merging concatenates the issues and sorts again, and the severity views
 * filter the stored list without changing its order.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Validation report with deterministic ordering. */
public final class ValidationReport {
  private static final ValidationReport EMPTY = new ValidationReport(List.of());
  /**
   * Issues without a location sort as an empty file and path, so they come first; List.sort is
   * stable, so issues tied on file and path keep their input order, e.g. two errors at
   * config.yml/limits stay as added.
   */
  private static final Comparator<Issue> ORDER =
      Comparator.comparing((Issue issue) -> issue.location().map(Issue.Location::file).orElse(""))
          .thenComparing(
              issue -> issue.location().map(Issue.Location::path).orElse(""));

  private final List<Issue> issues;

  private ValidationReport(List<Issue> sorted) {
    this.issues = sorted;
  }

  /** Returns the shared empty report. */
  public static ValidationReport empty() {
    return EMPTY;
  }

  /**
   * Creates a sorted report.
   *
   * @param issues the issues
   */
  public static ValidationReport of(Collection<Issue> issues) {
    // Empty input returns the shared instance, so reports built from nothing are the same object.
    if (issues.isEmpty()) {
      return EMPTY;
    }
    List<Issue> sorted = new ArrayList<>(issues);
    // Fails with a named NullPointerException before the comparator would dereference a null
    // issue.
    sorted.forEach(issue -> Objects.requireNonNull(issue, "issue"));
    sorted.sort(ORDER);
    return new ValidationReport(List.copyOf(sorted));
  }

  /**
   * Creates a sorted report from varargs.
   *
   * @param issues the issues
   */
  public static ValidationReport of(Issue... issues) {
    // List.of rejects null elements itself, and no arguments yields the shared empty report.
    return of(List.of(issues));
  }

  /**
   * Merges several reports.
   *
   * @param reports the source reports
   */
  public static ValidationReport merge(ValidationReport... reports) {
    List<Issue> all = new ArrayList<>();
    for (ValidationReport report : reports) {
      // Each report's issues are added in turn, so after the stable sort, ties keep the earlier
      // report's issues first.
      all.addAll(report.issues);
    }
    return of(all);
  }

  /**
   * Merges this report with another.
   *
   * @param other the other report
   */
  public ValidationReport merge(ValidationReport other) {
    return merge(this, other);
  }

  /** Returns issues in deterministic order. */
  public List<Issue> issues() {
    return issues;
  }

  /** Reports whether at least one issue has error severity. */
  public boolean hasErrors() {
    return issues.stream().anyMatch(Issue::isError);
  }

  /** Reports whether the report contains no issue. */
  public boolean isEmpty() {
    return issues.isEmpty();
  }

  /** Returns the errors. */
  public List<Issue> errors() {
    return bySeverity(Issue.Severity.ERROR);
  }

  /** Returns the warnings. */
  public List<Issue> warnings() {
    return bySeverity(Issue.Severity.WARNING);
  }

  /** Returns the informational messages. */
  public List<Issue> infos() {
    return bySeverity(Issue.Severity.INFO);
  }

  private List<Issue> bySeverity(Issue.Severity severity) {
    return issues.stream().filter(issue -> issue.severity() == severity).toList();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof ValidationReport report && report.issues.equals(issues);
  }

  @Override
  public int hashCode() {
    return issues.hashCode();
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (Issue issue : issues) {
      // Separators go only between lines, so an empty report prints as an empty string and there
      // is never a trailing newline.
      if (!text.isEmpty()) {
        text.append(System.lineSeparator());
      }
      text.append(issue.severity()).append(' ').append(issue.describe());
    }
    return text.toString();
  }
}
