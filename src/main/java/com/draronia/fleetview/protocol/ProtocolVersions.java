/*
 * Lists the protocol versions accepted on receipt and the one stamped on outgoing envelopes.
 */
package com.draronia.fleetview.protocol;

import java.util.Set;

/** The protocol versions this build speaks. */
public final class ProtocolVersions {

    public static final int CURRENT = 1;

    public static final Set<Integer> ACCEPTED = Set.of(CURRENT);

    private ProtocolVersions() {}

    public static boolean accepts(int version) {
        return ACCEPTED.contains(version);
    }
}
