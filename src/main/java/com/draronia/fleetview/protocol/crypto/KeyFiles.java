/*
 * Keeps small key files of name=value lines. loadOrCreate reads the agent's private key, or makes a
 * pair and writes it the first time; write replaces a file atomically; read parses one back; both
 * limit the file to its owner and tell the warning callback why when the file system cannot.
 * delete says whether a file was there to remove.
 */
package com.draronia.fleetview.protocol.crypto;

import com.draronia.fleetview.libs.frontiercore.config.AtomicFiles;
import com.draronia.fleetview.protocol.Base64Url;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

/** The key files on disk. */
public final class KeyFiles {

    private KeyFiles() {}

    /** The key pair kept in {@code file}, made and written when the file does not exist yet. */
    public static X25519.RawKeyPair loadOrCreate(Path file, Consumer<String> warn) throws IOException {
        if (Files.isRegularFile(file)) {
            byte[] privateKey = Base64Url.decode(read(file).get("private"), X25519.KEY_LENGTH, X25519.KEY_LENGTH)
                    .orElseThrow(() -> new IOException(file.getFileName() + " holds no valid private key"));
            restrict(file, warn);
            return X25519.pair(privateKey);
        }
        X25519.RawKeyPair pair = X25519.generate(new SecureRandom());
        Map<String, String> values = new TreeMap<>();
        values.put("private", Base64Url.encode(pair.privateKey()));
        values.put("public", Base64Url.encode(pair.publicKey()));
        write(file, values, warn);
        return pair;
    }

    /** The name=value lines of a file; blank lines and lines starting with # are skipped. */
    public static Map<String, String> read(Path file) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int equals = text.indexOf('=');
            if (equals < 1) {
                throw new IOException(file.getFileName() + " has a line that is not name=value");
            }
            values.put(text.substring(0, equals).trim(), text.substring(equals + 1).trim());
        }
        return values;
    }

    /** Replaces {@code file} with the values, one name=value line each, readable by its owner only. */
    public static void write(Path file, Map<String, String> values, Consumer<String> warn) throws IOException {
        StringBuilder text = new StringBuilder();
        values.forEach((name, value) -> text.append(name).append('=').append(value).append('\n'));
        AtomicFiles.write(file, text.toString());
        restrict(file, warn);
    }

    /** Lets only the owner read and write {@code file}; where that cannot be done, says why. */
    public static void restrict(Path file, Consumer<String> warn) {
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException notPosix) {
            warn.accept(file.getFileName() + ": the file system has no owner-only permissions");
        } catch (IOException failure) {
            warn.accept(file.getFileName() + ": " + failure.getMessage());
        }
    }

    /** Removes {@code file}; returns whether it existed. */
    public static boolean delete(Path file) throws IOException {
        return Files.deleteIfExists(file);
    }
}
