/*
 * Holds one published action and keeps it consistent: the compact constructor checks the name, the
 * command-or-internal choice, the parameter count and uniqueness, then either the template or the
 * internal contract, and normalises the template and parameter list. At run time validate turns
 * supplied strings into canonical values through each ParamSpec, and render substitutes those
 * values into the template. canonical and hash derive a fingerprint from the same fields, so a
 * change to the name, template, internal key or any parameter bound changes the hash.
 */
package com.draronia.fleetview.protocol.action;

import com.draronia.fleetview.libs.frontiercore.common.Ids;
import com.draronia.fleetview.protocol.SafeText;
import com.draronia.fleetview.protocol.crypto.Fingerprints;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One action a vehicle can be authorised to run, as published by the
 * controller.
 *
 * <p>The {@linkplain #hash() hash} covers everything in the
 * {@linkplain #canonical() canonical text}: the name, the command template or
 * internal action, and every parameter with its type and bounds.
 *
 * <h2>Invariants</h2>
 * <ul>
 *   <li>exactly one of {@code command} or {@code internal} is present;</li>
 *   <li>every placeholder in the command template is a declared parameter;</li>
 *   <li>every declared parameter appears in the template;</li>
 *   <li>parameter names are unique.</li>
 * </ul>
 *
 * {@link #validate(Map)} yields canonical parameter values, and
 * {@link #render(Map)} the final command line.
 */
public record ActionDefinition(
        String name,
        Optional<String> command,
        Optional<InternalAction> internal,
        List<ParamSpec> params
) {

    /** The longest command template, in characters. */
    public static final int MAX_COMMAND = 256;
    /** The most parameters an action can declare. */
    public static final int MAX_PARAMS = 8;

    /**
     * A placeholder is a brace pair around a lowercase name of 1 to 32 characters starting with a
     * letter or digit; {Count} or {a b} do not match and are refused as malformed further down.
     */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("\\{([a-z0-9][a-z0-9_-]{0,31})}");

    /** Validates the definition. */
    public ActionDefinition {
        if (!Ids.isValid(name, 32)) {
            throw new IllegalArgumentException("Invalid action name: " + name);
        }
        // Both present or both empty is refused, so the record is always exactly one kind of
        // action.
        if (command.isPresent() == internal.isPresent()) {
            throw new IllegalArgumentException(
                    "Action " + name + ": give either a command or an internal action");
        }
        if (params.size() > MAX_PARAMS) {
            throw new IllegalArgumentException(
                    "Action " + name + ": at most " + MAX_PARAMS + " parameters");
        }
        // Parameters are indexed by name so duplicates are caught and the template and internal
        // checks can look them up; LinkedHashMap keeps declaration order.
        final Map<String, ParamSpec> byName = new LinkedHashMap<>();
        for (final ParamSpec param : params) {
            if (byName.put(param.name(), param) != null) {
                throw new IllegalArgumentException(
                        "Action " + name + ": parameter " + param.name() + " twice");
            }
        }
        if (command.isPresent()) {
            // Only one leading slash is removed, so /say becomes say while //say keeps one slash
            // and is checked as it stands.
            String template = command.get();
            // The template is stored without the leading slash.
            if (template.startsWith("/")) {
                template = template.substring(1);
            }
            checkTemplate(name, template, byName);
            // Reassigning the parameter in a compact constructor changes what the record stores,
            // so command() never returns the stripped slash.
            command = Optional.of(template);
        } else {
            internal.get().check(name, byName);
        }
        // List.copyOf makes the stored list unmodifiable, so later changes to the caller's list do
        // not reach the definition.
        params = List.copyOf(params);
    }

    private static void checkTemplate(
            final String name,
            final String template,
            final Map<String, ParamSpec> params
    ) {
        if (template.isBlank() || template.length() > MAX_COMMAND) {
            throw new IllegalArgumentException(
                    "Action " + name + ": the command must have 1 to " + MAX_COMMAND + " characters");
        }
        if (!SafeText.isSafe(template)) {
            throw new IllegalArgumentException(
                    "Action " + name + ": the command contains a control, format or separator character");
        }
        // Records which declared parameters appear; a placeholder may repeat and is then counted
        // once.
        final Set<String> used = new HashSet<>();
        final Matcher matcher = PLACEHOLDER.matcher(template);
        while (matcher.find()) {
            final ParamSpec param = params.get(matcher.group(1));
            if (param == null) {
                throw new IllegalArgumentException(
                        "Action " + name + ": {" + matcher.group(1) + "} is not a declared parameter");
            }
            // Text values are never placed into a command line.
            if (param.type() == ParamType.TEXT) {
                throw new IllegalArgumentException(
                        "Action " + name + ": a text parameter cannot be placed in a command");
            }
            used.add(param.name());
        }
        // Any brace left after removing the placeholders is a malformed one.
        final String rest = PLACEHOLDER.matcher(template).replaceAll("");
        if (rest.indexOf('{') >= 0 || rest.indexOf('}') >= 0) {
            throw new IllegalArgumentException("Action " + name + ": malformed placeholder in the command");
        }
        // The reverse direction: a declared parameter that never appears in the template is
        // refused, so every declared parameter reaches the command line.
        for (final String param : params.keySet()) {
            if (!used.contains(param)) {
                throw new IllegalArgumentException(
                        "Action " + name + ": parameter " + param + " is not used");
            }
        }
    }

    /** The parameter with the given name, if it is declared. */
    public Optional<ParamSpec> param(final String param) {
        // A linear scan; names are unique, so the first match is the only one.
        return params.stream().filter(spec -> spec.name().equals(param)).findFirst();
    }

    /**
     * Validates a set of supplied values against the declared parameters.
     *
     * <p>A parameter the action does not declare is refused too.
     */
    public ParamCheck validate(final Map<String, String> values) {
        final Map<String, String> canonical = new LinkedHashMap<>();
        final Map<String, String> refused = new LinkedHashMap<>();
        // Keys the action does not declare are refused first, each with the reason
        // unknown-parameter.
        for (final String given : values.keySet()) {
            if (param(given).isEmpty()) {
                refused.put(given, "unknown-parameter");
            }
        }
        // A declared parameter absent from values is passed on as null and refused with missing,
        // since ParamSpec has no default.
        for (final ParamSpec param : params) {
            final var check = param.validate(values.get(param.name()));
            if (check.accepted()) {
                canonical.put(param.name(), check.value());
            } else {
                refused.put(param.name(), check.reason());
            }
        }
        // All or nothing: one refusal empties values. With count declared integer 0..64, the input
        // count=5, x=1 gives no values and refused x=unknown-parameter.
        return refused.isEmpty()
                ? new ParamCheck(Map.copyOf(canonical), Map.of())
                : new ParamCheck(Map.of(), Map.copyOf(refused));
    }

    /**
     * Renders the command line with canonical values substituted in.
     *
     * <p>Only values that passed {@link #validate(Map)} may be handed here;
     * any value outside {@code [A-Za-z0-9_-]+} is refused.
     */
    public String render(final Map<String, String> canonical) {
        // Internal actions have no template, so calling this on one throws IllegalStateException.
        final String template = command.orElseThrow(
                () -> new IllegalStateException(name + " is an internal action"));
        final Matcher matcher = PLACEHOLDER.matcher(template);
        final StringBuilder line = new StringBuilder();
        while (matcher.find()) {
            final String value = canonical.get(matcher.group(1));
            // The character check is repeated so that a value which skipped validate, or a
            // placeholder absent from the map, stops rendering instead of reaching the command
            // line.
            if (value == null || !value.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException(
                        "Unvalidated value for {" + matcher.group(1) + "}");
            }
            // quoteReplacement keeps any dollar sign or backslash literal; with template kick
            // {who} and who=bob_1 the line becomes kick bob_1.
            matcher.appendReplacement(line,
                    Matcher.quoteReplacement(value));
        }
        matcher.appendTail(line);
        return line.toString();
    }

    /**
     * The canonical text of everything that decides what would run.
     *
     * <p>Parameters are sorted by name so that the declaration order does not
     * change the text.
     */
    public String canonical() {
        final List<String> lines = new ArrayList<>();
        lines.add("name=" + name);
        // Exactly one of command and internal is present, so this yields either command=template
        // or internal=key.
        lines.add(command
                .map(template -> "command=" + template)
                .orElseGet(() -> "internal=" + internal.orElseThrow().key()));
        // Sorting by name makes the text independent of declaration order; each line looks like
        // param=count:integer:0:64.
        params.stream()
                .sorted(Comparator.comparing(ParamSpec::name))
                .forEach(param -> lines.add("param=" + param.canonical()));
        return String.join("\n", lines);
    }

    /** The first 16 bytes of the SHA-256 of {@link #canonical()}, as 32 hexadecimal characters. */
    public String hash() {
        // The canonical text is encoded as UTF-8 before hashing, and only bytes 0 to 15 of the
        // digest are formatted, two lowercase hex characters each, giving 32 characters.
        final byte[] digest = Fingerprints.sha256(canonical().getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest, 0, 16);
    }

    /**
     * The outcome of {@link #validate(Map)}. Either every value was accepted, in
     * which case {@link #values()} holds all of them, or none of them are.
     */
    public record ParamCheck(Map<String, String> values, Map<String, String> refused) {

        /** Whether every supplied parameter was accepted. */
        public boolean accepted() {
            // Decided by refused alone; validate never fills both maps, so values is empty
            // whenever this is false.
            return refused.isEmpty();
        }
    }
}
