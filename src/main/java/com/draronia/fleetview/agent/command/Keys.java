/*
 * Names every translation key the agent's commands send, and maps each link state to the key that
 * describes it. The constants are grouped by subcommand (status, pair, unpair and test), followed
 * by the configuration keys and the state keys.
 */
package com.draronia.fleetview.agent.command;

import com.draronia.fleetview.agent.link.LinkStatus;
import com.draronia.fleetview.libs.frontiercore.i18n.MessageKey;

/** The chat's message keys. */
public final class Keys {
    /**
     * Used by status in this order: header, then unpaired or link, fingerprint, timing and actions
     * lines.
     */
    public static final MessageKey STATUS_HEADER = MessageKey.of("agent.status.header");
    public static final MessageKey STATUS_UNPAIRED = MessageKey.of("agent.status.unpaired");
    public static final MessageKey STATUS_LINK = MessageKey.of("agent.status.link");
    public static final MessageKey STATUS_FINGERPRINT = MessageKey.of("agent.status.fingerprint");
    public static final MessageKey STATUS_TIMING = MessageKey.of("agent.status.timing");
    public static final MessageKey STATUS_ACTIONS = MessageKey.of("agent.status.actions");
    /**
     * Fallback texts: NEVER when no answer has arrived, NONE when no action is allowed.
     */
    public static final MessageKey NEVER = MessageKey.of("agent.never");
    public static final MessageKey NONE = MessageKey.of("agent.none");

    /**
     * PAIR_USAGE covers both a bare pair and a wrong word count. The outcome keys match the
     * PairingClient outcomes one for one, and PAIR_FAILED is for an attempt that threw.
     */
    public static final MessageKey PAIR_USAGE = MessageKey.of("agent.pair.usage");
    public static final MessageKey PAIR_CONSOLE_ONLY = MessageKey.of("agent.pair.console-only");
    public static final MessageKey PAIR_INVALID_ADDRESS = MessageKey.of("agent.pair.invalid-address");
    public static final MessageKey PAIR_INVALID_CODE = MessageKey.of("agent.pair.invalid-code");
    public static final MessageKey PAIR_INVALID_SERVER = MessageKey.of("agent.pair.invalid-server");
    public static final MessageKey PAIR_STARTED = MessageKey.of("agent.pair.started");
    public static final MessageKey PAIR_DONE = MessageKey.of("agent.pair.done");
    public static final MessageKey PAIR_REFUSED = MessageKey.of("agent.pair.refused");
    public static final MessageKey PAIR_UNREACHABLE = MessageKey.of("agent.pair.unreachable");
    public static final MessageKey PAIR_UNSUPPORTED = MessageKey.of("agent.pair.unsupported");
    public static final MessageKey PAIR_INVALID_ANSWER = MessageKey.of("agent.pair.invalid-answer");
    public static final MessageKey PAIR_FAILED = MessageKey.of("agent.pair.failed");

    /**
     * UNPAIR_NOTHING is sent when there were no keys to erase; UNPAIR_FAILED when erasing threw.
     */
    public static final MessageKey UNPAIR_DONE = MessageKey.of("agent.unpair.done");
    public static final MessageKey UNPAIR_NOTHING = MessageKey.of("agent.unpair.nothing");
    public static final MessageKey UNPAIR_FAILED = MessageKey.of("agent.unpair.failed");

    /**
     * TEST_OK carries the round trip in milliseconds; TEST_FAILED carries the current link state
     * instead.
     */
    public static final MessageKey TEST_OK = MessageKey.of("agent.test.ok");
    public static final MessageKey TEST_FAILED = MessageKey.of("agent.test.failed");

    // Messages about the agent's own configuration.
    public static final MessageKey CONFIG_PROXY_ADDRESS = MessageKey.of("fleetview.config.proxy-address");
    /**
     * These keys sit under the fleetview.config prefix rather than agent, unlike every other group
     * here.
     */
    public static final MessageKey CONFIG_ACTION = MessageKey.of("fleetview.config.action");
    public static final MessageKey CONFIG_ACTION_PARAM = MessageKey.of("fleetview.config.action-param");

    /**
     * One key per LinkStatus.State constant; state below selects among them.
     */
    public static final MessageKey STATE_UNPAIRED = MessageKey.of("agent.state.unpaired");
    public static final MessageKey STATE_CONNECTING = MessageKey.of("agent.state.connecting");
    public static final MessageKey STATE_CONNECTED = MessageKey.of("agent.state.connected");
    public static final MessageKey STATE_UNREACHABLE = MessageKey.of("agent.state.unreachable");
    public static final MessageKey STATE_REJECTED = MessageKey.of("agent.state.rejected");
    public static final MessageKey STATE_VERSION_REFUSED = MessageKey.of("agent.state.version-refused");

    /**
     * The switch expression has no default, so a new State constant stops compilation until it is
     * given a key here.
     */
    public static MessageKey state(LinkStatus.State state) {
        return switch (state) {
            case UNPAIRED -> STATE_UNPAIRED;
            case CONNECTING -> STATE_CONNECTING;
            case CONNECTED -> STATE_CONNECTED;
            case UNREACHABLE -> STATE_UNREACHABLE;
            case REJECTED -> STATE_REJECTED;
            case VERSION_REFUSED -> STATE_VERSION_REFUSED;
        };
    }

    /**
     * Private so the class serves only as a holder of constants and is never instantiated.
     */
    private Keys() {}
}
