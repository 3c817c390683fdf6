/*
 * Composes a YAML string with SnakeYAML under fixed limits on size, aliases, nesting and duplicate
 * keys, then walks the node graph into immutable YamlValue records that keep 1-based positions.
 * read builds the loader, turns any SnakeYAML exception into a single failed Result, and hands the
 * root node to a Converter that recurses through mappings, sequences and scalars. The Converter
 * appends to one shared issue list across the whole walk, so problems pile up instead of stopping
 * at the first. read inspects that list only after conversion, then requires the root to be a
 * mapping or null.
 */
package com.draronia.fleetview.libs.frontiercore.config.internal;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Result;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.Mark;
import org.yaml.snakeyaml.error.MarkedYAMLException;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Turns an untrusted YAML string into a clean {@link YamlValue} tree (or a {@link ValidationReport} of the problems).
 *
 * <p>
 * The document is composed with a SnakeYAML <em>safe</em> loader:
 *
 * <ul>
 * <li>Aliases are bounded by the alias-count limit; recursive keys are refused.</li>
 * <li>Duplicate keys fail fast.</li>
 * <li>Only scalar keys are accepted; the {@code <<} merge is handled as a special case.</li>
 * </ul>
 *
 * <p>
 * Every node records the 1-based {@code line}/{@code column} where it begins, so a failure surfaces as a precise
 * {@link Issue.Location} on the collected {@link ValidationReport} rather than a thrown exception.
 */
public final class YamlReader {
    /** Maximum code points per document. */
    public static final int MAX_CODE_POINTS = 4_194_304;
    /** Maximum aliases for collections per document. */
    public static final int MAX_ALIASES = 32;
    /** Maximum nesting depth. */
    private static final int MAX_DEPTH = 64;
    /**
     * Plain keys equal to one of these words, compared in lower case, draw a warning in put, yet
     * the key is still stored as its text; a plain key On warns, while a quoted 'on' does not.
     */
    private static final Set<String> BOOLEAN_KEYS = Set.of("yes", "no", "on", "off", "y", "n");

    /**
     * Only static entry points exist, so no instance is ever made.
     */
    private YamlReader() {
    }

    /**
     * Reads {@code content} into its root mapping tree, recording positions against {@code file}.
     *
     * @param file the source file name, for location prefixes
     * @param content the untrusted YAML document
     * @return the root mapping on success ({@link ValidationReport} warnings—such as boolean-lookalike keys—ride along),
     *         else a failed {@link Result} carrying the collected issues; it never throws for malformed content
     */
    public static Result<YamlValue.Mapping> read(String file, String content) {
        // With these options a repeated key is rejected while composing, recursive keys are
        // refused, and input past the code-point, alias or nesting limit raises a YAMLException
        // that the catches below turn into an issue.
        final LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        options.setMaxAliasesForCollections(MAX_ALIASES);
        options.setCodePointLimit(MAX_CODE_POINTS);
        options.setAllowRecursiveKeys(false);
        options.setNestingDepthLimit(MAX_DEPTH);

        final DumperOptions dumper = new DumperOptions();
        // The loader is built anew on each call, so read keeps no state between documents; one
        // options object feeds both the constructor and the Yaml instance.
        final Yaml yaml = new Yaml(new SafeConstructor(options), new Representer(dumper), dumper, options);

        final Node root;
        try {
            // compose builds only the node graph with resolved tags and creates no Java objects;
            // scalar reads those tags later.
            root = yaml.compose(new StringReader(content));
        } catch (MarkedYAMLException syntax) {
            // The mark where the problem was found is preferred, with the context mark as
            // fallback; when both are null, location gives a file-only position.
            final Mark mark = syntax.getProblemMark() != null ? syntax.getProblemMark() : syntax.getContextMark();
            // String.valueOf turns a null message into the text null instead of failing.
            final String problem = syntax.getProblem() == null ? String.valueOf(syntax.getMessage())
                    : syntax.getProblem();
            return Result.failure(Issue.error("config.syntax-error", "reason", problem).at(location(file, "", mark)));
        } catch (YAMLException invalid) {
            final String message = String.valueOf(invalid.getMessage());
            // The size-limit failure is told apart only by its message mentioning code points; any
            // other unmarked failure is reported as a syntax error, and both carry the limit as
            // max.
            final String key = message.contains("code points") ? "config.file-too-large" : "config.syntax-error";
            return Result.failure(Issue.error(key, "reason", message, "max", String.valueOf(MAX_CODE_POINTS))
                    .at(Issue.Location.of(file, "")));
        }

        if (root == null) {
            return Result.ok(YamlValue.Mapping.empty());
        }

        final List<Issue> issues = new ArrayList<>();
        // The walk starts at depth 0 with an empty path, and errors and warnings alike land in the
        // shared list.
        final YamlValue tree = new Converter(file, issues).convert(root, "", 0);
        final ValidationReport report = ValidationReport.of(issues);
        // Any error fails the whole read even though a tree was built, so a partly broken document
        // never yields a mapping.
        if (report.hasErrors()) {
            return Result.failure(report);
        }
        // A document that is only a null scalar, such as ~, also reads as an empty mapping, but
        // keeps any warnings.
        if (tree instanceof YamlValue.Scalar scalar && scalar.kind() == YamlValue.Kind.NULL) {
            return Result.ok(YamlValue.Mapping.empty(), report);
        }
        if (tree instanceof YamlValue.Mapping mapping) {
            return Result.ok(mapping, report);
        }
        // A root sequence or non-null scalar fails at the position where that root begins, and
        // earlier warnings are kept through merge.
        return Result.failure(
                report.merge(ValidationReport.of(Issue.error("config.root-not-a-section")
                        .at(new Issue.Location(file, "", tree.line(), tree.column())))));
    }

