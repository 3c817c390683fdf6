/*
 * Parses and formats the proxy's host and port, and builds the plain-HTTP URIs the agent posts to.
 */
package com.draronia.fleetview.agent;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The address of the proxy: a host and a port only. The agent adds the scheme and the paths
 * itself.
 */
public record ProxyAddress(String host, int port) {

    /**
     * What is accepted: an {@code http://} prefix and one trailing slash are tolerated, nothing
     * else. The host keeps what the operator typed, case included.
     */
    private static final Pattern FORM = Pattern.compile(
            "(?:http://)?(\\[[0-9A-Fa-f:.]+]|[A-Za-z0-9][A-Za-z0-9.-]{0,252}):([0-9]{1,5})/?");

    /** Parses the form {@code host:port} (IP or DNS name, no path). */
    public static Optional<ProxyAddress> parse(String text) {
        // The whole trimmed text must match. A bracketed IPv6 literal keeps its brackets in the
        // host, so uri and toString still produce a valid authority.
        Matcher matcher = FORM.matcher(text.trim());
        if (!matcher.matches()) {
            return Optional.empty();
        }
        int port = Integer.parseInt(matcher.group(2));
        // Up to five digits can still fall outside the port range, so "host-a:0" and
        // "host-a:70000" both match the pattern but are rejected here.
        if (port < 1 || port > 65535) {
            return Optional.empty();
        }
        return Optional.of(new ProxyAddress(matcher.group(1), port));
    }

    /** The absolute URI of a link path. */
    public URI uri(String path) {
        return URI.create("http://" + host + ":" + port + path);
    }

    @Override
    public String toString() {
        // Gives the host:port form that parse accepts back; paired stores this form in the link
        // file and load parses it again.
        return host + ":" + port;
    }
}
