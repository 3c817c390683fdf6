/*
 * Sends outgoing HTTP requests one at a time from a single worker thread, so callers get a future
 * at once and never block on the network. send checks the URL, appends a Job to a bounded queue
 * and triggers pump, which picks the first queued job whose rate-limit bucket is free. attempt
 * then sends that job and either completes its future, puts it back after a 429, or hands it to
 * retryOrFail for a delayed retry. The queue, the backingOff set and the closed flag are shared
 * with callers and guarded by the queue's monitor, while the atomic counters feed stats. close
 * must come last: it refuses new work, drains for a bounded time and then drops the rest.
 */
package com.draronia.fleetview.libs.frontiercore.http;

import com.draronia.fleetview.libs.frontiercore.common.FrontierCoreVersion;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Secrets;
import com.draronia.fleetview.libs.frontiercore.http.internal.Buckets;
import com.draronia.fleetview.libs.frontiercore.http.internal.LimitedBody;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.Nullable;

/**
 * Outgoing HTTP: a bounded queue rate-limited per bucket, one client, a body
 * limit, https only (plain http only for localhost), and retries with backoff.
 * A 429 answer makes the request wait, but only a fixed number of times.
 *
 * <p>One daemon thread runs the worker — it takes queued jobs if their bucket
 * allows it, and otherwise sleeps until the next bucket may be used on the
 * monotonic clock. Sending runs on the client's own executor and the worker
 * waits for the result with a timeout. The queue has a fixed length; when it
 * is full, the oldest waiting requests are dropped and counted.</p>
 *
 * <p>Shutdown gives a drain period, then drops what is still pending and
 * counts it as lost.</p>
 */
public final class HttpService implements AutoCloseable {
  /**
   * One MiB, 1,048,576 bytes, handed to LimitedBody.handler as the most body it accepts.
   */
  private static final int MAX_BODY_BYTES = 1 << 20;
  /**
   * Three waits are allowed per job, so the fourth 429 for the same job fails it.
   */
  private static final int MAX_RATE_LIMIT_WAITS = 3;
  /**
   * Used when neither the JSON body nor the Retry-After header gives a usable wait.
   */
  private static final Duration DEFAULT_RETRY_AFTER = Duration.ofSeconds(1);

  private final String userAgent;
  private final HttpSettings settings;
  private final Log log;
  private final ExecutorService clientThreads;
  /**
   * Built on the first attempt and read again by close, which shuts it down only if it exists.
   */
  private volatile @Nullable HttpClient client;
  private final ScheduledThreadPoolExecutor worker;
  private final Buckets buckets = new Buckets();
  /**
   * Jobs ready to send or waiting for their bucket; guarded by its own monitor together with
   * backingOff and closed.
   */
  private final Deque<Job> queue = new ArrayDeque<>();
  /**
   * Jobs sleeping before a retry; they count against the queue capacity even though they are not
   * in the queue.
   */
  private final Set<Job> backingOff = new LinkedHashSet<>();
  private final AtomicLong sent = new AtomicLong();
  private final AtomicLong failed = new AtomicLong();
  private final AtomicLong dropped = new AtomicLong();
  /**
   * The job attempt is working on; it is set under the queue lock in pump so stats never misses a
   * job between leaving the queue and being sent.
   */
  private volatile @Nullable Job sending;
  private volatile String lastError = "";
  private boolean closed;
  /**
   * Only tasks on the single worker thread read or write this, so it needs no lock; Long.MAX_VALUE
   * means no wakeup is pending.
   */
  private long wakeUpAt = Long.MAX_VALUE;

  /**
   * attempts counts every send, including those answered 429, while rateLimitWaits counts only the
   * 429s, so retryOrFail can subtract them.
   */
  private static final class Job {
    final OutgoingRequest request;
    final CompletableFuture<HttpResult> future = new CompletableFuture<>();
    int attempts;
    int rateLimitWaits;

