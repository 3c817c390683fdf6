/*
 * Wraps a java.util.logging Logger through Log.of, forwards the Log methods to it unchanged, and
 * adds writing of validation reports. Each issue is mapped to a logging level, rendered by the
 * current renderer and sanitized before it is written. The renderer starts as Issue::describe and
 * can be replaced at any time, as CoreRuntime.loadMessages does once translations exist.
 */
package com.draronia.fleetview.libs.frontiercore.paper;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Texts;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.util.Objects;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jspecify.annotations.Nullable;

/** Plugin logger that also writes validation reports. */
public final class PluginLog implements Log {

  private final Log delegate;
  /**
   * Volatile so a renderer installed on one thread is seen by issues() running on another.
   */
  private volatile Function<Issue, String> issueRenderer = Issue::describe;

  public PluginLog(Logger logger) {
    this.delegate = Log.of(logger);
  }

  @Override
  public void write(Level level, String line, @Nullable Throwable error) {
    delegate.write(level, line, error);
  }

  @Override
  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  @Override
  public void setDebugEnabled(boolean enabled) {
    delegate.setDebugEnabled(enabled);
  }

  @Override
  public boolean firstTime(String key) {
    return delegate.firstTime(key);
  }

  /**
   * Write a validation report, one sanitized line per issue. A renderer installed
   * by the translation layer produces the message; until then the
   * {@link Issue#describe()} text is written.
   */
  public void issues(ValidationReport report) {
    // Read once, so one report is rendered entirely by one renderer even if the renderer is
    // replaced partway through.
    var renderer = issueRenderer;
    for (Issue issue : report.issues()) {
      Level level =
          switch (issue.severity()) {
            case ERROR -> Level.SEVERE;
            case WARNING -> Level.WARNING;
            case INFO -> Level.INFO;
          };
      // Issue lines carry no throwable, so no stack trace is written with them.
      write(level, Texts.sanitizeForLog(renderer.apply(issue)), null);
    }
  }

  /** Install the translation-aware issue renderer. */
  public void issueRenderer(Function<Issue, String> renderer) {
    this.issueRenderer = Objects.requireNonNull(renderer, "renderer");
  }
}
