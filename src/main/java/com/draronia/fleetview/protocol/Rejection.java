package com.draronia.fleetview.protocol;

/** Why a message was refused. */
public enum Rejection {
    /** The body is not one of the expected messages or has an impossible value. */
    MALFORMED,
    /** The body is larger than the protocol allows. */
    TOO_LARGE,
    /** The peer speaks a protocol version this build does not accept. */
    UNSUPPORTED_VERSION,
    /** The envelope named an agent that is not known. */
    UNKNOWN_AGENT,
    /** The agent is known but has been revoked. */
    REVOKED,
    /** The envelope did not authenticate. */
    AUTHENTICATION_FAILED,
    /** The timestamp falls outside the accepted skew window. */
    STALE_TIMESTAMP,
    /** The nonce has already been seen for this peer. */
    REPLAYED,
    /** The message came from an unexpected source address. */
    SOURCE_ADDRESS,
    /** A limit was reached. */
    RATE_LIMITED,
    /** The body authenticated but its content is not supported. */
    INVALID_CONTENT
}
