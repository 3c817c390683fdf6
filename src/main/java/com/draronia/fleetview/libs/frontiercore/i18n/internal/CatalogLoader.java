/*
 * Assembles per-language translation maps from three layers: core catalogues read through this
 * class's own class loader, the consumer's bundled files fetched through the `resources` function,
 * and YAML files in the server's `messages` folder. `load` reads each layer, copies missing
 * bundled files to disk before listing that folder, then merges key by key with later layers
 * overriding earlier ones. Read and parse problems in the bundled and server layers become issues
 * in the returned report, while a missing core catalogue or a failure to list or copy files
 * throws. A server file that fails this time can keep the catalogue given as `previous`.
 */
package com.draronia.fleetview.libs.frontiercore.i18n.internal;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.config.AtomicFiles;
import com.draronia.fleetview.libs.frontiercore.config.ConfigDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Builds the translation catalogue for the requested languages.
 *
 * <p>The languages are the consumer's to choose: the loader only ships and
 * merges what it is given. Frontier Core's own chrome keys
 * ({@code frontiercore.*}) ship inside the jar for English and French, so shared
 * UI works before the consumer has translated anything. Consumer catalogues
 * overlay key-by-key onto both, and any server-side file overrides the bundled one.
 */
public final class CatalogLoader {

    /**
     * The last fallback language in Messages, and always present in the set `load` returns.
     */
    public static final String FALLBACK = "en";

    /** The languages Frontier Core itself ships chrome for. */
    public static final List<String> CORE_LANGUAGES = List.of(FALLBACK, "fr");

    private static final String CORE_FOLDER = "frontiercore/messages/";
    /**
     * Matched against lowercased file names: "FR.yml" is taken as "fr", while "en_us.yml" is
     * ignored.
     */
    private static final Pattern LANGUAGE_FILE = Pattern.compile("[a-z]{2,3}\\.yml");

    private final Path folder;
    private final Function<String, @Nullable InputStream> resources;

    public record Loaded(
            Map<String, Map<String, Object>> catalogs,
            ValidationReport report
    ) {
    }

    public CatalogLoader(Path dataFolder, Function<String, @Nullable InputStream> resources) {
        // Server catalogues sit in a `messages` subfolder, mirroring the `messages/<language>.yml`
        // resource names.
        this.folder = dataFolder.resolve("messages");
        this.resources = resources;
    }

    /**
     * Load every catalogue: Frontier Core's own, then the consumer's bundled
     * ones, then the server's files, each overlaying the previous. Problems with
     * bundled or server catalogues are collected in the report rather than thrown.
     * A server file that fails to load keeps its previous in-memory version.
     *
     * @param previous catalogues from the last successful load; consulted only
     *                 when the file on disk fails this time
     */
    public Loaded load(List<String> bundledLanguages, Map<String, Map<String, Object>> previous) {
        List<Issue> issues = new ArrayList<>();

        Map<String, Map<String, Object>> core = new LinkedHashMap<>();
        for (String language : CORE_LANGUAGES) {
            // Core catalogues are reread from the jar on every load; a missing one throws
            // IllegalStateException instead of being reported.
            core.put(language, coreCatalog(language));
        }

        // A missing or malformed bundled catalogue is reported, not thrown. Each
        // language is also copied to disk when no file exists there yet.
        Map<String, Map<String, Object>> fromJar = new LinkedHashMap<>();
        for (String language : bundledLanguages) {
            String resource = "messages/" + language + ".yml";
            Result<Map<String, Object>> bundled = readResource(resource);
            issues.addAll(bundled.issues());
            bundled.asOptional().ifPresent(value -> fromJar.put(language, value));
            // Runs before the folder is listed, so a freshly copied file is read back below as a
            // server catalogue of this same load; the copy is tried even when the bundled read
            // failed and writes nothing if the resource is absent.
            copyIfMissing(resource, language);
        }

        // What ships must always exist; what exists on the server overrides it.
        Set<String> languages = new LinkedHashSet<>(List.of(FALLBACK));
        languages.addAll(CORE_LANGUAGES);
        languages.addAll(bundledLanguages);

        // On disk, a broken file is reported rather than fatal: the other
        // languages still load around it.
        Map<String, Map<String, Object>> fromServer = new LinkedHashMap<>();
        // A TreeSet, so server languages arrive alphabetically; a listing failure throws
        // UncheckedIOException instead of becoming an issue.
        Set<String> onServer = serverLanguages();
        for (String language : onServer) {
            languages.add(language);
            String key = "messages/" + language + ".yml";
            Path file = folder.resolve(language + ".yml");
            Result<Map<String, Object>> catalog = readFile(file, key);
            issues.addAll(catalog.issues());
            if (catalog.isOk()) {
                fromServer.put(language, catalog.value());
                continue;
            }
            // The previous version is kept below; note that in the report.
            if (previous.containsKey(language)) {
                // Added only when a previous version exists; on a first load a broken server file
                // just drops out, leaving core and bundled entries.
                issues.add(Issue.warning("i18n.kept-previous", "language", language)
                        .at(Issue.Location.of(key, "")));
            }
        }

        // A server file that failed to load keeps its previous catalogue.
        Map<String, Map<String, Object>> catalogs = new LinkedHashMap<>();
        for (String language : languages) {
            // All three conditions matter: a broken de.yml with a previous de catalogue keeps that
            // previous map whole, old core and bundled entries included, while a language absent
            // from the folder is rebuilt from core and bundled sources.
            if (!fromServer.containsKey(language) && previous.containsKey(language) && onServer.contains(language)) {
                catalogs.put(language, previous.get(language));
                continue;
            }
            // Overlay order is core, then bundled, then server, so for a key in all three the
            // server value wins; a language found in none of them yields an empty map.
            Map<String, Object> merged = new LinkedHashMap<>(core.getOrDefault(language, Map.of()));
            // Consumer bundled catalogue is the baseline; server-side file overrides.
            merged.putAll(fromJar.getOrDefault(language, Map.of()));
            merged.putAll(fromServer.getOrDefault(language, Map.of()));
            catalogs.put(language, Collections.unmodifiableMap(merged));
        }

        return new Loaded(Collections.unmodifiableMap(catalogs), ValidationReport.of(issues));
    }

