/*
 * Reads the static description of the server and its plugins, clipping every string and bounding
 * every list so the result has a fixed maximum size. Plugins are sorted by name, which makes the
 * content, and therefore the id derived from it, independent of the order the plugin manager
 * returns. Data computes a short hash id over its fields and splits the plugin list into parts of
 * at most 500 entries. Every part carries the same id and the same part count.
 */
package com.draronia.fleetview.agent.measure;

import com.draronia.fleetview.protocol.crypto.Fingerprints;
import com.draronia.fleetview.protocol.message.Inventory;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Assemble l'inventaire statique dans un ordre stable, sans dépendre de l'ordre du gestionnaire
 * de plugins.
 */
public final class InventoryCollector {

    private final Server server;

    public InventoryCollector(Server server) {
        this.server = server;
    }

    /**
     * Each plugin keeps at most 8 authors, and each name, version and author is clipped to 64
     * characters.
     */
    public Data read(long startedAt, List<Inventory.AllowedAction> actions) {
        List<Inventory.PluginInfo> plugins = new ArrayList<>();
        for (Plugin plugin : server.getPluginManager().getPlugins()) {
            PluginMeta meta = plugin.getPluginMeta();
            List<String> authors = meta.getAuthors();
            plugins.add(new Inventory.PluginInfo(
                    clip(meta.getName(), 64),
                    clip(meta.getVersion(), 64),
                    plugin.isEnabled(),
                    authors.stream()
                            .limit(Inventory.MAX_AUTHORS)
                            .map(author -> clip(author, 64))
                            .toList()));
        }
        // Comparing lower-cased names under Locale.ROOT keeps the order independent of the default
        // locale. Because List.sort is stable, names that differ only by case keep the plugin
        // manager's relative order.
        plugins.sort(Comparator.comparing(info -> info.name().toLowerCase(Locale.ROOT)));
        return new Data(
                clip(server.getName(), 64),
                clip(server.getVersion(), 128),
                clip(server.getMinecraftVersion(), 32),
                clip(System.getProperty("java.version", "?"), 64),
                clip(System.getProperty("java.vendor", "?"), 128),
                clip(System.getProperty("os.name", "?"), 64),
                clip(System.getProperty("os.arch", "?"), 32),
                startedAt,
                ServerProbe.limit(server.getMaxPlayers()),
                server.getOnlineMode(),
                List.copyOf(actions),
                List.copyOf(plugins));
    }

    /**
     * Null becomes the empty string, and the cut is made in UTF-16 chars. For example, a 70-char
     * name keeps its first 64.
     */
    private static String clip(String value, int max) {
        String text = value == null ? "" : value;
        return text.length() <= max ? text : text.substring(0, max);
    }

    /** Représentation locale stable, indépendante du découpage en parties. */
    public record Data(
            String software,
            String version,
            String minecraft,
            String java,
            String javaVendor,
            String os,
            String arch,
            long startedAt,
            int maxPlayers,
            boolean onlineMode,
            List<Inventory.AllowedAction> actions,
            List<Inventory.PluginInfo> plugins) {

        /**
         * The id is 32 hex characters, taken from a newline-separated text of the fields followed
         * by one line per action and one tab-separated line per plugin. javaVendor is not part of
         * that text.
         */
        public String id() {
            StringBuilder text = new StringBuilder();
            text.append(software).append('\n')
                    .append(version).append('\n')
                    .append(minecraft).append('\n')
                    .append(java).append('\n')
                    .append(os).append('\n')
                    .append(arch).append('\n')
                    .append(startedAt).append('\n')
                    .append(maxPlayers).append('\n')
                    .append(onlineMode).append('\n');
            for (Inventory.AllowedAction action : actions) {
                text.append(action.name()).append(':').append(action.hash()).append('\n');
            }
            for (Inventory.PluginInfo plugin : plugins) {
                text.append(plugin.name()).append('\t')
                        .append(plugin.version()).append('\t')
                        .append(plugin.enabled()).append('\t')
                        .append(String.join(",", plugin.authors()))
                        .append('\n');
            }
            // Les 16 premiers octets du SHA-256 suffisent comme identifiant.
            return HexFormat.of().formatHex(
                    Fingerprints.sha256(text.toString().getBytes(StandardCharsets.UTF_8)), 0, 16);
        }

        /**
         * Parts hold 500 plugins each, with at least 1 part and at most 16. For example, no
         * plugins gives one part with an empty slice, 1 201 plugins give 3 parts of 500, 500 and
         * 201, and plugins beyond 8 000 are left out of every part.
         */
        public List<Inventory> parts() {
            String id = id();
            int size = Inventory.MAX_PLUGINS;
            int count = Math.max(1, Math.min(Inventory.MAX_PARTS, (plugins.size() + size - 1) / size));
            List<Inventory> parts = new ArrayList<>(count);
            for (int part = 0; part < count; part++) {
                int from = part * size;
                // The min bounds keep subList valid when plugins is empty, because from and size
                // are then both 0.
                List<Inventory.PluginInfo> slice = plugins.subList(
                        Math.min(from, plugins.size()),
                        Math.min(from + size, plugins.size()));
                parts.add(new Inventory(
                        id, part, count, software, version, minecraft, java, javaVendor,
                        os, arch, startedAt, maxPlayers, onlineMode, actions, slice));
            }
            return parts;
        }
    }
}
