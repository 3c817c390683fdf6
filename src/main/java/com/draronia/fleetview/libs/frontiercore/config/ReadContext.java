/*
 * Carries the state that every ConfigNode of one file shares: the file name and root mapping used
 * for locations, the parsers and renames used while reading, and the growing list of issues those
 * nodes record.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.config.internal.YamlValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Per-file reading state: the issues the nodes below it gather as they read. */
final class ReadContext {

    final String file;
    final YamlValue.Mapping root;
    final ValueParsers parsers;
    final Map<String, String> renames;
    private final List<Issue> issues = new ArrayList<>();

    ReadContext(String file, YamlValue.Mapping root, ValueParsers parsers, Map<String, String> renames) {
        this.file = file;
        this.root = root;
        this.parsers = parsers;
        // The renames are copied, so later changes to the caller's map do not affect lookups.
        this.renames = Map.copyOf(renames);
    }

    /**
     * Synchronized so nodes read from several threads can add issues at once; report takes the
     * same lock, so it never builds from a list that is still changing.
     */
    synchronized void add(Issue issue) {
        issues.add(issue);
    }

    synchronized ValidationReport report() {
        return ValidationReport.of(issues);
    }
}
