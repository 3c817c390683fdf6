/*
 * Keeps the agent's key pair and its pairing with a proxy on disk, and holds the active pairing in
 * memory. load rebuilds the pairing from both files at start, paired writes the link file after a
 * pairing succeeds, and unpair deletes both files. In every case the link key is derived from the
 * agent's own key pair and the proxy's public key rather than read from disk. All writers are
 * synchronized on the instance, while pairing() reads the volatile field without locking, so a
 * reader sees either the old pairing or the new one whole.
 */
package com.draronia.fleetview.agent;

import com.draronia.fleetview.protocol.Base64Url;
import com.draronia.fleetview.protocol.ServerNames;
import com.draronia.fleetview.protocol.crypto.Fingerprints;
import com.draronia.fleetview.protocol.crypto.KeyFiles;
import com.draronia.fleetview.protocol.crypto.LinkKeys;
import com.draronia.fleetview.protocol.crypto.X25519;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The key files of the agent.
 *
 * <p>{@code keys/agent.key} holds the key pair of the agent. It is created when first needed.
 *
 * <p>{@code keys/link.key} appears with the pairing. It holds the server name, the address of
 * the proxy, the public key of the proxy and the pairing time; the link key is derived from both
 * sides' keys when the file is read. Unpairing deletes both files.
 */
public final class AgentKeys {

    /** The line of a paired agent. */
    public record Pairing(
            String server,
            ProxyAddress address,
            byte[] proxyKey,
            byte[] linkKey,
            Instant pairedAt
    ) {

        /** The fingerprint of the key of the proxy. */
        public String proxyFingerprint() {
            return Fingerprints.of(proxyKey);
        }

        /** The public key of the proxy. */
        @Override
        public byte[] proxyKey() {
            // Returns a copy, so a caller cannot alter the array the record holds.
            return proxyKey.clone();
        }

        /** The link key shared with the proxy. */
        @Override
        public byte[] linkKey() {
            return linkKey.clone();
        }

        /**
         * Two pairings are equal when the server and the proxy key match; address, link key and
         * time are ignored. hashCode uses only the server, so equal pairings always hash alike.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Pairing pairing
                    && server.equals(pairing.server)
                    && Arrays.equals(proxyKey, pairing.proxyKey);
        }

        @Override
        public int hashCode() {
            return server.hashCode();
        }

        /** The representation omits the keys. */
        @Override
        public String toString() {
            return "Pairing[server=" + server + ", proxy=" + address + "]";
        }
    }

    private final Path agentFile;
    private final Path linkFile;
    private final Consumer<String> warn;

    /**
     * Null while unpaired. load, paired and unpair only ever replace it whole.
     */
    private volatile @Nullable Pairing pairing;

    public AgentKeys(Path dataFolder, Consumer<String> warn) {
        Path keys = dataFolder.resolve("keys");
        this.agentFile = keys.resolve("agent.key");
        this.linkFile = keys.resolve("link.key");
        this.warn = warn;
    }

    /** Reads the keys already on disk; without both files the agent is not paired. */
    public synchronized void load() throws IOException {
        // Both files are required: a link file alone has no private key to derive from, and an
        // agent key alone means no pairing yet.
        if (!linkFile.toFile().isFile() || !agentFile.toFile().isFile()) {
            pairing = null;
            return;
        }
        X25519.RawKeyPair own = KeyFiles.loadOrCreate(agentFile, warn);
        Map<String, String> values = KeyFiles.read(linkFile);
        KeyFiles.restrict(linkFile, warn);

        String server = values.getOrDefault("server", "");
        Optional<ProxyAddress> address = ProxyAddress.parse(values.getOrDefault("address", ""));
        Optional<byte[]> proxyKey = Base64Url.decode(values.get("proxy"), X25519.KEY_LENGTH, X25519.KEY_LENGTH);
        // A missing or malformed server, address or proxy key invalidates the whole file. The
        // caller learns it through the IOException, and the field keeps its earlier value because
        // it is assigned only below.
        if (!ServerNames.isValid(server) || address.isEmpty() || proxyKey.isEmpty()) {
            throw new IOException("keys/link.key is invalid: pair the agent again");
        }

        // A missing paired-at falls back to 0, so the pairing time reads as the Unix epoch itself;
        // one that is not a number invalidates the file like the values above.
        Instant pairedAt;
        try {
            pairedAt = Instant.ofEpochMilli(Long.parseLong(values.getOrDefault("paired-at", "0")));
        } catch (NumberFormatException invalid) {
            throw new IOException("keys/link.key is invalid: pair the agent again", invalid);
        }
        // The server is stored in its canonical form.
        pairing = new Pairing(ServerNames.canonical(server), address.get(), proxyKey.get(),
                LinkKeys.derive(own.privateKey(), own.publicKey(), proxyKey.get()), pairedAt);
    }

    /** The public key of the agent, sent to the proxy at the pairing. */
    public synchronized byte[] publicKey() throws IOException {
        return KeyFiles.loadOrCreate(agentFile, warn).publicKey();
    }

    /** Keeps a freshly made pairing. */
    public synchronized void paired(String server, ProxyAddress address, byte[] proxyKey,
            Instant at) throws IOException {
        // Loading or creating the key pair here means a pairing made before publicKey was ever
        // called still has a private key to derive with.
        X25519.RawKeyPair own = KeyFiles.loadOrCreate(agentFile, warn);
        // A TreeMap iterates in key order, so the entries are handed to the writer sorted by name.
        Map<String, String> values = new TreeMap<>();
        values.put("server", server);
        values.put("address", address.toString());
        values.put("proxy", Base64Url.encode(proxyKey));
        values.put("paired-at", Long.toString(at.toEpochMilli()));
        // The file is written before the field is set, so if the write throws, the previous
        // pairing stays active.
        KeyFiles.write(linkFile, values, warn);

        pairing = new Pairing(server, address, proxyKey,
                LinkKeys.derive(own.privateKey(), own.publicKey(), proxyKey), at);
    }

    /**
     * Drops the line. Returns whether there was anything to drop. The key pair of the agent is
     * deleted too: a new pairing starts from a fresh identity.
     */
    public synchronized boolean unpair() throws IOException {
        // Both deletions run before their results are combined, so the agent key is removed even
        // when no link file existed. The field is cleared only if neither deletion throws.
        boolean link = KeyFiles.delete(linkFile);
        boolean agent = KeyFiles.delete(agentFile);
        pairing = null;
        return link || agent;
    }

    /** The active line, if any. */
    public Optional<Pairing> pairing() {
        return Optional.ofNullable(pairing);
    }
}
