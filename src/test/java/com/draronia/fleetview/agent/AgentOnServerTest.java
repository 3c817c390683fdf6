/*
 * The plugin as the stand-in server runs it: its start, status while unpaired, the refusals of
 * pair, unpair, an admin reload of a broken config, and the stop on a config with errors.
 */
package com.draronia.fleetview.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.draronia.fleetview.protocol.crypto.X25519;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs the plugin in an OnStandInServer opened in try-with-resources, so closing the
 * resource ends the server even when an assertion fails.
 */
class AgentOnServerTest {

    /**
     * Four groups of four letters, the 16-character form pair accepts; the test below shows that
     * "ABCD" alone is refused.
     */
    private static final String CODE = "ABCD-EFGH-IJKL-MNOP";

    /**
     * JUnit gives each test a new empty directory, so every start finds no files from an earlier
     * test.
     */
    @TempDir
    Path folder;

    @Test
    void theStartWritesTheFilesAndRegistersTheCommands() throws Exception {
        // start returns the same instance, which lets construction and start share one
        // try-with-resources statement.
        try (OnStandInServer on = new OnStandInServer(folder).start()) {
            assertTrue(on.agent.isEnabled());
            for (String file : List.of("config.yml", "messages/en.yml", "messages/fr.yml")) {
                assertTrue(Files.isRegularFile(on.pluginFolder.resolve(file)), file);
            }
            // With no subcommand, admin answers with the one-line list of its subcommands.
            assertEquals(List.of("Admin commands: reload, validate, diagnostics, debug, config"),
                    on.console("fleetagent admin"));
            List<String> diagnostics = on.console("fleetagent admin diagnostics");
            // Only the header and a key prefix are checked, because the measured value after the
            // prefix is not fixed.
            assertTrue(diagnostics.contains("[fleetview-agent]"), diagnostics.toString());
            assertTrue(diagnostics.stream().anyMatch(line -> line.startsWith("  main-thread-ms-per-tick: ")));
        }
    }

    @Test
    void statusTellsAnUnpairedServer() throws Exception {
        try (OnStandInServer on = new OnStandInServer(folder).start()) {
            assertEquals(List.of("[FleetView] Link: not paired",
                    "[FleetView] This server is not paired: /fleetagent pair <host:port> <code> [server]"),
                    on.console("fva status"));
        }
    }

    @Test
    void pairRefusesPlayersAndBadArguments() throws Exception {
        try (OnStandInServer on = new OnStandInServer(folder).start()) {
            // The reply to a player is awaited as a "[to Alex]" line rather than taken from a
            // return value, as console does.
            on.server.join("Alex", true);
            on.server.runAs("Alex", "fleetagent pair 127.0.0.1:1 " + CODE);
            on.await("[to Alex] [FleetView] Pairing is done from the server console only.");

            // Each console call returns the lines the command printed; the cases go through a bad
            // address, a short code, a bad server name and a fourth argument in turn.
            assertEquals(List.of("[FleetView] nohost is not a host:port address."),
                    on.console("fleetagent pair nohost " + CODE));
            assertEquals(List.of("[FleetView] That is not a pairing code: copy the 16 characters the proxy shows."),
                    on.console("fleetagent pair 127.0.0.1:1 ABCD"));
            assertEquals(List.of("[FleetView] bad.name is not a server name (1 to 64 letters, digits, - or _)."),
                    on.console("fleetagent pair 127.0.0.1:1 " + CODE + " bad.name"));
            assertEquals(List.of("[FleetView] Usage: /fleetagent pair <host:port> <code> [server]"),
                    on.console("fleetagent pair 127.0.0.1:1 " + CODE + " lobby extra"));
            // After every refusal, no pairing has been stored.
            assertTrue(on.agent.keys().pairing().isEmpty());
        }
    }

    @Test
    void unpairErasesThePairingAndTheKeys() throws Exception {
        try (OnStandInServer on = new OnStandInServer(folder).start()) {
            assertEquals(List.of("[FleetView] This server was not paired."), on.console("fleetagent unpair"));
            // Records a pairing directly with a freshly generated public key, so unpair has
            // something to erase without a proxy.
            on.agent.keys().paired("lobby", ProxyAddress.parse("127.0.0.1:7000").orElseThrow(),
                    X25519.generate(new SecureRandom()).publicKey(), Instant.now());
            assertTrue(on.console("fleetagent status").contains("[FleetView] Server lobby, proxy 127.0.0.1:7000"));

            assertEquals(List.of("[FleetView] The pairing and the keys of this server are erased."),
                    on.console("fleetagent unpair"));
            // Unpair must delete both key files, not just forget the pairing in memory.
            assertFalse(Files.exists(on.pluginFolder.resolve("keys/agent.key")));
            assertFalse(Files.exists(on.pluginFolder.resolve("keys/link.key")));
            assertTrue(on.console("fleetagent status").contains("[FleetView] Link: not paired"));
        }
    }

    @Test
    void anAdminReloadOfABrokenConfigReportsItsErrorAndKeepsTheOldOne() throws Exception {
        try (OnStandInServer on = new OnStandInServer(folder).start()) {
            Path config = on.pluginFolder.resolve("config.yml");
            // 5h lies outside the allowed range of 1s to 1m, so the reload must fail.
            Files.writeString(config, Files.readString(config).replace("heartbeat-interval: 5s", "heartbeat-interval: 5h"));
            // The error names the file, the key and its position; the old configuration is kept
            // and the plugin stays enabled.
            assertEquals(List.of("Error: config.yml › heartbeat-interval (line 12, column 21): 5h is outside 1s to 1m",
                    "Reload refused (1 errors, 0 warnings): the previous configuration stays."),
                    on.console("fleetagent admin reload"));
            assertTrue(on.agent.isEnabled());
        }
    }

    @Test
    void aConfigWithErrorsStopsThePlugin() throws Exception {
        // The server is not started yet, so the broken config can be written first and the plugin
        // finds it instead of writing defaults.
        try (OnStandInServer on = new OnStandInServer(folder)) {
            Files.createDirectories(on.pluginFolder);
            Files.writeString(on.pluginFolder.resolve("config.yml"), "config-version: 1\nproxy-url: \"no address\"\n");
            on.start();
            assertFalse(on.agent.isEnabled());
            assertEquals(List.of("Unknown command. Commands: stop, say <text>, join <name>, quit <name>, and the plugins' own."),
                    on.console("fleetagent status"));
        }
    }
}
