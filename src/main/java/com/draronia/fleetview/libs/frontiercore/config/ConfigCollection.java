/*
 * Loads every *.yml file of one folder with the same schema and keeps the results by id. reload
 * lists the folder, binds each file and builds a fresh map. A file that fails but loaded before
 * keeps its old value, marked stale, so one bad edit does not drop a working entry. The new map
 * replaces the old one only at the end, so a listing failure leaves the previous entries
 * untouched.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Ids;
import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;

/** Collection of distinct configuration files in one folder. */
public final class ConfigCollection<T> {
  /** One loaded file. */
  public record Entry<T>(String id, T value, boolean stale, ValidationReport report) {}

  /** Result of a collection reload. */
  public record Summary(int loaded, int keptPrevious, int failed, int removed, ValidationReport report) {}

  private final ConfigFiles files;
  private final String folder;
  private final ConfigSchema<T> schema;
  /**
   * Empty until the first reload, then replaced whole and never mutated.
   */
  private Map<String, Entry<T>> entries = Map.of();

  /**
   * Creates a collection from a directory relative to the plugin folder.
   *
   * @param files file access
   * @param folder watched folder
   * @param schema schema applied to each file
   */
  public ConfigCollection(ConfigFiles files, String folder, ConfigSchema<T> schema) {
    this.files = files;
    this.folder = folder;
    this.schema = schema;
  }

  /** Scans the folder and loads every YAML file in alphabetical order. */
  public Summary reload() {
    Path directory = files.resolve(folder);
    TreeSet<String> names = new TreeSet<>();
    try {
      Files.createDirectories(directory);
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.yml")) {
        for (Path file : stream) {
          String name = file.getFileName().toString();
          // Dot-files and directories named like x.yml are skipped; the TreeSet orders names by
          // String order, so upper-case names come before lower-case ones.
          if (!name.startsWith(".") && Files.isRegularFile(file)) {
            names.add(name);
          }
        }
      }
    } catch (IOException failure) {
      throw new UncheckedIOException("Unable to list " + folder, failure);
    }

    Map<String, Entry<T>> next = new LinkedHashMap<>();
    List<Issue> issues = new ArrayList<>();
    int loaded = 0;
    int kept = 0;
    int failed = 0;

    for (String name : names) {
      // Strips the suffix, e.g. alpha.yml becomes the id alpha.
      String id = name.substring(0, name.length() - ".yml".length());
      String relative = folder + "/" + name;
      // An invalid id is counted as failed without reading the file, so such ids never enter the
      // map.
      if (!Ids.isValid(id)) {
        issues.add(
            Issue.error(Ids.INVALID_ID, "value", id, "max", String.valueOf(Ids.MAX_LENGTH))
                .at(Issue.Location.of(relative, "")));
        failed++;
        continue;
      }
      Result<T> value = files.read(relative).flatMap(document -> document.bind(schema, files.parsers()));
      // Issues are collected whether or not the file bound, so the summary also carries warnings
      // from good files.
      issues.addAll(value.issues());
      if (value.isOk()) {
        next.put(id, new Entry<>(id, value.value(), false, value.report()));
        loaded++;
      } else if (entries.containsKey(id)) {
        next.put(id, new Entry<>(id, entries.get(id).value(), true, value.report()));
        kept++;
      } else {
        failed++;
      }
    }

    int removed = 0;
    for (String id : entries.keySet()) {
      // Example: previous ids a and b, with the folder now holding a broken a.yml and a new c.yml,
      // gives loaded 1, kept 1, failed 0, removed 1.
      if (!next.containsKey(id) && !names.contains(id + ".yml")) {
        removed++;
      }
    }
    entries = Collections.unmodifiableMap(next);
    return new Summary(loaded, kept, failed, removed, ValidationReport.of(issues));
  }

  /** Returns the loaded entries keyed by file id in alphabetical order. */
  public Map<String, Entry<T>> entries() {
    return entries;
  }

  /** Returns one entry by file id. */
  public Optional<Entry<T>> get(String id) {
    return Optional.ofNullable(entries.get(id));
  }
}
