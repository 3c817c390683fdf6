/*
 * Loads catalogues through Messages as the runtime does: Frontier Core's own, the plugin's bundled
 * ones, then the server's files, where a server file overrides the bundled one and a broken server
 * file keeps the catalogue it had.
 */
package com.draronia.fleetview.libs.frontiercore.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Messages against a temporary server folder and a resource lookup that serves one bundled
 * English catalogue. The first test loads into an empty folder, expecting the bundled file to be
 * copied out and served, then rewrites that copy and reloads the same Messages so the server text
 * wins. The second writes a server file before any load, then breaks its YAML. The reload must
 * then report a syntax error followed by a kept-previous notice, and keep serving the earlier
 * text.
 */
class TranslationLoadingTest {

    private static final MessageKey GREETING = MessageKey.of("greeting");
    private static final LanguageSettings ENGLISH = new LanguageSettings("en", false);

    @TempDir
    Path folder;

    /**
     * The resource lookup answers only messages/en.yml, with a single greeting line, and gives
     * null for any other name, so English is the only bundled plugin catalogue.
     */
    private Messages messages() {
        return new Messages(folder, name -> name.equals("messages/en.yml")
                ? new ByteArrayInputStream("greeting: \"Hello from the jar\"\n".getBytes(StandardCharsets.UTF_8))
                : null, Log.of(Logger.getLogger("test")));
    }

    @Test
    void theBundledCatalogueIsCopiedAndTheServerFileOverridesIt() throws IOException {
        Messages messages = messages();
        // The folder starts empty, so this load has no server file to read; it is expected to copy
        // the bundled catalogue out and report no issues.
        assertTrue(messages.load(ENGLISH, List.of("en")).isEmpty());
        assertEquals("Hello from the jar", messages.plain("en", GREETING));
        assertTrue(Files.isRegularFile(folder.resolve("messages/en.yml")));
        // Frontier Core's own keys are there beside the plugin's.
        assertEquals("2 min 5 s", messages.duration("en", java.time.Duration.ofSeconds(125)));

        Files.writeString(folder.resolve("messages/en.yml"), "greeting: \"Hello from the server\"\n");
        messages.load(ENGLISH, List.of("en"));
        assertEquals("Hello from the server", messages.plain("en", GREETING));
    }

    @Test
    void aBrokenServerFileKeepsThePreviousCatalogue() throws IOException {
        Messages messages = messages();
        // No load has run yet to create the messages folder, so the test makes it before writing
        // the server file.
        Files.createDirectories(folder.resolve("messages"));
        Files.writeString(folder.resolve("messages/en.yml"), "greeting: \"Hello from the server\"\n");
        messages.load(ENGLISH, List.of("en"));

        Files.writeString(folder.resolve("messages/en.yml"), "greeting: [unclosed\n");
        ValidationReport report = messages.load(ENGLISH, List.of("en"));
        assertEquals(List.of("config.syntax-error", "i18n.kept-previous"),
                report.issues().stream().map(Issue::key).toList());
        assertEquals("Hello from the server", messages.plain("en", GREETING));
    }
}
