/*
 * Decides which texts may name a server on the link. A name travels in the envelope's associated
 * data and in the signed pairing bytes, both ASCII with "|" as separator, is stored in the
 * name=value link file and is typed as one word of a console command, so it is limited to ASCII
 * letters, digits, hyphens and underscores. canonical gives the lower-case form that both sides
 * compare and store.
 */
package com.draronia.fleetview.protocol;

import java.util.Locale;
import java.util.regex.Pattern;

/** The names of the servers of a fleet. */
public final class ServerNames {

    /** The longest name, in characters. */
    public static final int MAX_LENGTH = 64;

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1," + MAX_LENGTH + "}");

    private ServerNames() {}

    /** Whether {@code name} is a server name: 1 to 64 ASCII letters, digits, hyphens or underscores. */
    public static boolean isValid(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    /** The form that callers compare and store: {@code Lobby-1} and {@code lobby-1} are one server. */
    public static String canonical(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
