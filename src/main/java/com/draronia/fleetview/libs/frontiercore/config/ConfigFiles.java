/*
 * Gives file access confined to one plugin folder: every name goes through resolve, which
 * normalizes it and rejects paths that leave the folder. Reads enforce a size cap and strict UTF-8
 * decoding, and they return Result failures for missing, oversized or unreadable files. Writes,
 * default copies and archives throw unchecked exceptions instead. load chains saveDefault, read
 * and bind, and diff reads both the user file and the bundled resource and compares their leaves.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Access to a plugin's configuration folder: defaults, atomic writes, and archiving.
 *
 * <p>It never resolves files outside the folder: {@code ../data.yml} or {@code /etc/passwd} are
 * rejected as {@link IllegalArgumentException}.
 */
public final class ConfigFiles {
  /** Maximum size of a text file accepted for configuration (4 MiB). */
  public static final long MAX_BYTES = 4L << 20;

  private final Path dataFolder;
  private final Function<String, @Nullable InputStream> resources;
  private final ValueParsers parsers;
  private final Clock clock;

  /**
   * Creates file access.
   *
   * @param dataFolder plugin configuration folder
   * @param resources resource supplier
   * @param parsers domain parsers used by schemas loaded from this folder
   * @param clock clock used for archiving
   */
  public ConfigFiles(
      Path dataFolder, Function<String, @Nullable InputStream> resources, ValueParsers parsers, Clock clock) {
    // Made absolute and normalized once, so the startsWith check in resolve compares like with
    // like.
    this.dataFolder = dataFolder.toAbsolutePath().normalize();
    this.resources = Objects.requireNonNull(resources, "resources");
    this.parsers = Objects.requireNonNull(parsers, "parsers");
    this.clock = Objects.requireNonNull(clock, "clock");
  }

  /** Domain parsers used by these folder schemas. */
  public ValueParsers parsers() {
    return parsers;
  }

  /**
   * Resolves a relative path inside the folder, enforcing the boundary.
   *
   * @param name relative file or subfolder name.
   */
  public Path resolve(String name) {
    try {
      Path relative = Path.of(name);
      // Normalizing first collapses .. segments, e.g. sub/../x.yml resolves to x.yml inside the
      // folder, while ../x.yml ends up outside and is rejected.
      Path resolved = dataFolder.resolve(relative).normalize();
      // Path.startsWith compares whole name elements, so a sibling folder that shares a name
      // prefix fails the check; the folder itself, reached from an empty name or a dot, is
      // rejected too.
      if (relative.isAbsolute()
          || name.startsWith("/")
          || name.startsWith("\\")
          || !resolved.startsWith(dataFolder)
          || resolved.equals(dataFolder)) {
        throw new IllegalArgumentException("'" + name + "' is not a path inside the plugin folder");
      }
      return resolved;
    } catch (InvalidPathException invalid) {
      throw new IllegalArgumentException("'" + name + "' is not a valid path: " + invalid.getReason(), invalid);
    }
  }

  /**
   * Copies the default resource to the folder when it does not exist. Never overwrites user files.
   *
   * @param name path relative to both the resources and the folder
   * @return {@code true} when it was created, {@code false} when it already existed or the default
   *     does not exist
   */
  public boolean saveDefault(String name) {
    Path target = resolve(name);
    // An existing target returns false before the resource is opened, so user edits are never
    // replaced.
    if (Files.exists(target)) {
      return false;
    }
    // try-with-resources accepts a null resource and skips close, and the null check then returns
    // false.
    try (InputStream input = resources.apply(name)) {
      if (input == null) {
        return false;
      }
      // Creates any intermediate folders for nested names such as sub/x.yml.
      Files.createDirectories(target.getParent());
      AtomicFiles.write(target, new String(input.readAllBytes(), StandardCharsets.UTF_8));
      return true;
    } catch (IOException failure) {
      throw new UncheckedIOException("Unable to copy the default " + name + " to the plugin folder", failure);
    }
  }

