/*
 * Holds one parsed YAML tree with its file name and reader warnings, so it can be bound to a
 * schema any number of times without rereading the file. parse rejects trees whose reader report
 * has errors. bind wraps the root in a fresh ReadContext, checks config-version when the schema
 * asks for it, runs the schema reader and merges the reader warnings with the binding issues. raw,
 * location and leaves walk the same tree by dotted paths for lookups, diagnostics and the
 * completion diff.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.config.internal.YamlReader;
import com.draronia.fleetview.libs.frontiercore.config.internal.YamlValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A parsed YAML document, independent of any schema yet.
 *
 * <p>It can be parsed once and bound later without going through the disk.
 */
public final class ConfigDocument {
  private final String file;
  private final YamlValue.Mapping root;
  private final ValidationReport readIssues;

  private ConfigDocument(String file, YamlValue.Mapping root, ValidationReport readIssues) {
    this.file = file;
    this.root = root;
    this.readIssues = readIssues;
  }

  /**
   * Parses YAML text.
   *
   * @param file logical file name for diagnostics
   * @param content UTF-8 content
   */
  public static Result<ConfigDocument> parse(String file, String content) {
    // Reader warnings are kept on the document and also on the returned Result; reader errors stop
    // here and no document is built.
    Result<YamlValue.Mapping> tree = YamlReader.read(file, content);
    if (tree.hasErrors()) {
      return Result.failure(tree.report());
    }
    return Result.ok(new ConfigDocument(file, tree.value(), tree.report()), tree.report());
  }

  /** Logical file name used for diagnostics. */
  public String file() {
    return file;
  }

  /** Warnings produced while reading YAML, before binding the schema. */
  public ValidationReport readIssues() {
    return readIssues;
  }

  /**
   * Binds the document to a schema.
   *
   * @param schema expected model
   * @param parsers domain parsers
   * @return value or failure
   */
  public <T> Result<T> bind(ConfigSchema<T> schema, ValueParsers parsers) {
    // A new context on each call, so issues from one binding never leak into another.
    ReadContext context = new ReadContext(file, root, parsers, schema.renames());
    ConfigNode node = ConfigNode.root(context);
    if (schema.version() > 0) {
      checkVersion(node, schema.version());
    }
    // The reader runs even after version issues; a null result throws instead of becoming a
    // failure.
    T value = Objects.requireNonNull(schema.reader().apply(node), "the schema reader returned null");
    ValidationReport report = readIssues.merge(context.report());
    // A value was built, but any error in the merged report still turns the result into a failure.
    return report.hasErrors() ? Result.failure(report) : Result.ok(value, report);
  }

  /**
   * Shortcut when no migration or version is required.
   *
   * @param reader root reader
   * @param parsers domain parsers
   */
  public <T> Result<T> bind(Function<ConfigNode, T> reader, ValueParsers parsers) {
    return bind(ConfigSchema.<T>of(reader).build(), parsers);
  }

  private void checkVersion(ConfigNode root, int expected) {
    ConfigNode version = root.get(ConfigSchema.VERSION_KEY);
    if (!version.exists()) {
      version.warning("config.missing-version", "expected", String.valueOf(expected));
      return;
    }
    int found = version.integer(expected, 0, Integer.MAX_VALUE);
    // Example: expected 3 and found 2 reports config.outdated-version, found 4 reports
    // config.newer-version, and found 3 adds nothing.
    if (found < expected) {
      version.warning(
          "config.outdated-version", "found", String.valueOf(found), "expected", String.valueOf(expected));
    } else if (found > expected) {
      version.warning(
          "config.newer-version", "found", String.valueOf(found), "expected", String.valueOf(expected));
    }
  }

  /**
   * Returns the raw value at a path or {@code null} if it does not exist.
   *
   * @param dottedPath path separated by dots; mapping keys must not contain dots
   */
  public @Nullable Object raw(String dottedPath) {
    YamlValue current = root;
    // Splits on literal dots, so a key that itself contains a dot cannot be reached.
    for (String segment : dottedPath.split("\\.")) {
      // Returns null when a segment is absent or the current value is not a mapping, e.g. a.b.c
      // where a.b is a number.
      if (!(current instanceof YamlValue.Mapping mapping)
          || !mapping.entries().containsKey(segment)) {
        return null;
      }
      current = mapping.entries().get(segment);
    }
    return ConfigNode.plain(current);
  }

  /**
   * Location of a document path, walking down the longest matching prefix.
   *
   * @param dottedPath dot-separated path string
   */
  public Issue.Location location(String dottedPath) {
    YamlValue current = root;
    for (String segment : dottedPath.split("\\.")) {
      if (!(current instanceof YamlValue.Mapping mapping)
          || !mapping.entries().containsKey(segment)) {
        break;
      }
      current = mapping.entries().get(segment);
    }
    // The path is reported in full, but the line and column come from the deepest node that
    // matched, e.g. a.x with only a present points at a; with no match it is the root's position.
    return new Issue.Location(file, dottedPath, current.line(), current.column());
  }

  /**
   * All leaves as {@code path → value}, in document order. Empty mappings appear as a leaf so they
   * are not reported as missing.
   *
   * <p>It is the basis of the completion diff.
   */
  public Map<String, @Nullable Object> leaves() {
    Map<String, @Nullable Object> leaves = new LinkedHashMap<>();
    collect(root, "", leaves);
    return leaves;
  }

  private static void collect(YamlValue value, String path, Map<String, @Nullable Object> leaves) {
    // Only non-empty mappings are walked into; scalars, lists and empty mappings become leaves,
    // e.g. {a: {b: 1, c: {}}} gives a.b and a.c.
    if (value instanceof YamlValue.Mapping mapping && !mapping.entries().isEmpty()) {
      mapping
          .entries()
          .forEach(
              (key, child) -> collect(child, path.isEmpty() ? key : path + "." + key, leaves));
    } else if (!path.isEmpty()) {
      leaves.put(path, ConfigNode.plain(value));
    }
  }
}