    Job(final OutgoingRequest request) {
      this.request = request;
    }
  }

  public HttpService(final String threadName, final String userAgent,
      final HttpSettings settings, final Log log) {
    this.userAgent = Objects.requireNonNull(userAgent, "userAgent");
    this.settings = Objects.requireNonNull(settings, "settings");
    this.log = Objects.requireNonNull(log, "log");
    // The client sends on its own daemon threads, separate from the worker thread.
    this.clientThreads = Executors.newCachedThreadPool(runnable -> {
      final Thread thread = new Thread(runnable, threadName + "-Client");
      thread.setDaemon(true);
      return thread;
    });
    // A single thread means pump and attempt never run concurrently, and requests are sent
    // strictly one after another.
    this.worker = new ScheduledThreadPoolExecutor(1, runnable -> {
      final Thread thread = new Thread(runnable, threadName);
      thread.setDaemon(true);
      return thread;
    });
    this.worker.setRemoveOnCancelPolicy(true);
  }

  /** Plugin name and version, plus the library version. */
  public static String userAgent(final String pluginName, final String pluginVersion) {
    return pluginName + "/" + pluginVersion + " (Frontier Core " + FrontierCoreVersion.get() + ")";
  }

  /**
   * Only https is allowed, the only exception being plain http to localhost.
   * URLs without a host or with user info are refused.
   */
  public static boolean isAllowed(final URI uri) {
    final String scheme = (uri.getScheme() == null) ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    final String host = (uri.getHost() == null) ? "" : uri.getHost().toLowerCase(Locale.ROOT);
    if (host.isEmpty() || uri.getRawUserInfo() != null) {
      return false;
    }
    return scheme.equals("https")
        || (scheme.equals("http") && (host.equals("localhost") || host.equals("127.0.0.1")));
  }

  /** Queues a request; the future completes with either the result or a {@link HttpException}. */
  public CompletableFuture<HttpResult> send(final OutgoingRequest request) {
    Objects.requireNonNull(request, "request");
    final Job job = new Job(request);
    // Refused before queueing: this counts as failed rather than dropped, and lastError is left
    // unchanged because fail is not used.
    if (!isAllowed(request.uri())) {
      failed.incrementAndGet();
      job.future.completeExceptionally(new HttpException(HttpException.Reason.REFUSED_URL,
          "Refused URL for " + request.description() + ": " + Secrets.maskUrl(request.uri().toString())
              + " (only https is allowed)", null, null));
      return job.future;
    }
    Job evicted = null;
    synchronized (queue) {
      if (closed) {
        dropped.incrementAndGet();
        job.future.completeExceptionally(shutdown(request));
        return job.future;
      }
      queue.addLast(job);
      // One job is evicted per send, always the oldest in the queue; with capacity 1, an empty
      // queue and one job backing off, the new job itself is dropped.
      if (queue.size() + backingOff.size() > settings.queueCapacity()) {
        evicted = queue.pollFirst();
      }
    }
    if (evicted != null) {
      dropped.incrementAndGet();
      log.warnOnce("http-queue-full", "The outgoing HTTP queue is full; the oldest requests are dropped",
          "capacity", settings.queueCapacity());
      evicted.future.completeExceptionally(new HttpException(HttpException.Reason.QUEUE_FULL,
          "Dropped because the HTTP queue was full: " + evicted.request.description(), null, null));
    }
    // pump is queued even when the new job cannot go yet, because pump is what schedules the
    // wakeup for its blocked bucket.
    execute(this::pump);
    return job.future;
  }

  /** Rejected only once the worker is shut down; queued jobs are then dropped by {@link #close()}. */
  private void execute(final Runnable task) {
    try {
      worker.execute(task);
    } catch (final RejectedExecutionException ignored) {
    }
  }

