/*
 * Declares the plugin-specific work that the admin command tree calls: reload, validate, and the
 * list of managed config files used for diffs.
 */
package com.draronia.fleetview.libs.frontiercore.paper.command;

import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.util.List;

/**
 * The plugin-specific operations behind {@code /<plugin> admin}.
 */
public interface AdminActions {

    /** Reloads the configuration and whatever dependent state the plugin owns. */
    ValidationReport reload();

    /** Validates the configuration on disk without applying it. */
    ValidationReport validate();

    /** Names of the managed configuration files, used by {@code config diff}. */
    default List<String> configFiles() {
        // The first entry is what "config diff" compares when no file name is given.
        return List.of("config.yml");
    }
}
