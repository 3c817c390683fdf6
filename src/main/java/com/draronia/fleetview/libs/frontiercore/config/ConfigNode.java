/*
 * Wraps one position in a parsed YAML tree so readers can pull typed values out of it, while every
 * problem goes into the shared ReadContext with this node's file, path, line and column instead of
 * being thrown. get and child build new immutable nodes. clamp and required return flagged copies,
 * and child always starts unflagged, so the flags must be applied after get, on the node whose
 * value is read. Each typed getter goes through scalar, which handles absent and non-scalar
 * values, then parses; on any failure it records an issue and returns the caller's fallback.
 * closed reports undeclared keys, and plain turns subtrees into ordinary strings, lists and maps.
 */
package com.draronia.fleetview.libs.frontiercore.config;

import com.draronia.fleetview.libs.frontiercore.common.Durations;
import com.draronia.fleetview.libs.frontiercore.common.Ids;
import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.LocalizedText;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.config.internal.Levenshtein;
import com.draronia.fleetview.libs.frontiercore.config.internal.YamlValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * One location in a parsed document. Issues gathered here carry this node's file,
 * path, line and column.
 */
public final class ConfigNode {

    /**
     * Exactly a hash followed by six hex digits, and matches() requires the whole trimmed text to
     * fit, so three-digit or eight-digit forms are rejected.
     */
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    /**
     * The hour may have one or two digits and seconds are optional, so both 7:05 and 07:05:30
     * parse.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm[:ss]");

    private final ReadContext context;
    private final String path;
    private final @Nullable YamlValue value;
    /**
     * Line and column point at the value itself, or for an absent child at the nearest existing
     * parent, so issues about missing keys land on the enclosing section.
     */
    private final int line;
    private final int column;
    /**
     * When set, outOfRange warns and substitutes the nearest bound instead of recording an error
     * and returning the fallback.
     */
    private final boolean clamp;
    /**
     * When set, an absent or null value is reported as missing; otherwise absence silently yields
     * the fallback.
     */
    private final boolean required;

    private ConfigNode(
            ReadContext context,
            String path,
            @Nullable YamlValue value,
            int line,
            int column,
            boolean clamp,
            boolean required) {
        this.context = context;
        this.path = path;
        this.value = value;
        this.line = line;
        this.column = column;
        this.clamp = clamp;
        this.required = required;
    }

    /**
     * Starts at the document's top mapping with an empty path, which child relies on to avoid a
     * leading dot.
     */
    static ConfigNode root(ReadContext context) {
        return new ConfigNode(
                context, "", context.root,
                context.root.line(), context.root.column(),
                false, false);
    }

    /** A nested value addressed by a dotted path, falling back to a renamed key when absent. */
    public ConfigNode get(String dottedPath) {
        // Walks one segment at a time; a missing segment yields an absent node whose descendants
        // stay absent, so deep lookups never fail here.
        ConfigNode node = this;
        for (String segment : dottedPath.split("\\.")) {
            node = node.child(segment);
        }
        // The renames table is consulted only when the new path is absent, and it is keyed by the
        // full new path; a file that sets both keys uses the new one.
        if (node.isAbsent()) {
            String old = context.renames.get(node.path);
            if (old != null) {
                // The old path is resolved from the root, not from this node, because renames hold
                // full dotted paths. With a rename from server.port to network.port,
                // get("network.port") on a file that only has server.port reads that value and
                // warns at its position.
                ConfigNode legacy = root(context).get(old);
                if (!legacy.isAbsent()) {
                    legacy.warning("config.renamed-key", "old", old, "new", node.path);
                    // Keeps the old key's path and position, so later issues about this value
                    // point at the text the user actually wrote.
                    return new ConfigNode(
                            context, legacy.path, legacy.value,
                            legacy.line, legacy.column, node.clamp, node.required);
                }
            }
        }
        return node;
    }

    private ConfigNode child(String key) {
        // Nested keys are joined with dots; the root's empty path leaves the first key undotted,
        // giving "a" then "a.b".
        String childPath = path.isEmpty() ? key : path + "." + key;
        // containsKey separates a present key from a missing one; a missing key falls through to a
        // node with no value.
        if (value instanceof YamlValue.Mapping mapping && mapping.entries().containsKey(key)) {
            YamlValue child = mapping.entries().get(key);
            return new ConfigNode(context, childPath, child, child.line(), child.column(), false, false);
        }
        // An absent child inherits this node's line and column because there is no text of its own
        // to point at.
        return new ConfigNode(context, childPath, null, line, column, false, false);
    }