  /** Starts all jobs in the queue whose bucket currently allows it, and schedules a wakeup at the earliest blocked bucket if necessary. */
  private void pump() {
    // Each round rescans the queue with a fresh clock reading, because the previous attempt may
    // have taken long or changed a bucket.
    while (true) {
      Job job = null;
      final long now = System.nanoTime();
      long shortestWait = Long.MAX_VALUE;
      synchronized (queue) {
        final Iterator<Job> jobs = queue.iterator();
        while (jobs.hasNext()) {
          final Job candidate = jobs.next();
          // A wait of zero means the bucket is free now; jobs in blocked buckets are skipped, so
          // one throttled bucket does not hold back the others.
          final long wait = buckets.waitNanos(candidate.request.bucket(), now);
          if (wait == 0L) {
            jobs.remove();
            job = candidate;
            sending = candidate;
            break;
          }
          shortestWait = Math.min(shortestWait, wait);
        }
      }
      if (job == null) {
        // Long.MAX_VALUE here means the queue was empty, so there is nothing to wake up for.
        if (shortestWait != Long.MAX_VALUE) {
          wakeUp(now, shortestWait);
        }
        return;
      }
      try {
        attempt(job);
      } finally {
        sending = null;
      }
    }
  }

  private void wakeUp(final long now, final long delayNanos) {
    final long at = now + delayNanos;
    // Keeps an earlier pending wakeup instead of adding one: with now 100, wakeUpAt 150 and a
    // delay of 80, the target 180 is later, so nothing is scheduled and the wakeup at 150 rescans
    // the queue then.
    if (wakeUpAt > now && wakeUpAt <= at) {
      return;
    }
    wakeUpAt = at;
    worker.schedule(() -> {
      wakeUpAt = Long.MAX_VALUE;
      pump();
    }, delayNanos, TimeUnit.NANOSECONDS);
  }

  /**
   * Blocks the worker until the response, a timeout or an interrupt arrives.
   */
  private void attempt(final Job job) {
    job.attempts++;
    final OutgoingRequest request = job.request;
    final HttpRequest http;
    @Nullable CompletableFuture<HttpResponse<String>> pending = null;
    try {
      final HttpRequest.Builder builder = HttpRequest.newBuilder(request.uri())
          .timeout(settings.requestTimeout())
          .header("User-Agent", userAgent)
          .method(request.method(), request.body().isEmpty()
              ? HttpRequest.BodyPublishers.noBody()
              : HttpRequest.BodyPublishers.ofString(request.body()));
      request.headers().forEach(builder::header);
      http = builder.build();
    } catch (final RuntimeException invalid) {
      fail(job, new HttpException(HttpException.Reason.INVALID_REQUEST,
          request.description() + " cannot be sent: restricted or invalid header, or invalid method",
          null, null));
      return;
    }
    final HttpResult result;
    try {
      pending = client().sendAsync(http, LimitedBody.handler(MAX_BODY_BYTES));
      final HttpResponse<String> response =
          pending.get(settings.requestTimeout().toMillis(), TimeUnit.MILLISECONDS);
      result = new HttpResult(response.statusCode(), response.headers().map(), response.body(),
          job.attempts);
    } catch (final TimeoutException late) {
      // pending is set here, since only get throws TimeoutException.
      pending.cancel(true);
      retryOrFail(job, null, new HttpTimeoutException("No complete response within "
          + settings.requestTimeout().toMillis() + " ms"));
      return;
    } catch (final ExecutionException failure) {
      final Throwable cause =
          (failure.getCause() == null ? failure : failure.getCause());
      retryOrFail(job, null, cause);
      return;
    } catch (final RuntimeException refused) {
      // Thrown synchronously when sending is refused; not a transport problem, so no retry.
      fail(job, new HttpException(HttpException.Reason.INVALID_REQUEST,
          request.description() + " cannot be sent: " + refused.getClass().getSimpleName(),
          null, null));
      return;
    } catch (final InterruptedException interrupted) {
      if (pending != null) {
        pending.cancel(true);
      }
      Thread.currentThread().interrupt();
      dropped.incrementAndGet();
      job.future.completeExceptionally(shutdown(request));
      return;
    }

    final long now = System.nanoTime();
    if (result.status() == 429) {
      final Duration wait = retryAfter(result).orElse(DEFAULT_RETRY_AFTER);
      // The bucket is blocked before anything else, so every queued job in the same bucket also
      // waits out the delay.
      buckets.block(request.bucket(), now, wait);
      job.rateLimitWaits++;
      if (job.rateLimitWaits > MAX_RATE_LIMIT_WAITS) {
        fail(job, new HttpException(HttpException.Reason.STATUS,
            request.description() + " is still rate limited after " + MAX_RATE_LIMIT_WAITS + " waits",
            result, null));
        return;
      }
      log.debug("Rate limited: the request waits", "request", request.description(), "millis",
          wait.toMillis());
      boolean stopped;
      synchronized (queue) {
        stopped = closed;
        if (!stopped) {
          // Going back to the front keeps its place in line; the calling pump loop then finds the
          // bucket blocked and schedules the wakeup.
          queue.addFirst(job);
        }
      }
      if (stopped) {
        dropped.incrementAndGet();
        job.future.completeExceptionally(shutdown(request));
      }
      return;
    }

    // Every answer except a 429 updates the bucket, including errors.
    buckets.update(request.bucket(), now, result);
    if (result.isSuccess()) {
      sent.incrementAndGet();
      job.future.complete(result);
      return;
    }
    // Server errors count as transient and go through the retry budget like network failures.
    if (result.status() >= 500) {
      retryOrFail(job, result, null);
      return;
    }
    // Other statuses are final and are not retried.
    fail(job, new HttpException(HttpException.Reason.STATUS,
        request.description() + " was answered " + result.status(), result, null));
  }