    /**
     * Builds the core layer alone, as `load` does, for Messages to use before its first load.
     */
    public static Map<String, Map<String, Object>> coreCatalogs() {
        Map<String, Map<String, Object>> catalogs = new LinkedHashMap<>();
        for (String language : CORE_LANGUAGES) {
            catalogs.put(language, coreCatalog(language));
        }
        return Collections.unmodifiableMap(catalogs);
    }

    private Set<String> serverLanguages() {
        Set<String> languages = new TreeSet<>();
        if (!Files.isDirectory(folder)) {
            return languages;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.yml")) {
            for (Path file : files) {
                String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                if (LANGUAGE_FILE.matcher(name).matches()) {
                    // Strips the four-character ".yml" suffix, so "fr.yml" gives "fr".
                    languages.add(name.substring(0, name.length() - 4));
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Unable to list " + folder, failure);
        }
        return languages;
    }

    private void copyIfMissing(String resource, String language) {
        Path target = folder.resolve(language + ".yml");
        // An existing file is never overwritten, so server edits survive restarts and newer
        // bundled files do not replace them.
        if (Files.exists(target)) {
            return;
        }
        try (InputStream input = resources.apply(resource)) {
            if (input != null) {
                // The resource is decoded as UTF-8 and written through AtomicFiles.
                AtomicFiles.write(target, new String(input.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Unable to copy " + resource + " to the plugin folder", failure);
        }
    }

    private Result<Map<String, Object>> readResource(String resource) {
        try (InputStream input = resources.apply(resource)) {
            if (input == null) {
                return Result.failure(Issue.error("i18n.missing-bundled-catalog")
                        .at(Issue.Location.of(resource, "")));
            }
            // Read fully as UTF-8 before parsing; parse problems come back as issues in the
            // Result.
            return parse(resource, new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException failure) {
            return Result.failure(Issue.error("config.unreadable-file", "reason", String.valueOf(failure))
                    .at(Issue.Location.of(resource, "")));
        }
    }

    private static Result<Map<String, Object>> readFile(Path file, String resource) {
        try {
            // Files.readString throws an IOException subclass on bytes that are not valid UTF-8,
            // so such a file is reported as unreadable.
            return parse(resource, Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException failure) {
            return Result.failure(Issue.error("config.unreadable-file", "reason", String.valueOf(failure))
                    .at(Issue.Location.of(resource, "")));
        }
    }

    private static Map<String, Object> coreCatalog(String language) {
        String resource = CORE_FOLDER + language + ".yml";
        // Uses this class's own class loader, not `resources`, so core catalogues come from the
        // library jar whatever the consumer supplies.
        try (InputStream input = CatalogLoader.class.getClassLoader().getResourceAsStream(resource)) {
            if (input == null) {
                throw new IllegalStateException("The Frontier Core catalogue " + resource + " is missing from the jar");
            }
            return parse(resource, new String(input.readAllBytes(), StandardCharsets.UTF_8)).orElseThrow();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * Reads a catalogue's leaves: lists become lists of strings, map values are
     * skipped, other values become strings, and null becomes an empty string.
     */
    static Result<Map<String, Object>> parse(String resource, String content) {
        // Keeps only leaf values: true becomes "true", [1, null] becomes ["1", ""], and map values
        // are skipped; the resulting map is unmodifiable.
        return ConfigDocument.parse(resource, content).map(document -> {
            Map<String, Object> entries = new LinkedHashMap<>();
            document.leaves().forEach((key, value) -> {
                if (value instanceof List<?> list) {
                    entries.put(key, list.stream().map(item -> item == null ? "" : String.valueOf(item)).toList());
                } else if (!(value instanceof Map)) {
                    entries.put(key, value == null ? "" : String.valueOf(value));
                }
            });
            return Collections.unmodifiableMap(entries);
        });
    }
}
