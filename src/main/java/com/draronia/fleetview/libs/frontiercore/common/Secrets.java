/*
 * Rewrites credentials and URLs into forms that can be logged. mask hides a credential behind a
 * fixed four-character mask. maskUrl parses one URL with java.net.URI and rebuilds it from scheme,
 * host, port and a filtered path, masking user-info, the query and the last path segment. maskUrls
 * finds URL-like tokens in free text with URL_IN_TEXT and runs each one through maskUrl. URLs that
 * cannot be parsed, or that have no host, collapse to the mask entirely.
 */
package com.draronia.fleetview.libs.frontiercore.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/// Masking of credentials and URLs for the logs, applied consistently wherever a
/// secret or a URL might be logged.
public final class Secrets {
    public static final String MASK = "****";

    /// Characters kept before the ellipsis when an identifier is abbreviated: enough
    /// to recognize an object across log lines without exposing it entirely.
    private static final int KEPT_PREFIX = 4;

    /// A URI as it appears in logged text: scheme, optionally compound (`jdbc:mysql`),
    /// then `://`. Matched greedily and then cleaned of trailing punctuation.
    private static final Pattern URL_IN_TEXT = Pattern.compile(
        "[A-Za-z][A-Za-z0-9+.-]*(?::[A-Za-z][A-Za-z0-9+.-]*)*://[^\\s\"'<>`]+");

    /// Punctuation that may legitimately follow a URL in prose.
    private static final String TRAILING_PUNCTUATION = ".,;:!?)]}";

    private Secrets() {
    }

    /// The masked rendering of a credential, for deliberate display. Empty or null gives
    /// an empty string.
    ///
    /// A credential does not leak its length: the mask always has four characters.
    public static String mask(@Nullable String secret) {
        return (secret == null || secret.isEmpty()) ? "" : MASK;
    }

    /// A URL sanitized enough to be written to a log.
    ///
    /// Scheme, host and port are kept. User-info and the query are replaced by the mask.
    /// In a path of more than one segment, the last non-empty segment is masked; other
    /// segments that look like identifiers are abbreviated to their first characters, so
    /// that log lines about the same object can still be connected. Anything that cannot
    /// be parsed as a URI with scheme and host is masked entirely.
    public static String maskUrl(@Nullable String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException malformed) {
            // An unparseable string may contain credentials anywhere: mask all of it.
            return MASK;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Input without a scheme, or a URI with no server-based host such as a mailto address,
        // ends here and is masked whole.
        if (scheme == null || host == null) {
            return MASK;
        }
        var result = new StringBuilder(scheme).append("://");
        // User-info is never repeated: it may be a username or a password.
        if (uri.getRawUserInfo() != null) {
            result.append(MASK).append('@');
        }
        result.append(host);
        if (uri.getPort() >= 0) {
            result.append(':').append(uri.getPort());
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // The -1 limit keeps trailing empty strings, so the original slashes are reproduced; index
        // 0 is the empty text before the leading slash, and the loop below skips it.
        String[] segments = path.split("/", -1);
        // Trailing slashes leave empty segments that must not shift which segment counts as last.
        int last = segments.length - 1;
        while (last > 0 && segments[last].isEmpty()) {
            last--;
        }
        for (int index = 1; index < segments.length; index++) {
            String segment = segments[index];
            result.append('/');
            if (segment.isEmpty()) {
                continue;
            }
            if (index == last && last > 1) {
                result.append(MASK);
            } else if (looksLikeIdentifier(segment)) {
                // looksLikeIdentifier guarantees at least 12 characters, so taking the first four
                // never runs past the end.
                result.append(segment, 0, KEPT_PREFIX).append(Texts.ELLIPSIS);
            } else {
                result.append(segment);
            }
        }
        if (uri.getRawQuery() != null) {
            // Only the presence of a query is shown and its contents are never copied; the
            // fragment is not rendered at all.
            result.append('?').append(MASK);
        }
        return result.toString();
    }

    /// The text with every URL it contains masked by [#maskUrl(String)]. A compound scheme
    /// prefix and trailing punctuation are kept as they are.
    ///
    /// @param text the text in which URLs must be masked, possibly null (empty result)
    public static String maskUrls(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher matcher = URL_IN_TEXT.matcher(text);
        var result = new StringBuilder();
        while (matcher.find()) {
            String token = matcher.group();
            int end = token.length();
            // Trailing punctuation belongs to the surrounding prose, not to the URL:
            // "see https://host.example."
            while (end > 0 && TRAILING_PUNCTUATION.indexOf(token.charAt(end - 1)) >= 0) {
                end--;
            }
            String trailing = token.substring(end);
            token = token.substring(0, end);
            int separator = token.indexOf("://");
            int schemeStart = token.lastIndexOf(':', separator - 1) + 1;
            String masked = token.substring(0, schemeStart) + maskUrl(token.substring(schemeStart));
            // quoteReplacement stops a "$" or a backslash in the rebuilt URL from being read as a
            // group reference by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(masked + trailing));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /// True if the segment is at least 12 characters long and contains a digit: a plain
    /// word such as "authentication" stays readable, while tokens and account identifiers
    /// are abbreviated.
    private static boolean looksLikeIdentifier(String segment) {
        // For example, "authentication" has 14 characters but no digit, so it stays readable.
        if (segment.length() < 12) {
            return false;
        }
        for (int index = 0; index < segment.length(); index++) {
            if (Character.isDigit(segment.charAt(index))) {
                return true;
            }
        }
        return false;
    }
}