  private HttpClient client() {
    HttpClient current = client;
    // Redirects are never followed, and the client runs its sending on clientThreads rather than
    // on the worker.
    if (current == null) {
      // Redirects are never followed.
      current = HttpClient.newBuilder()
          .connectTimeout(settings.connectTimeout())
          .followRedirects(HttpClient.Redirect.NEVER)
          .executor(clientThreads)
          .build();
      client = current;
    }
    return current;
  }

  /** Timeout, network or server error: retries after an exponential backoff with jitter while retries remain; otherwise final failure. */
  private void retryOrFail(final Job job, final @Nullable HttpResult lastResult, final @Nullable Throwable cause) {
    // Waits caused by 429 are not counted as retries: after three sends, one of them answered 429,
    // retriesDone is 3 - 1 - 1 = 1.
    final int retriesDone = job.attempts - 1 - job.rateLimitWaits;
    boolean retry;
    synchronized (queue) {
      // After close, no new retry starts, so the drain period is not spent on backoff waits.
      retry = retriesDone < settings.retries() && !closed;
      if (retry) {
        backingOff.add(job);
      }
    }
    if (retry) {
      // The delay doubles per retry: with a 1 s backoff it is 1, 2 and then 4 s, plus up to a
      // quarter more, such as up to 0.5 s on 2 s; a zero backoff gives zero jitter.
      final long base = settings.backoff().toNanos() << retriesDone;
      final long jitter = (base == 0L) ? 0L : ThreadLocalRandom.current().nextLong(base / 4 + 1);
      worker.schedule(() -> {
        synchronized (queue) {
          // close may have cleared backingOff and already failed this job, so it must not be
          // queued again.
          if (!backingOff.remove(job)) {
            return;
          }
          queue.addFirst(job);
        }
        pump();
      }, base + jitter, TimeUnit.NANOSECONDS);
      return;
    }
    // Prefers the HTTP status, then the exception type; with neither, the message has no summary.
    final String summary = (lastResult != null) ? " (status " + lastResult.status() + ")"
        : (cause != null) ? " (" + cause.getClass().getSimpleName() + ")" : "";
    fail(job, new HttpException(lastResult != null ? HttpException.Reason.STATUS : HttpException.Reason.NETWORK,
        job.request.description() + " failed after " + job.attempts + " attempts" + summary,
        lastResult, cause));
  }