    /**
     * Used by read with an empty path; a missing mark yields a location with file and path only.
     */
    private static Issue.Location location(String file, String path, Mark mark) {
        // SnakeYAML marks are 0-based; Issue.Location is 1-based.
        return mark == null ? Issue.Location.of(file, path)
                : new Issue.Location(file, path, mark.getLine() + 1, mark.getColumn() + 1);
    }

    /**
     * Walks a composed node graph once, building dotted and indexed paths such as servers[0].host
     * for every issue it records.
     */
    private static final class Converter {
        private final String file;
        private final List<Issue> issues;
        /**
         * Each node already converted, by identity: an alias is the very node of its anchor, so
         * every occurrence shares one value instead of being converted again.
         */
        private final Map<Node, YamlValue> converted = new IdentityHashMap<>();

        Converter(String file, List<Issue> issues) {
            this.file = file;
            this.issues = issues;
        }

        /**
         * Depth counts mapping and sequence levels from the root; past MAX_DEPTH the node becomes
         * a NULL placeholder with an error, so recursion stops there.
         */
        YamlValue convert(Node node, String path, int depth) {
            final int line = node.getStartMark().getLine() + 1;
            final int column = node.getStartMark().getColumn() + 1;
            if (depth > MAX_DEPTH) {
                issues.add(Issue.error("config.too-deep", "max", String.valueOf(MAX_DEPTH))
                        .at(new Issue.Location(file, path, line, column)));
                return new YamlValue.Scalar("", YamlValue.Kind.NULL, false, line, column);
            }
            final YamlValue known = converted.get(node);
            if (known != null) {
                return known;
            }
            // Any node that is not a mapping, sequence or scalar gets an error and a NULL
            // placeholder, letting the walk go on.
            final YamlValue value = switch (node) {
                case MappingNode mapping -> mapping(mapping, path, depth, line, column);
                case SequenceNode sequence -> {
                    final List<YamlValue> items = new ArrayList<>();
                    final List<Node> values = sequence.getValue();
                    for (int i = 0; i < values.size(); i++) {
                        // Each item's path adds its index, so the second item under servers is
                        // servers[1].
                        items.add(convert(values.get(i), path + "[" + i + "]", depth + 1));
                    }
                    yield new YamlValue.Sequence(items, line, column);
                }
                case ScalarNode scalar -> scalar(scalar, line, column);
                default -> {
                    issues.add(Issue.error("config.unsupported-node")
                            .at(new Issue.Location(file, path, line, column)));
                    yield new YamlValue.Scalar("", YamlValue.Kind.NULL, false, line, column);
                }
            };
            converted.put(node, value);
            return value;
        }

