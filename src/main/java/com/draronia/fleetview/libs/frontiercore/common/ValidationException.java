/*
 * Unchecked exception wrapping a ValidationReport; the constructor puts the report's text, one
 * issue per line, into the message so logs show every issue.
 */
package com.draronia.fleetview.libs.frontiercore.common;

/** Boundaries that cannot return a result use validation exceptions. */
public final class ValidationException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  /**
   * Transient, so serialization skips it; the message still holds the report's text.
   */
  private final transient ValidationReport report;

  /**
   * Creates an exception from a report.
   *
   * @param report the source report
   */
  public ValidationException(ValidationReport report) {
    super("Validation failed:" + System.lineSeparator() + report);
    this.report = report;
  }

  /**
   * Returns the source report.
   *
   * @return the report
   */
  public ValidationReport report() {
    return report;
  }
}