    /** Out-of-range values are clamped and warned rather than rejected. */
    public ConfigNode clamp() {
        // Returns a copy rather than changing this node, so the same location can be read both
        // strictly and leniently.
        return new ConfigNode(context, path, value, line, column, true, required);
    }

    /** A value that must be present; its absence is an error, not a default. */
    public ConfigNode required() {
        return new ConfigNode(context, path, value, line, column, clamp, true);
    }

    public String path() {
        return path;
    }

    public Issue.Location location() {
        return new Issue.Location(context.file, path, line, column);
    }

    public boolean exists() {
        return !isAbsent();
    }

    public boolean isSection() {
        return value instanceof YamlValue.Mapping;
    }

    /**
     * Placeholders are passed as alternating name and value arguments, for example "value", text.
     */
    public void error(String key, String... placeholderPairs) {
        context.add(Issue.error(key, placeholderPairs).at(location()));
    }

    public void warning(String key, String... placeholderPairs) {
        context.add(Issue.warning(key, placeholderPairs).at(location()));
    }

    // ----- Scalars ----------------------------------------------------------

    public String string(String fallback) {
        // Any scalar counts as text, including unquoted numbers or booleans, because only the
        // scalar's source text is used.
        YamlValue.Scalar scalar = scalar("text");
        return scalar == null ? fallback : scalar.text();
    }

    public Optional<String> optionalString() {
        YamlValue.Scalar scalar = scalar("text");
        return scalar == null ? Optional.empty() : Optional.of(scalar.text());
    }

    /**
     * Reads as a long and narrows. Since min, max and fallback are ints, every value that can come
     * back, whether parsed in range, bounded or fallback, fits in an int.
     */
    public int integer(int fallback, int min, int max) {
        return (int) longValue(fallback, min, max);
    }

    public long longValue(long fallback, long min, long max) {
        YamlValue.Scalar scalar = scalar("integer");
        if (scalar == null) {
            return fallback;
        }
        long parsed;
        try {
            // Trimming and dropping underscores lets 1_000 read as 1000; a leading sign is
            // accepted, and text outside the long range becomes the invalid-integer error.
            parsed = Long.parseLong(scalar.text().trim().replace("_", ""));
        } catch (NumberFormatException invalid) {
            error("config.invalid-integer", "value", scalar.text());
            return fallback;
        }
        if (parsed < min || parsed > max) {
            // Picks the nearest bound: with min 1, max 100 and input 250, bounded is 100, and
            // outOfRange decides whether that or the fallback is returned.
            long bounded = Math.max(min, Math.min(max, parsed));
            return outOfRange(String.valueOf(parsed), String.valueOf(min), String.valueOf(max),
                    String.valueOf(bounded)) ? bounded : fallback;
        }
        return parsed;
    }

    public double decimal(double fallback, double min, double max) {
        YamlValue.Scalar scalar = scalar("number");
        if (scalar == null) {
            return fallback;
        }
        double parsed;
        try {
            parsed = Double.parseDouble(scalar.text().trim().replace("_", ""));
        } catch (NumberFormatException invalid) {
            // Unparseable text becomes NaN so it shares the non-finite check with Infinity and
            // NaN, which parseDouble accepts but this method rejects.
            parsed = Double.NaN;
        }
        if (!Double.isFinite(parsed)) {
            error("config.invalid-decimal", "value", scalar.text());
            return fallback;
        }
        if (parsed < min || parsed > max) {
            double bounded = Math.max(min, Math.min(max, parsed));
            // The original text is reported rather than the parsed double, so the message shows
            // what the user wrote.
            return outOfRange(scalar.text(), String.valueOf(min), String.valueOf(max),
                    String.valueOf(bounded)) ? bounded : fallback;
        }
        return parsed;
    }