        /**
         * Explicit keys are converted in source order first, while merge tuples are held back and
         * applied afterwards; entries and positions get keys in the same order.
         */
        private YamlValue.Mapping mapping(MappingNode node, String path, int depth, int line, int column) {
            final Map<String, YamlValue> entries = new LinkedHashMap<>();
            final Map<String, int[]> positions = new LinkedHashMap<>();
            final List<NodeTuple> merged = new ArrayList<>();
            for (NodeTuple tuple : node.getValue()) {
                final Node keyNode = tuple.getKeyNode();
                // Merge keys are recognised by their resolved tag rather than by text, so a quoted
                // '<<' is stored as an ordinary key.
                if (Tag.MERGE.equals(keyNode.getTag())) {
                    merged.add(tuple);
                    continue;
                }
                put(entries, positions, keyNode, tuple.getValueNode(), path, depth, true);
            }
            // YAML 1.1 merge keys: explicit keys win, so merges apply last and never override them.
            for (NodeTuple merge : merged) {
                final Node source = merge.getValueNode();
                // A merge value may be one mapping or a sequence of them, and earlier sources win
                // because keys already present are skipped; with <<: [*a, *b] where both define x,
                // a's x is kept. Each source is converted first, so its own merge keys reach this
                // mapping too.
                for (Node item : (source instanceof SequenceNode list) ? list.getValue() : List.of(source)) {
                    if (item instanceof MappingNode mapping) {
                        if (convert(mapping, path, depth + 1) instanceof YamlValue.Mapping inherited) {
                            inherited.entries().forEach((key, value) -> {
                                if (entries.putIfAbsent(key, value) == null) {
                                    positions.put(key, inherited.keyPositions().get(key));
                                }
                            });
                        }
                    } else {
                        // A non-mapping merge source, such as a scalar, is an error placed at that
                        // item's own position.
                        issues.add(Issue.error("config.invalid-merge")
                                .at(new Issue.Location(file, path, item.getStartMark().getLine() + 1,
                                        item.getStartMark().getColumn() + 1)));
                    }
                }
            }
            return new YamlValue.Mapping(entries, positions, line, column);
        }

        /**
         * explicit is false for keys whose clashes are dropped silently.
         */
        private void put(Map<String, YamlValue> entries, Map<String, int[]> positions, Node keyNode, Node valueNode,
                String path, int depth, boolean explicit) {
            final int keyLine = keyNode.getStartMark().getLine() + 1;
            final int keyColumn = keyNode.getStartMark().getColumn() + 1;
            // A sequence or mapping used as a key is reported and its entry dropped.
            if (!(keyNode instanceof ScalarNode keyScalar)) {
                issues.add(Issue.error("config.invalid-key").at(new Issue.Location(file, path, keyLine, keyColumn)));
                return;
            }
            final String key = keyScalar.getValue();
            // Paths join with dots from the root, so key port under server becomes server.port,
            // while a top-level key is its own path.
            final String child = path.isEmpty() ? key : path + "." + key;
            if (entries.containsKey(key)) {
                // A repeated explicit key is reported at the second occurrence and the first value
                // is kept.
                if (explicit) {
                    issues.add(Issue.error("config.duplicate-key", "key", key)
                            .at(new Issue.Location(file, child, keyLine, keyColumn)));
                }
                return;
            }
            if (keyScalar.getScalarStyle() == DumperOptions.ScalarStyle.PLAIN
                    && BOOLEAN_KEYS.contains(key.toLowerCase(Locale.ROOT))) {
                issues.add(Issue.warning("config.boolean-key", "key", key)
                        .at(new Issue.Location(file, child, keyLine, keyColumn)));
            }
            // The value is converted one level deeper, then its key's position is recorded, so
            // both maps always gain the same key together.
            entries.put(key, convert(valueNode, child, depth + 1));
            positions.put(key, new int[] {keyLine, keyColumn});
        }

        /**
         * Kind follows the resolved tag, and SnakeYAML resolves int, float, bool and null only for
         * plain scalars, so quoted '12345' stays STRING while plain 12345 is INT.
         */
        private static YamlValue.Scalar scalar(ScalarNode node, int line, int column) {
            final Tag tag = node.getTag();
            final YamlValue.Kind kind;
            if (Tag.NULL.equals(tag)) {
                kind = YamlValue.Kind.NULL;
            } else if (Tag.BOOL.equals(tag)) {
                kind = YamlValue.Kind.BOOL;
            } else if (Tag.INT.equals(tag)) {
                kind = YamlValue.Kind.INT;
            } else if (Tag.FLOAT.equals(tag)) {
                kind = YamlValue.Kind.FLOAT;
            } else {
                kind = YamlValue.Kind.STRING;
            }
            // Any non-plain style counts as explicitly quoted.
            final boolean quoted = node.getScalarStyle() != DumperOptions.ScalarStyle.PLAIN;
            // The text is kept exactly as written, leaving numeric conversion to callers; block
            // styles such as | also count as quoted here.
            return new YamlValue.Scalar(node.getValue(), kind, quoted, line, column);
        }
    }
}
