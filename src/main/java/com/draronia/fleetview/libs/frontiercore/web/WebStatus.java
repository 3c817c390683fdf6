/*
 * A snapshot of the web surface for diagnostics: whether it runs, where, what stops it, and its
 * counters.
 */
package com.draronia.fleetview.libs.frontiercore.web;

/** The state of the web surface. */
public record WebStatus(boolean running, String address, String problem, int sessions, int links,
        long requests, long rejected) {
}
