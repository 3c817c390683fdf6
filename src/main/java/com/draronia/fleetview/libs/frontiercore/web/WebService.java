/*
 * The plugin's web surface as the runtime sees it: created on first request, refusing requests and
 * closing with the shutdown sequence, described in diagnostics, and asked for operator links by
 * the admin "web link" command. No web server is started through it yet, so it reports itself as
 * not running and issues no link.
 */
package com.draronia.fleetview.libs.frontiercore.web;

import com.draronia.fleetview.libs.frontiercore.common.Log;

import java.io.InputStream;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/** The web surface of one plugin. */
public final class WebService implements AutoCloseable {

    /** How long an operator link stays valid. */
    public static final Duration LINK_VALIDITY = Duration.ofMinutes(10);

    private final String name;
    private final Log log;
    private volatile boolean refusing;

    public WebService(String name, Log log, Clock clock, Executor mainThread,
            Function<String, @Nullable InputStream> resources) {
        this.name = name;
        this.log = log;
    }

    public WebStatus status() {
        return new WebStatus(false, "", refusing ? "stopping" : "not started", 0, 0, 0, 0);
    }

    /** The permissions a link can carry. */
    public Set<String> permissions() {
        return Set.of();
    }

    /** A link for an operator; empty while no web server runs. */
    public Optional<URI> createLink(UUID operator, String operatorName, Set<String> permissions) {
        log.debug("No web link: the web server is not running", "web", name, "operator", operatorName);
        return Optional.empty();
    }

    public Duration linkValidity() {
        return LINK_VALIDITY;
    }

    /** Drops what linked sessions may no longer do. */
    public void reevaluatePermissions() {
    }

    public void refuseNewRequests() {
        refusing = true;
    }

    @Override
    public void close() {
        refusing = true;
    }
}