    public boolean bool(boolean fallback) {
        YamlValue.Scalar scalar = scalar("true or false");
        if (scalar == null) {
            return fallback;
        }
        String text = scalar.text().trim();
        // Only true or false, in any letter case, is accepted; yes, no, 1 or 0 are errors, whereas
        // Boolean.parseBoolean alone would quietly turn them into false.
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            error("config.invalid-boolean", "value", text);
            return fallback;
        }
        return Boolean.parseBoolean(text);
    }

    public <E extends Enum<E>> E enumValue(Class<E> type, E fallback) {
        YamlValue.Scalar scalar = scalar("one of " + accepted(type));
        if (scalar == null) {
            return fallback;
        }
        // Normalises the written form to constant style, so "read-only" becomes READ_ONLY, then
        // matches by exact name.
        String wanted = scalar.text().trim().replace('-', '_').toUpperCase(Locale.ROOT);
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equals(wanted)) {
                return constant;
            }
        }
        error("config.invalid-enum", "value", scalar.text(), "accepted", accepted(type));
        return fallback;
    }

    /**
     * Produces the user-facing spelling of the constants, the inverse of the normalisation in
     * enumValue: READ_ONLY becomes read-only.
     */
    private static <E extends Enum<E>> String accepted(Class<E> type) {
        return Arrays.stream(type.getEnumConstants())
                .map(constant -> constant.name().toLowerCase(Locale.ROOT).replace('_', '-'))
                .collect(Collectors.joining(", "));
    }

    // ----- Structure --------------------------------------------------------

    public List<String> stringList(List<String> fallback) {
        if (isAbsent()) {
            if (required) {
                error("config.missing-value");
            }
            return fallback;
        }
        if (!(value instanceof YamlValue.Sequence sequence)) {
            error("config.expected-list");
            return fallback;
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < sequence.items().size(); i++) {
            YamlValue item = sequence.items().get(i);
            // Null entries and nested lists or maps are each reported at their own indexed path,
            // such as hosts[2], and skipped, so one bad item does not discard the rest of the
            // list.
            if (item instanceof YamlValue.Scalar scalar && scalar.kind() != YamlValue.Kind.NULL) {
                texts.add(scalar.text());
            } else {
                context.add(Issue.error("config.expected-value", "expected", "text")
                        .at(new Issue.Location(context.file, path + "[" + i + "]",
                                item.line(), item.column())));
            }
        }
        // Returns an unmodifiable copy holding only the valid items.
        return List.copyOf(texts);
    }

    public Map<String, ConfigNode> children() {
        if (isAbsent()) {
            if (required) {
                error("config.missing-section");
            }
            return Map.of();
        }
        if (!(value instanceof YamlValue.Mapping mapping)) {
            error("config.expected-section");
            return Map.of();
        }
        // Insertion order keeps the file's key order for callers that iterate sections.
        Map<String, ConfigNode> children = new LinkedHashMap<>();
        for (String key : mapping.entries().keySet()) {
            // Each child is built through child, so it carries its own path and position and
            // starts without clamp or required.
            children.put(key, child(key));
        }
        return children;
    }

    public List<ConfigNode> items() {
        if (isAbsent()) {
            if (required) {
                error("config.missing-value");
            }
            return List.of();
        }
        if (!(value instanceof YamlValue.Sequence sequence)) {
            error("config.expected-list");
            return List.of();
        }
        List<ConfigNode> items = new ArrayList<>();
        for (int i = 0; i < sequence.items().size(); i++) {
            YamlValue item = sequence.items().get(i);
            // Items get bracketed paths such as routes[0], so lookups inside an item report paths
            // like routes[0].name.
            items.add(new ConfigNode(
                    context, path + "[" + i + "]", item, item.line(), item.column(), false, false));
        }
        return items;
    }

    /** Warns about keys this section does not declare, with a did-you-mean suggestion. */
    public void closed(Collection<String> known) {
        // Only mappings are checked; absent or non-section values are left to whichever getter
        // reads them.
        if (!(value instanceof YamlValue.Mapping mapping)) {
            return;
        }
        // A set copy gives constant-time membership tests for every key in the section.
        Set<String> accepted = Set.copyOf(known);
        for (String key : mapping.entries().keySet()) {
            if (accepted.contains(key)) {
                continue;
            }
            // Uses the key's own position when one was recorded, otherwise this section's.
            int[] position = mapping.keyPositions().getOrDefault(key, new int[] {line, column});
            Issue.Location where = new Issue.Location(
                    context.file, path.isEmpty() ? key : path + "." + key,
                    position[0], position[1]);
            // The suggestion, when there is one, is taken from the declared keys; with none, a
            // plain unknown-key warning is issued instead.
            Optional<String> suggestion = Levenshtein.closest(key, known);
            Issue issue = suggestion
                    .map(closest -> Issue.warning("config.unknown-key-suggestion",
                            "key", key, "suggestion", closest))
                    .orElseGet(() -> Issue.warning("config.unknown-key", "key", key));
            context.add(issue.at(where));
        }
    }

    public void closed(String... known) {
        closed(Arrays.asList(known));
    }

    // ----- Library value kinds ---------------------------------------------

    public Duration duration(Duration fallback) {
        // Rejects negative durations, with the widest upper bound this overload offers.
        return duration(fallback, Duration.ZERO, Duration.ofSeconds(Long.MAX_VALUE / 1000));
    }

    public Duration duration(Duration fallback, Duration min, Duration max) {
        YamlValue.Scalar scalar = scalar("duration");
        if (scalar == null) {
            return fallback;
        }
        Result<Duration> parsed = Durations.parse(scalar.text());
        // Parse issues are forwarded through report, which pins this node's location on those that
        // carry none.
        if (parsed.hasErrors()) {
            report(parsed);
            return fallback;
        }
        Duration duration = parsed.value();
        if (duration.compareTo(min) < 0 || duration.compareTo(max) > 0) {
            // Only one side can be exceeded, so the bound is chosen by which comparison failed.
            Duration bounded = duration.compareTo(min) < 0 ? min : max;
            return outOfRange(Durations.format(duration), Durations.format(min),
                    Durations.format(max), Durations.format(bounded)) ? bounded : fallback;
        }
        return duration;
    }

    public LocalTime time(LocalTime fallback) {
        return convert("time", fallback, text -> LocalTime.parse(text, TIME), "config.invalid-time");
    }

    public ZoneId zone(ZoneId fallback) {
        // ZoneId.of signals unknown or malformed zones with DateTimeException subclasses, which
        // convert turns into the invalid-zone issue.
        return convert("time zone", fallback, ZoneId::of, "config.invalid-zone");
    }

    /** Parses an {@code #RRGGBB} colour into a 0xRRGGBB value. */
    public int color(int fallback) {
        YamlValue.Scalar scalar = scalar("colour #RRGGBB");
        if (scalar == null) {
            return fallback;
        }
        String text = scalar.text().trim();
        if (!COLOR.matcher(text).matches()) {
            error("config.invalid-color", "value", text);
            return fallback;
        }
        // Parses the six digits after the hash, so #FF8000 yields 0xFF8000; the result is never
        // negative and stays below 0x1000000.
        return Integer.parseInt(text.substring(1), 16);
    }

    public String id(String fallback, int maxLength) {
        YamlValue.Scalar scalar = scalar("identifier");
        if (scalar == null) {
            return fallback;
        }
        // Validates the trimmed text with Ids and, on success, returns the value it hands back
        // rather than the raw text.
        Result<String> id = Ids.validate(scalar.text().trim(), maxLength);
        if (id.hasErrors()) {
            report(id);
            return fallback;
        }
        return id.value();
    }

    /** An http or https URL with a host; empty when absent or blank. */
    public Optional<URI> optionalUrl() {
        YamlValue.Scalar scalar = scalar("URL");
        // Blank text counts as unset, so an empty value turns the URL off without an error.
        if (scalar == null || scalar.text().isBlank()) {
            return Optional.empty();
        }
        String text = scalar.text().trim();
        try {
            URI uri = new URI(text);
            // The scheme is compared case-insensitively; a URI without a scheme gets an empty one
            // and fails the check.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            // Requiring a host also rejects text that parses as a URI but has no host part.
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                return Optional.of(uri);
            }
        } catch (URISyntaxException ignored) {
            // Reported below with the configured value.
        }
        error("config.invalid-url", "value", text);
        return Optional.empty();
    }

    public LocalizedText text(LocalizedText fallback) {
        if (isAbsent()) {
            if (required) {
                error("config.missing-value");
            }
            return fallback;
        }
        // Scalars and mappings are both handed to LocalizedText.fromYaml as plain values; only
        // lists are refused.
        if (value instanceof YamlValue.Sequence) {
            error("config.expected-value", "expected", "text");
            return fallback;
        }
        return LocalizedText.fromYaml(plain(value));
    }

    /** Parses the value with the given parser, reporting its issues. */
    public <T> T parsed(ValueParser<T> parser, T fallback) {
        return optionalParsed(parser).orElse(fallback);
    }

    public <T> Optional<T> optionalParsed(ValueParser<T> parser) {
        YamlValue.Scalar scalar = scalar("value");
        if (scalar == null) {
            return Optional.empty();
        }
        // The parser gets trimmed text, and its issues are reported even when it also returns a
        // value, so its warnings are not lost.
        Result<T> result = parser.parse(scalar.text().trim());
        report(result);
        return result.asOptional();
    }

    public <T> T value(Class<T> type, T fallback) {
        // A type with no registered parser throws instead of recording an issue, because no file
        // content can cause or correct it.
        ValueParser<T> parser = context.parsers.find(type)
                .orElseThrow(() -> new IllegalStateException(
                        "No configuration parser registered for " + type.getSimpleName()));
        return parsed(parser, fallback);
    }

    public @Nullable Object raw() {
        // Returns plain Java strings, lists and maps, or null when the value is absent.
        return isAbsent() ? null : plain(value);
    }

    // ----- Internals --------------------------------------------------------

    private <T> T convert(String expected, T fallback, Function<String, T> parser, String issueKey) {
        // Shared path for java.time parsers that signal failure by throwing; both exception
        // families map to the single issue key given.
        YamlValue.Scalar scalar = scalar(expected);
        if (scalar == null) {
            return fallback;
        }
        try {
            return parser.apply(scalar.text().trim());
        } catch (DateTimeException | IllegalArgumentException invalid) {
            error(issueKey, "value", scalar.text());
            return fallback;
        }
    }

    private void report(Result<?> result) {
        for (Issue issue : result.issues()) {
            // Issues that already carry a location keep it; only those without one are pinned to
            // this node.
            context.add(issue.location().isPresent() ? issue : issue.at(location()));
        }
    }

    /**
     * Returns whether the caller should use the bounded value. The clamped warning names the value
     * used, while the out-of-range error names only the allowed range.
     */
    private boolean outOfRange(String actual, String min, String max, String used) {
        if (clamp) {
            warning("config.clamped", "value", actual, "min", min, "max", max, "used", used);
            return true;
        }
        error("config.out-of-range", "value", actual, "min", min, "max", max);
        return false;
    }

    /**
     * Central gate for scalar getters: absence gives null, plus a missing-value error if required;
     * a list or map gives an expected-value error naming what was wanted. A null result always
     * means use the fallback.
     */
    private YamlValue.@Nullable Scalar scalar(String expected) {
        if (isAbsent()) {
            if (required) {
                error("config.missing-value");
            }
            return null;
        }
        if (value instanceof YamlValue.Scalar scalar) {
            return scalar;
        }
        error("config.expected-value", "expected", expected);
        return null;
    }

    private boolean isAbsent() {
        // An explicit null scalar counts the same as a missing key, so required checks and
        // fallbacks treat both alike.
        return value == null || (value instanceof YamlValue.Scalar scalar
                && scalar.kind() == YamlValue.Kind.NULL);
    }

    static @Nullable Object plain(@Nullable YamlValue value) {
        // Covers every YamlValue variant with no default branch, so adding a variant makes this
        // switch fail to compile until it is handled.
        return switch (value) {
            case null -> null;
            case YamlValue.Scalar scalar -> scalar.kind() == YamlValue.Kind.NULL ? null : scalar.text();
            case YamlValue.Sequence sequence -> sequence.items().stream().map(ConfigNode::plain).toList();
            // The copy keeps the mapping's key order.
            case YamlValue.Mapping mapping -> {
                Map<String, @Nullable Object> copy = new LinkedHashMap<>();
                mapping.entries().forEach((key, item) -> copy.put(key, plain(item)));
                yield copy;
            }
        };
    }
}