  private void fail(final Job job, final HttpException failure) {
    failed.incrementAndGet();
    // The URL is masked so that stats never reveal secrets carried in it.
    lastError = Secrets.maskUrl(job.request.uri().toString()) + ": " + failure.getMessage();
    job.future.completeExceptionally(failure);
  }

  /** The JSON field {@code retry_after} takes precedence over the {@code Retry-After} header. */
  private static Optional<Duration> retryAfter(final HttpResult result) {
    try {
      // A body that is not JSON, or has an unusable retry_after, throws or yields nothing; either
      // way the header is used instead.
      final JsonElement body = JsonParser.parseString(result.body());
      if (body.isJsonObject() && body.getAsJsonObject().has("retry_after")) {
        final Optional<Duration> fromBody =
            Buckets.seconds(body.getAsJsonObject().get("retry_after").getAsString());
        if (fromBody.isPresent()) {
          return fromBody;
        }
      }
    } catch (final RuntimeException ignored) {
    }
    return result.header("Retry-After").flatMap(Buckets::seconds);
  }

  public HttpStats stats() {
    final int queued;
    synchronized (queue) {
      // Waiting, backing-off and in-flight jobs all count, which is what close polls to know
      // whether anything is still pending.
      queued = queue.size() + backingOff.size() + ((sending != null) ? 1 : 0);
    }
    return new HttpStats(sent.get(), failed.get(), dropped.get(), queued, lastError);
  }

  private static HttpException shutdown(final OutgoingRequest request) {
    return new HttpException(HttpException.Reason.SHUTDOWN,
        "Dropped because the plugin is stopping: " + request.description(), null, null);
  }

  /** A drain period is given for what is already in the queue; then everything else is dropped. */
  @Override
  public void close() {
    // Only the first call shuts down; after this, send refuses new requests, but the worker keeps
    // sending what is already queued.
    synchronized (queue) {
      if (closed) {
        return;
      }
      closed = true;
    }
    // A clearly bounded drain period: long running retries and rate limit waits are not waited
    // through at plugin shutdown. Anything that does not complete in time is dropped and counted.
    final long deadline = System.nanoTime() + settings.drainTimeout().toNanos();
    // Polled every 10 ms; a zero drain timeout skips waiting entirely.
    while (stats().queued() > 0 && System.nanoTime() < deadline) {
      try {
        Thread.sleep(10L);
      } catch (final InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    final List<Job> left;
    final boolean interrupting;
    // Leftovers are taken under the lock, so no job is both dropped here and still sent by the
    // worker.
    synchronized (queue) {
      left = new ArrayList<>(queue);
      left.addAll(backingOff);
      queue.clear();
      backingOff.clear();
      interrupting = sending != null;
    }
    // Interrupts the worker; if it is waiting on a response, attempt drops that job itself, which
    // is why it is counted in lost but not in left.
    worker.shutdownNow();
    for (final Job job : left) {
      dropped.incrementAndGet();
      job.future.completeExceptionally(shutdown(job.request));
    }
    final int lost = left.size() + (interrupting ? 1 : 0);
    if (lost > 0) {
      log.warn("Outgoing HTTP requests dropped at shutdown", "dropped", lost, "drain-seconds",
          settings.drainTimeout().toSeconds());
    }
    try {
      // Waits briefly for the interrupted attempt to finish before the client and its threads are
      // torn down.
      worker.awaitTermination(1, TimeUnit.SECONDS);
    } catch (final InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
    final HttpClient current = client;
    if (current != null) {
      // Aborts transfers that are still in flight.
      current.shutdownNow();
    }
    clientThreads.shutdownNow();
  }
}
