/*
 * Posts one JSON body to the proxy over plain HTTP and hands back the status and the raw answer.
 * The client is built once with its connect timeout and HTTP/1.1; each post has its own timeout.
 * A body over Envelope.MAX_LINK_BYTES is refused both ways, and an unreachable proxy is an
 * IOException, which the callers turn into the unreachable state.
 */
package com.draronia.fleetview.agent.link;

import com.draronia.fleetview.protocol.Envelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The HTTP side of the link: one POST, one answer.
 */
public final class LinkTransport {

    /** The status and the body the proxy answered with. */
    public record Answer(int status, byte[] body) {}

    private final HttpClient client;
    private final String userAgent;

    public LinkTransport(final Duration connectTimeout, final String userAgent) {
        this.client = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        this.userAgent = userAgent;
    }

    /** Posts {@code body} to {@code uri} within {@code timeout}. */
    public Answer post(final URI uri, final String body, final Duration timeout) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > Envelope.MAX_LINK_BYTES) {
            throw new IOException("The message is larger than " + Envelope.MAX_LINK_BYTES + " bytes");
        }
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("User-Agent", this.userAgent)
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build();
        try {
            final HttpResponse<InputStream> response =
                    this.client.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream answer = response.body()) {
                // One byte past the limit is enough to know the answer is too large.
                final byte[] read = answer.readNBytes(Envelope.MAX_LINK_BYTES + 1);
                if (read.length > Envelope.MAX_LINK_BYTES) {
                    throw new IOException("The answer is larger than " + Envelope.MAX_LINK_BYTES + " bytes");
                }
                return new Answer(response.statusCode(), read);
            }
        } catch (final InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the proxy");
        }
    }
}
