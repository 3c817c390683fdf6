/*
 * Reads config files through ConfigDocument and a schema as the plugins do: unknown keys with their
 * suggestion, a bad value reported on its own node, defaults for absent values, the
 * config-version check, and anchors and merges.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.config.internal.YamlReader;
import com.draronia.fleetview.libs.frontiercore.config.internal.YamlValue;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each test reads YAML text through the same schema and checks the value or the issues it gives.
 */
class ConfigReadingTest {

    record Settings(int port, Duration interval, boolean debug) {}

    /**
     * closed names the only keys allowed at the root. Port defaults to 25565 and must lie in
     * 1..65535, interval defaults to 5 seconds, debug to false, and the expected config-version is
     * 2.
     */
    private static final ConfigSchema<Settings> SCHEMA = ConfigSchema.<Settings>of(root -> {
        root.closed("config-version", "port", "interval", "debug");
        return new Settings(root.get("port").integer(25565, 1, 65535),
                root.get("interval").duration(Duration.ofSeconds(5)), root.get("debug").bool(false));
    }).version(2).build();

    /**
     * Parse and bind issues both end up in the returned Result.
     */
    private static Result<Settings> read(String yaml) {
        return ConfigDocument.parse("config.yml", yaml).flatMap(document -> document.bind(SCHEMA, new ValueParsers()));
    }

    /**
     * Fails with the full issue list unless there is exactly one issue, then returns it.
     */
    private static Issue only(Result<Settings> result) {
        assertEquals(1, result.issues().size(), result.issues().toString());
        return result.issues().getFirst();
    }

    @Test
    void unknownKeysAreWarnedWithTheClosestKnownKey() {
        // "prot" is close to "port" and gets a suggestion with its line. "whatever" is close to no
        // key and gets the plain warning. Neither is an error.
        Issue typo = only(read("config-version: 2\nprot: 80\n"));
        assertEquals("config.unknown-key-suggestion", typo.key());
        assertEquals(Map.of("key", "prot", "suggestion", "port"), typo.placeholders());
        assertEquals(2, typo.location().orElseThrow().line());

        Issue stranger = only(read("config-version: 2\nwhatever: 1\n"));
        assertEquals("config.unknown-key", stranger.key());
        assertFalse(read("config-version: 2\nprot: 80\n").hasErrors());
    }

    @Test
    void aBadValueIsAnErrorOnItsNode() {
        // Both errors come from one read, each with its own path, and the port error with its
        // line. 70000 exceeds 65535, and "yes" is not taken as a boolean.
        Result<Settings> result = read("config-version: 2\nport: 70000\ndebug: yes\n");
        assertTrue(result.hasErrors());
        Map<String, Issue.Location> errors = new java.util.HashMap<>();
        result.report().errors().forEach(issue -> errors.put(issue.key(), issue.location().orElseThrow()));
        assertEquals(java.util.Set.of("config.out-of-range", "config.invalid-boolean"), errors.keySet());
        assertEquals("port", errors.get("config.out-of-range").path());
        assertEquals(2, errors.get("config.out-of-range").line());
        assertEquals("debug", errors.get("config.invalid-boolean").path());
    }

    @Test
    void absentValuesTakeTheirDefaults() {
        // "1m" reads as one minute. The absent port and debug take their defaults without any
        // issue.
        Result<Settings> result = read("config-version: 2\ninterval: 1m\n");
        assertTrue(result.issues().isEmpty());
        assertEquals(new Settings(25565, Duration.ofMinutes(1), false), result.value());
    }

    @Test
    void theConfigVersionIsComparedWithTheSchema() {
        // A missing version, an older one (1 of 2, with both in the placeholders) and a newer one
        // each give one issue. An older version warns but is not an error.
        assertEquals("config.missing-version", only(read("port: 80\n")).key());
        Issue outdated = only(read("config-version: 1\n"));
        assertEquals("config.outdated-version", outdated.key());
        assertEquals(Map.of("found", "1", "expected", "2"), outdated.placeholders());
        assertEquals("config.newer-version", only(read("config-version: 3\n")).key());
        assertFalse(read("config-version: 1\n").hasErrors());
    }

    @Test
    void anchorsAndMergesAreSharedThroughEachOther() {
        // top merges mid, which merges base, so port reaches top through two merges.
        Map<String, Object> leaves = ConfigDocument.parse("config.yml", """
                base: &base {port: 80}
                mid: &mid {<<: *base, debug: true}
                top: {<<: *mid, interval: 1m}
                """).orElseThrow().leaves();
        assertEquals(java.util.Set.of("port", "debug", "interval"), leaves.keySet().stream()
                .filter(key -> key.startsWith("top.")).map(key -> key.substring(4)).collect(java.util.stream.Collectors.toSet()));

        // Both aliases of one anchor give the same node instance, not two copies.
        YamlValue.Mapping root = YamlReader.read("config.yml", "a: &a [1, 2]\nb: *a\nc: *a\n").value();
        assertSame(root.entries().get("b"), root.entries().get("c"));
    }
}
