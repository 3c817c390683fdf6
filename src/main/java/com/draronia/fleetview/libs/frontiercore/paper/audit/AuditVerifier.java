/*
 * Rebuilds the hash chain from audit files and reports each line that breaks it as an error issue
 * in a ValidationReport. verify() checks a single file. verifyFolder() orders the daily files by
 * name, checks them as one continuous chain, and can compare the final link with a head hash kept
 * elsewhere. hash() is the same function AuditLog uses to write prev= values, so both sides agree
 * on the link format.
 */
package com.draronia.fleetview.libs.frontiercore.paper.audit;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Verifies the hash chain written by an {@linkplain AuditLog audit log}
 * configured with {@code chained: true}.
 *
 * <p>Each line ends with {@code ... prev=<hash>}, the SHA-256 of the previous line (64
 * zeroes for the first). An altered, dropped or inserted line breaks the chain from that
 * point on.
 *
 * <p><strong>The chain proves integrity only as far as the head hash can be trusted.</strong>
 * An attacker with file access can rewrite the lines and recompute the whole chain into
 * something {@link #verifyFolder} accepts. Keep the head hash, logged at shutdown as
 * "Audit chain head", somewhere the server cannot rewrite, and pass it as
 * {@code verifyFolder(folder, headHashFromElsewhere)}. The chain continues across daily
 * files: the first line of a file links to the last line of the previous one.
 */
public final class AuditVerifier {

    /** The {@code prev=} value of the first event in a chain. */
    public static final String START = "0".repeat(64);

    private static final String MARKER = " prev=";
    /**
     * There is no capture group because names only need to be recognised and sorted, never parsed
     * as dates.
     */
    private static final Pattern FILE = Pattern.compile("audit-\\d{4}-\\d{2}-\\d{2}\\.log");

    private AuditVerifier() {
    }

    /** Verifies one file in isolation; the first line's link is not checked. */
    public static ValidationReport verify(final Path file) throws IOException {
        final List<Issue> issues = new ArrayList<>();
        check(file, Files.readAllLines(file, StandardCharsets.UTF_8), null, false, issues);
        return ValidationReport.of(issues);
    }

    /**
     * Verifies every {@code audit-*.log} file under a folder as one chain, in date order.
     *
     * @param headHash the hash recorded out of reach (for example written to another
     *                 server's file); {@code null} to skip that check
     */
    public static ValidationReport verifyFolder(final Path folder, final @Nullable String headHash)
            throws IOException {
        // Keys are file names. The date in them is fixed-width, year first, so the TreeMap's
        // string order is date order.
        final TreeMap<String, Path> files = new TreeMap<>();
        try (final DirectoryStream<Path> entries = Files.newDirectoryStream(folder, "audit-*.log")) {
            for (final Path entry : entries) {
                if (FILE.matcher(entry.getFileName().toString()).matches()) {
                    files.put(entry.getFileName().toString(), entry);
                }
            }
        }
        final List<Issue> issues = new ArrayList<>();
        @Nullable String previous = null;
        boolean first = true;
        for (final Path file : files.values()) {
            final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            // For the first file with any lines, the first link is not checked. Older files may
            // already have been deleted by retention, leaving nothing to compare it with.
            check(file, lines, previous, !first, issues);
            // An empty file neither moves previous nor clears first, so the chain runs straight
            // from the file before it to the file after it.
            if (!lines.isEmpty()) {
                previous = lines.getLast();
                first = false;
            }
        }
        // previous is the last line of the last non-empty file, or null when there are none, in
        // which case the expected head is START. This matches what AuditLog logs at close as
        // hash(lastLine).
        if (headHash != null && !headHash.equals(hash(previous))) {
            final String last = files.isEmpty() ? "" : files.lastKey();
            issues.add(Issue.error("audit.head-mismatch").at(Issue.Location.of(last, "")));
        }
        return ValidationReport.of(issues);
    }

    /**
     * @param before the line preceding the first line, or {@code null} for none
     * @param checkFirst when true the first line is compared against {@code before} too
     *                   (continuing a chain across a file boundary)
     */
    private static void check(final Path file, final List<String> lines, final @Nullable String before,
                              final boolean checkFirst, final List<Issue> issues) {
        final String name = file.getFileName().toString();
        @Nullable String previous = before;
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            // lastIndexOf takes the final " prev=" on the line, so event text that happens to
            // contain the marker earlier does not shift where the hash is read.
            final int marker = line.lastIndexOf(MARKER);
            final Issue.Location location = new Issue.Location(name, "", i + 1, 1);
            if (marker < 0) {
                issues.add(Issue.error("audit.unchained-line").at(location));
            } else if ((i > 0 || checkFirst)
                    && !line.substring(marker + MARKER.length()).equals(hash(previous))) {
                issues.add(Issue.error("audit.broken-chain", "line", String.valueOf(i + 1)).at(location));
            }
            // Every line, including one without a marker, becomes the predecessor, so the next
            // line must link to it as written.
            previous = line;
        }
    }

    /** The {@code prev=} value expected after a line ({@link #START} for no line). */
    public static String hash(final @Nullable String line) {
        if (line == null) {
            return START;
        }
        try {
            // The result is 64 lowercase hex characters, the same length and form as START.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(line.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is required by every Java platform", impossible);
        }
    }
}
