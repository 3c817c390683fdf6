/*
 * Stand-in for Paper's plugin description, read from plugin.yml.
 */
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {

    String getName();

    String getVersion();

    List<String> getAuthors();
}
