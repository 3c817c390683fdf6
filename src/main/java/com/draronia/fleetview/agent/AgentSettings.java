/*
 * Turns the config.yml tree into an immutable settings record and reports bad values on the node
 * that holds them. read checks which keys may appear, parses the proxy address, collects each
 * allowed action and fills the remaining fields with defaults. SCHEMA ties read to the config
 * version, so every load, reload and validation goes through the same path.
 */
package com.draronia.fleetview.agent;

import com.draronia.fleetview.agent.command.Keys;
import com.draronia.fleetview.libs.frontiercore.config.ConfigNode;
import com.draronia.fleetview.libs.frontiercore.config.ConfigSchema;
import com.draronia.fleetview.libs.frontiercore.i18n.LanguageSettings;
import com.draronia.fleetview.protocol.action.ActionConfig;
import com.draronia.fleetview.protocol.action.ActionDefinition;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The configuration of the agent, read from {@code config.yml}.
 *
 * @param allowedActions the actions this server allows, by name
 */
public record AgentSettings(
        LanguageSettings language,
        Optional<ProxyAddress> proxyUrl,
        Duration heartbeatInterval,
        boolean sendPlayerList,
        Map<String, ActionDefinition> allowedActions,
        boolean debug
) {

    public static final int VERSION = 1;

    /** The schema of the agent, used by every load, reload and validation. */
    public static final ConfigSchema<AgentSettings> SCHEMA = ConfigSchema.<AgentSettings>of(AgentSettings::read)
            .version(VERSION)
            .build();

    public AgentSettings {
        // Map.copyOf makes the map unmodifiable and does not keep the insertion order the reader
        // built, so callers that need a stable order sort the entries by name themselves.
        allowedActions = Map.copyOf(allowedActions);
    }

    public static AgentSettings read(ConfigNode root) {
        root.closed(ConfigSchema.VERSION_KEY, "language", "use-client-locale", "proxy-url",
                "heartbeat-interval", "send-player-list", "allowed-actions", "debug");

        Optional<ProxyAddress> proxyUrl = Optional.empty();
        ConfigNode proxy = root.get("proxy-url");
        String raw = proxy.string("").trim();
        // A blank or missing proxy-url means no proxy. A non-blank value that does not parse is
        // reported as an error on that node and still leaves the option empty.
        if (!raw.isEmpty()) {
            proxyUrl = ProxyAddress.parse(raw);
            if (proxyUrl.isEmpty()) {
                proxy.error(Keys.CONFIG_PROXY_ADDRESS.key(), "value", raw);
            }
        }

        Map<String, ActionDefinition> actions = new LinkedHashMap<>();
        root.get("allowed-actions").children().forEach((name, node) -> {
            node.closed("command", "internal", "params");
            // An action whose configuration yields nothing is left out of the map, so a broken
            // entry removes only that action.
            ActionConfig.read(name, node).ifPresent(action -> actions.put(name, action));
        });

        // The language defaults to en, the heartbeat interval to five seconds within one to sixty
        // seconds, the player list to being sent, and debug to off.
        return new AgentSettings(
                LanguageSettings.read(root, "en"),
                proxyUrl,
                root.get("heartbeat-interval").duration(
                        Duration.ofSeconds(5), Duration.ofSeconds(1), Duration.ofSeconds(60)),
                root.get("send-player-list").bool(true),
                actions,
                root.get("debug").bool(false)
        );
    }
}