  /**
   * Reads a file as UTF-8 text.
   *
   * @param name relative path inside the plugin folder.
   */
  public Result<ConfigDocument> read(String name) {
    Path file = resolve(name);
    try {
      // The size is checked before reading, e.g. a 5 MiB file fails without being loaded; a
      // missing file makes Files.size throw NoSuchFileException.
      if (Files.size(file) > MAX_BYTES) {
        return Result.failure(
            Issue.error("config.file-too-large", "max", String.valueOf(MAX_BYTES))
                .at(Issue.Location.of(name, "")));
      }
      return ConfigDocument.parse(name, decode(Files.readAllBytes(file)));
    } catch (NoSuchFileException missing) {
      return Result.failure(Issue.error("config.missing-file").at(Issue.Location.of(name, "")));
    } catch (CharacterCodingException encoding) {
      return Result.failure(
          Issue.error("config.unreadable-file", "reason", "the file is not valid UTF-8")
              .at(Issue.Location.of(name, "")));
    } catch (IOException failure) {
      return Result.failure(
          Issue.error("config.unreadable-file", "reason", String.valueOf(failure))
              .at(Issue.Location.of(name, "")));
    }
  }

  /**
   * Reads the default resource without copying it to disk, used by the completion diff.
   */
  public Result<ConfigDocument> readDefault(String name) {
    try (InputStream input = resources.apply(name)) {
      if (input == null) {
        return Result.failure(Issue.error("config.missing-default").at(Issue.Location.of(name, "")));
      }
      // A stream has no known size, so at most one byte past the cap is read: getting 4194305
      // bytes shows the resource is too large. The min guards the int cast.
      byte[] bytes = input.readNBytes((int) Math.min(MAX_BYTES + 1, Integer.MAX_VALUE));
      if (bytes.length > MAX_BYTES) {
        return Result.failure(
            Issue.error("config.file-too-large", "max", String.valueOf(MAX_BYTES))
                .at(Issue.Location.of(name, "")));
      }
      return ConfigDocument.parse(name, decode(bytes));
    } catch (IOException failure) {
      return Result.failure(
          Issue.error("config.unreadable-file", "reason", String.valueOf(failure))
              .at(Issue.Location.of(name, "")));
    }
  }

  /**
   * Full pipeline: copy the default if needed, read, parse, and bind.
   *
   * @param schema model schema
   * @return model or failure
   */
  public <T> Result<T> load(String name, ConfigSchema<T> schema) {
    // Its result is ignored; when neither the file nor a default exists, read reports
    // config.missing-file.
    saveDefault(name);
    return read(name).flatMap(document -> document.bind(schema, parsers));
  }

  /**
   * Writes a file as UTF-8, atomically.
   *
   * @param name target path.
   * @param content UTF-8 content.
   */
  public void write(String name, String content) {
    try {
      AtomicFiles.write(resolve(name), content);
    } catch (IOException failure) {
      throw new UncheckedIOException("Unable to write " + name, failure);
    }
  }

  /**
   * Archives a user file.
   *
   * @param name file to archive.
   * @return relative path of the archive, with forward slashes.
   */
  public String archive(String name) {
    try {
      Path archive = AtomicFiles.archive(resolve(name), clock);
      // Made relative to the folder, with backslashes turned into forward slashes so the result
      // looks the same on every platform.
      return dataFolder.relativize(archive).toString().replace('\\', '/');
    } catch (IOException failure) {
      throw new UncheckedIOException("Unable to archive " + name, failure);
    }
  }

  /**
   * Diff between the user file and the shipped default.
   *
   * @param name relative path of the file to compare.
   */
  public Result<ConfigDiff> diff(String name) {
    // The default is read only after the user file was read, so both must succeed to produce a
    // diff.
    return read(name)
        .flatMap(file -> readDefault(name).map(defaults -> ConfigDiff.compare(file, defaults)));
  }

  // a leading UTF-8 BOM is skipped; malformed input is reported
  private static String decode(byte[] bytes) throws CharacterCodingException {
    // The UTF-8 byte order mark EF BB BF is skipped, e.g. the bytes EF BB BF 61 decode to a.
    int start = bytes.length >= 3
            && (bytes[0] & 0xFF) == 0xEF
            && (bytes[1] & 0xFF) == 0xBB
            && (bytes[2] & 0xFF) == 0xBF
        ? 3
        : 0;
    // REPORT makes the decoder throw CharacterCodingException on bad bytes instead of substituting
    // them, and read turns that into config.unreadable-file.
    return StandardCharsets.UTF_8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes, start, bytes.length - start))
        .toString();
  }
}
