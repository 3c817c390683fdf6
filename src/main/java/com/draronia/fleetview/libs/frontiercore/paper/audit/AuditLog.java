/*
 * Writes audit events as lines in one file per UTC day and deletes files older than the retention
 * window. Callers on any thread hand record() a finished line. A single writer thread appends the
 * lines in submission order. That thread alone keeps the day and chain-head state and runs the
 * disk scans. When chaining is on, each line ends with the SHA-256 of the line written before it,
 * and that link crosses day files and restarts by reading the tail of the files on disk. apply()
 * swaps settings at any time. close() flushes the queue, logs the final head hash and stops the
 * thread.
 */
package com.draronia.fleetview.libs.frontiercore.paper.audit;

import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Texts;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Appends business-relevant events to daily {@code audit-YYYY-MM-DD.log} files, with
 * {@linkplain #DEFAULT_RETENTION_DAYS configurable} retention.
 *
 * <p>Disk I/O runs on a dedicated single-thread executor: a disk stall must never freeze
 * the server tick thread. {@link #close()} drains the queue, so events recorded before a
 * shutdown are written. Only the writer thread touches the open file and retention state;
 * {@link #record} is safe to call from any thread.
 *
 * <p>With {@code chained} enabled, each line carries {@code prev=<sha256 of the previous
 * line>} so {@link AuditVerifier} can detect an altered, dropped or inserted event; the
 * chain continues across daily files and process restarts. The final head hash is written
 * to the log at {@link #close() shutdown}, and must be kept out of the server's reach
 * (see {@link AuditVerifier}).
 */
public final class AuditLog implements AutoCloseable {

    /** Audit files are small daily text files; 30 days keeps roughly a month of evidence. */
    public static final int DEFAULT_RETENTION_DAYS = 30;

    /**
     * The capture group isolates the date so it can be parsed. The directory glob "audit-*.log" is
     * wider than this, so other names that fit the glob are skipped here. A name that fits the
     * digits but is not a real calendar date fails LocalDate.parse and is skipped as well.
     */
    private static final Pattern FILE = Pattern.compile("audit-(\\d{4}-\\d{2}-\\d{2})\\.log");

    /** A wedged disk must not keep the server from stopping. */
    private static final Duration CLOSE_TIMEOUT = Duration.ofSeconds(10);

    private final Path folder;
    private final Clock clock;
    private final Log log;
    /**
     * These three are written by apply() on whatever thread reloads settings. They are read by
     * record() callers and by the writer thread, so they are volatile rather than confined like
     * currentDay and lastLine.
     */
    private volatile boolean enabled;
    private volatile int retentionDays;
    private volatile boolean chained;
    /**
     * With one thread, appends run one at a time and in the order record() queued them. The hash
     * chain depends on that order, and it is also why currentDay and lastLine need no locking.
     */
    private final ExecutorService writer;

    /** Writer-thread only: the day whose file and retention are current. */
    private @Nullable LocalDate currentDay;

    /** Writer-thread only: the last line of the open day's file (chain head). */
    private @Nullable String lastLine;

    /** @param threadName assigned to the dedicated writer thread */
    public AuditLog(final Path folder, final String threadName, final Clock clock, final Log log,
                    final AuditSettings settings) {
        this.folder = Objects.requireNonNull(folder, "folder");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.log = Objects.requireNonNull(log, "log");
        this.enabled = settings.enabled();
        this.retentionDays = settings.retentionDays();
        this.chained = settings.chained();
        // A daemon thread does not keep the JVM alive if close() is never called, but queued lines
        // are only guaranteed to be written through close().
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            final Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Retention and chaining are plugin settings (reloadable); they take effect on the next day rollover and the next event. */
    public void apply(final AuditSettings settings) {
        this.enabled = settings.enabled();
        this.retentionDays = settings.retentionDays();
        this.chained = settings.chained();
        try {
            // Clearing currentDay on the writer thread, behind any events already queued, makes
            // the next append treat its day as new. It then reloads the chain head from disk under
            // the new chained value and runs deleteExpired with the new retentionDays.
            this.writer.execute(() -> this.currentDay = null);
        } catch (final RejectedExecutionException alreadyClosed) {
            // No retention pass will run again in this process.
        }
    }

    public void record(final String event, final @Nullable Object... fields) {
        // A disabled log drops the event on the calling thread: nothing is queued and nothing goes
        // to the fallback log line.
        if (!this.enabled) {
            return;
        }
        // The timestamp and day come from the calling thread, so a line carries the moment of the
        // event, not when the writer got to it. The day is the UTC date, so files roll over at UTC
        // midnight whatever the server's zone.
        final Instant now = this.clock.instant();
        final String line = Texts.withFields(now + " " + Texts.sanitizeForLog(event), fields);
        final LocalDate day = LocalDate.ofInstant(now, ZoneOffset.UTC);
        // Captured now so a settings race cannot apply half a line.
        final boolean chaining = this.chained;
        try {
            // Once close() has shut the executor down, execute rejects the task. The line then
            // goes to the plugin log with an "[audit] " prefix instead of being lost.
            this.writer.execute(() -> append(day, line, chaining));
        } catch (final RejectedExecutionException closed) {
            this.log.info("[audit] " + line);
        }
    }

    /** Writer thread. */
    private void append(final LocalDate day, final String line, final boolean chaining) {
        try {
            // This runs on every append, so a folder removed while the server runs is recreated. A
            // failure here is reported through the same warning as a failed write.
            Files.createDirectories(this.folder);
            final Path file = this.folder.resolve("audit-" + day + ".log");
            // Only the first event of a day, or the first after apply() cleared currentDay, pays
            // for the disk scan and the retention pass. Later events that day reuse lastLine from
            // memory.
            if (!day.equals(this.currentDay)) {
                this.currentDay = day;
                // Chain across files: a reopened or rolled-over day continues the hash chain.
                this.lastLine = chaining ? lastLineOf(file) : null;
                if (chaining && this.lastLine == null) {
                    this.lastLine = lastLineBefore(day);
                }
                // This runs after lastLineBefore has read the earlier day's tail. A retention
                // window of 1 may delete that very file here, and the chain head must already be
                // in memory before that happens.
                deleteExpired(day);
            }
            // The hash covers the whole previous written line, including its own prev= suffix, so
            // each link depends on every line before it.
            final String written = chaining ? line + " prev=" + AuditVerifier.hash(this.lastLine) : line;
            // The file is opened and closed for each event. Closing flushes the line before the
            // next event is taken, and no handle outlives a day change. CREATE with APPEND starts
            // a new day's file on its first event.
            try (final BufferedWriter output = Files.newBufferedWriter(
                    file, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                output.write(written);
                output.write('\n');
            }
            // This is set only after the write returned. If an IOException occurs, the next event
            // links to the last line known to have been written.
            this.lastLine = written;
        } catch (final IOException failure) {
            // One warning, not one per event, when the disk is full or the folder is read-only.
            this.log.warnOnce("audit-write", "Unable to write the audit log",
                    "folder", this.folder, "reason", failure);
        }
    }

    /**
     * Reads the whole file to reach its last line. A missing or empty file gives null, which
     * append() answers by looking at earlier days.
     */
    private static @Nullable String lastLineOf(final Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        final List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        return lines.isEmpty() ? null : lines.getLast();
    }

    /** The chain head of the most recent earlier day, so chaining survives day gaps. */
    private @Nullable String lastLineBefore(final LocalDate day) throws IOException {
        // Keeps the latest date strictly before the given day. Today's and any later-dated files
        // are ignored, and null means no earlier file exists.
        LocalDate newest = null;
        try (final DirectoryStream<Path> files = Files.newDirectoryStream(this.folder, "audit-*.log")) {
            for (final Path file : files) {
                final Matcher matcher = FILE.matcher(file.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                try {
                    final LocalDate date = LocalDate.parse(matcher.group(1));
                    if (date.isBefore(day) && (newest == null || date.isAfter(newest))) {
                        newest = date;
                    }
                } catch (final DateTimeParseException ignored) {
                    // Not one of our files.
                }
            }
        }
        return newest == null ? null : lastLineOf(this.folder.resolve("audit-" + newest + ".log"));
    }

    /** Writer thread. */
    private void deleteExpired(final LocalDate today) {
        // With retentionDays 30 on day D, oldestKept is D-29, so the files for D-29 through D stay
        // (30 days) and D-30 and older are deleted. With 1, only D's file stays. The long literal
        // keeps the subtraction in the type minusDays takes.
        final LocalDate oldestKept = today.minusDays(this.retentionDays - 1L);
        try (final DirectoryStream<Path> files = Files.newDirectoryStream(this.folder, "audit-*.log")) {
            for (final Path file : files) {
                final Matcher matcher = FILE.matcher(file.getFileName().toString());
                if (!matcher.matches()) {
                    continue;
                }
                try {
                    if (LocalDate.parse(matcher.group(1)).isBefore(oldestKept)) {
                        // deleteIfExists does not fail on a file that has already vanished. Any
                        // other IOException ends the whole pass through the outer catch, leaving
                        // the remaining files for the next rollover.
                        Files.deleteIfExists(file);
                    }
                } catch (final DateTimeParseException ignored) {
                    // A name we did not write: leave it in place.
                }
            }
        } catch (final IOException failure) {
            this.log.warnOnce("audit-retention", "Unable to delete old audit files", "reason", failure);
        }
    }

    @Override
    public void close() {
        // This task is queued behind every pending event, so it runs after they are written and
        // sees the final lastLine. It reads chained at run time, not when close() was called.
        try {
            // Logs where the chain ended, once the queued events are written; after a reload with
            // no event since, currentDay is cleared and names no file, so nothing is logged.
            this.writer.execute(() -> {
                if (this.chained && this.lastLine != null && this.currentDay != null) {
                    this.log.info("Audit chain head",
                            "file", "audit-" + this.currentDay + ".log",
                            "hash", AuditVerifier.hash(this.lastLine));
                }
            });
        } catch (final RejectedExecutionException alreadyClosed) {
            // A second close() lands here, because the executor already rejects work, and returns
            // without waiting again.
            return;
        }
        this.writer.shutdown();
        try {
            // shutdownNow returns the tasks that never started, which can include the head-hash
            // task. Their count is what gets logged as dropped.
            if (!this.writer.awaitTermination(CLOSE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS)) {
                final int lost = this.writer.shutdownNow().size();
                this.log.error("The audit log did not finish writing in time", "dropped", lost);
            }
        } catch (final InterruptedException interrupted) {
            // On interrupt, waiting stops, the rest of the queue is abandoned, and the interrupt
            // flag is set again so the caller still sees it.
            this.writer.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
