/*
 * Turns a configured URL string into a Webhook only when scheme, host, port, path and the absence
 * of extra parts all match the allowed shape. Any mismatch or syntax error yields one INVALID
 * issue carrying the masked URL. The parser methods wrap validate for ConfigNode parsing.
 */
package com.draronia.fleetview.libs.frontiercore.http.discord;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.Secrets;
import com.draronia.fleetview.libs.frontiercore.config.ValueParser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Strict validator for Discord webhook URLs; failures are reported as {@link #INVALID}.
 *
 * <p>Default validation accepts an https webhook on discord.com,
 * discordapp.com, and their canary or ptb hosts. A local http test server on
 * localhost or 127.0.0.1 is added only with {@code allowLocalTestServer=true}.</p>
 */
public final class Webhooks {
    public static final String INVALID = "discord.invalid-webhook";

    private static final Set<String> HOSTS = Set.of(
            "discord.com",
            "discordapp.com",
            "canary.discord.com",
            "ptb.discord.com",
            "canary.discordapp.com",
            "ptb.discordapp.com");

    private static final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1");

    /**
     * The whole path must match: an id of 1 to 20 digits, then a token of 1 to 128 letters,
     * digits, underscores or hyphens. A trailing slash or an extra segment fails.
     */
    private static final Pattern PATH = Pattern.compile("/api/webhooks/([0-9]{1,20})/([A-Za-z0-9_-]{1,128})");

    private Webhooks() {
    }

    /** Validates a public Discord webhook without an extra parameter. */
    public static Result<Webhook> validate(String url) {
        return validate(url, false);
    }

    /**
     * Validates a public webhook and, when the flag is on, a local test server.
     *
     * <p>The local branch relaxes only the scheme, host and port: credentials,
     * query strings, fragments, and the shape of
     * {@code /api/webhooks/<id>/<token>} remain mandatory.</p>
     */
    public static Result<Webhook> validate(String url, boolean allowLocalTestServer) {
        String text = url.trim();
        try {
            URI uri = new URI(text);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // The public form refuses an explicit port, even 443, while the local form accepts any
            // port.
            boolean official = scheme.equals("https") && HOSTS.contains(host) && uri.getPort() == -1;
            boolean local = allowLocalTestServer && scheme.equals("http") && LOCAL_HOSTS.contains(host);
            // The raw path is matched, so an encoded character such as %2F stays literal and fails
            // the pattern instead of being decoded into a valid shape.
            Matcher path = PATH.matcher(uri.getRawPath() == null ? "" : uri.getRawPath());
            if ((official || local)
                    && uri.getRawUserInfo() == null
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null
                    && path.matches()) {
                // Group 1, the numeric id, becomes the Webhook id.
                return Result.ok(new Webhook(uri, path.group(1)));
            }
        } catch (URISyntaxException ignored) {
        }
        // The issue carries only the masked text, not the URL as typed.
        return Result.failure(Issue.error(INVALID, "value", Secrets.maskUrl(text)));
    }

    /** Parser for public Discord webhooks. */
    public static ValueParser<Webhook> parser() {
        return raw -> validate(raw, false);
    }

    /** Parser with a choice between the public Discord API and a local test server. */
    public static ValueParser<Webhook> parser(boolean allowLocalTestServer) {
        return raw -> validate(raw, allowLocalTestServer);
    }
}
