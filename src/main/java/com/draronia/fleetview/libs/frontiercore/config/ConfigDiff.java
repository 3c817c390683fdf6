/*
 * Compares the flattened leaves of a user document with those of its shipped default. A default
 * leaf is missing when the file has neither that path nor anything beneath it. A file leaf is
 * obsolete when the defaults neither define it nor hold it under an empty default mapping, which
 * acts as an open section. config-version is never obsolete.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Comparison of a user file with its shipped default.
 *
 * <p>It never mutates anything: the caller decides whether to complete, archive, or only notify.
 */
public record ConfigDiff(List<Missing> missing, List<String> obsolete) {
  /** A default value missing from the user file. */
  public record Missing(String path, String defaultValue) {}

  /**
   * Canonical constructor.
   *
   * @param missing missing paths
   * @param obsolete obsolete paths
   */
  public ConfigDiff {
    // List.copyOf makes both lists immutable and rejects null elements.
    missing = List.copyOf(missing);
    obsolete = List.copyOf(obsolete);
  }

  /**
   * Compares an existing file with the shipped default.
   *
   * @param file user file
   * @param defaults shipped default
   */
  public static ConfigDiff compare(ConfigDocument file, ConfigDocument defaults) {
    Map<String, @Nullable Object> fileLeaves = file.leaves();
    Map<String, @Nullable Object> defaultLeaves = defaults.leaves();

    // Example: defaults with groups: {} make groups open, so a file leaf groups.admins.rank counts
    // as known.
    List<String> openSections =
        defaultLeaves.entrySet().stream()
            .filter(entry -> entry.getValue() instanceof Map<?, ?> map && map.isEmpty())
            .map(Map.Entry::getKey)
            .toList();

    List<Missing> missing = new ArrayList<>();
    for (Map.Entry<String, @Nullable Object> entry : defaultLeaves.entrySet()) {
      String path = entry.getKey();
      if (!fileLeaves.containsKey(path) && !coveredByFile(path, fileLeaves)) {
        // flow turns the default value into display text, e.g. an empty mapping becomes {}.
        missing.add(new Missing(path, flow(entry.getValue())));
      }
    }

    List<String> obsolete = new ArrayList<>();
    for (String path : fileLeaves.keySet()) {
      boolean known =
          defaultLeaves.containsKey(path)
              || openSections.stream().anyMatch(open -> path.startsWith(open + "."));
      if (!known && !path.equals(ConfigSchema.VERSION_KEY)) {
        obsolete.add(path);
      }
    }
    return new ConfigDiff(missing, obsolete);
  }

  /** Whether no difference was found. */
  public boolean isEmpty() {
    return missing.isEmpty() && obsolete.isEmpty();
  }

  // file has the value if it has it under this section (case of an open mapping)
  private static boolean coveredByFile(String path, Map<String, @Nullable Object> fileLeaves) {
    // Example: the default leaf groups, an empty mapping, is not missing when the file has
    // groups.admins; the added dot stops groupsx from matching.
    return fileLeaves.keySet().stream().anyMatch(key -> key.startsWith(path + "."));
  }

  private static String flow(@Nullable Object value) {
    return switch (value) {
      // A null value becomes the text null, not an absent value.
      case null -> "null";
      case Map<?, ?> map -> map.isEmpty() ? "{}" : map.toString();
      case List<?> list -> list.toString();
      default -> Objects.toString(value);
    };
  }
}
