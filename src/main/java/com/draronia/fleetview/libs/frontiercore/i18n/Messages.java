/*
 * Resolves message keys to Adventure components rendered with MiniMessage, looking each key up
 * through a fixed chain of catalogues and ending at the key text itself. `load` builds the
 * catalogues through CatalogLoader and publishes them, with the language settings, as one `State`
 * snapshot. Every reader copies that snapshot once and works from the copy, so a concurrent reload
 * never mixes two catalogue sets within one lookup. All rendering goes through `raw` for the
 * template and `resolver` for the placeholders, and `resolver` always adds `<prefix>` beside the
 * caller's own resolvers. The send helpers pick the language from the audience's locale and skip
 * keys whose template is empty, while the duration and issue renderers assemble their text from
 * `frontiercore.*` keys.
 */
package com.draronia.fleetview.libs.frontiercore.i18n;

import com.draronia.fleetview.libs.frontiercore.common.Issue;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.i18n.internal.CatalogLoader;

import java.io.InputStream;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.jspecify.annotations.Nullable;

/**
 * The message engine: resolves keys to translated, MiniMessage-rendered components.
 *
 * <p>Resolution order for a key is the request's language, then the default
 * language, then English, and finally the key itself — so a missing translation
 * never breaks a page, it degrades and is logged. The {@code frontiercore.*}
 * keys ship in the jar, so Frontier Core's own chrome works before the consumer
 * has translated anything.
 *
 * <p>Reads are lock-free: translations live in an immutable {@link State}
 * snapshot swapped atomically on reload. Placeholder resolvers are passed per call.
 */
public final class Messages {

    /**
     * Catalogue key whose template becomes the `<prefix>` placeholder offered to every rendered
     * message.
     */
    public static final String PREFIX_KEY = "prefix";

    /** Immutable translation snapshot: the whole set swaps atomically on reload. */
    private record State(Map<String, Map<String, Object>> catalogs, LanguageSettings settings) {
    }

    private final CatalogLoader loader;
    private final Log log;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /**
     * Volatile, so a snapshot published by `load` reaches reader threads without locking; before
     * the first `load` it holds only the jar's core catalogues with English as the default, which
     * lets `frontiercore.*` keys render early.
     */
    private volatile State state = new State(CatalogLoader.coreCatalogs(), new LanguageSettings(CatalogLoader.FALLBACK, true));
    /**
     * Read and written only inside the synchronized `load`; it stays false until the first load,
     * so that load passes no previous catalogues, and a server file that fails then is rebuilt
     * from core and bundled entries instead of a kept copy.
     */
    private boolean loaded;

    public Messages(Path dataFolder, Function<String, @Nullable InputStream> resources, Log log) {
        this.loader = new CatalogLoader(dataFolder, resources);
        // Only `log` is checked for null here; the loader reads server files from a `messages`
        // folder under `dataFolder`.
        this.log = Objects.requireNonNull(log, "log");
    }

    /** Load or reload the catalogues; the consumer owns which languages ship in the jar. */
    public synchronized ValidationReport load(LanguageSettings settings, List<String> bundledLanguages) {
        // The current catalogues are passed as `previous` only after an earlier load, so a server
        // file that breaks on reload can keep its last good version.
        CatalogLoader.Loaded loaded = loader.load(bundledLanguages, this.loaded ? state.catalogs() : Map.of());
        // Checked against the freshly loaded set: a configured default of "de" with no de
        // catalogue becomes "en", keeping the configured client-locale choice.
        if (!loaded.catalogs().containsKey(settings.language())) {
            log.warn("The configured language has no catalogue; using English", "language", settings.language());
            settings = new LanguageSettings(CatalogLoader.FALLBACK, settings.useClientLocale());
        }
        // Publishing the whole snapshot in one write keeps reads lock-free; the method's lock only
        // serializes concurrent reloads.
        state = new State(loaded.catalogs(), settings);
        this.loaded = true;
        return loaded.report();
    }

    public Set<String> languages() {
        // Reflects the snapshot current at call time; a later reload publishes a new map, so call
        // again rather than keeping this set.
        return state.catalogs().keySet();
    }

    public String defaultLanguage() {
        return state.settings().language();
    }

    /** Which language serves a given client locale, or the default when not applicable. */
    public String language(@Nullable Locale locale) {
        State current = state;
        if (locale != null && current.settings().useClientLocale()) {
            // Only the language part is used, lowercased: Locale fr_CA gives "fr", which is served
            // only if a "fr" catalogue is loaded; otherwise the default language applies.
            String code = locale.getLanguage().toLowerCase(Locale.ROOT);
            if (current.catalogs().containsKey(code)) {
                return code;
            }
        }
        return current.settings().language();
    }

    public String language(Audience audience) {
        // An audience without a locale passes null and gets the default language.
        return language(audience.get(Identity.LOCALE).orElse(null));
    }

    // ----- Resolution -------------------------------------------------------------------

    /** Whether the key exists in the language, the default language or English. */
    public boolean has(String language, MessageKey key) {
        State current = state;
        // The same three-step chain as `raw`, without logging; a key that would only render as its
        // own name reports false.
        for (String code : new String[] {language, current.settings().language(), CatalogLoader.FALLBACK}) {
            Map<String, Object> catalog = current.catalogs().get(code);
            if (catalog != null && catalog.containsKey(key.key())) {
                return true;
            }
        }
        return false;
    }

    /** A single component; a multiline key's lines are joined with newlines. */
    public Component component(String language, MessageKey key, TagResolver... placeholders) {
        Object raw = raw(language, key.key());
        // Multi-line values arrive as lists from CatalogLoader.parse; joining them with "\n"
        // renders one component with line breaks, e.g. ["a", "b"] becomes "a\nb".
        String template = raw instanceof List<?> list
                ? String.join("\n", list.stream().map(String::valueOf).toList())
                : String.valueOf(raw);
        return miniMessage.deserialize(template, resolver(language, placeholders));
    }

    /**
     * A multiline key's lines, or a single-element list for a string-valued key,
     * letting callers uniformly handle both single-line and multi-line templates.
     */
    public List<Component> lines(String language, MessageKey key, TagResolver... placeholders) {
        Object raw = raw(language, key.key());
        // Each item is deserialized on its own, so a tag opened on one line does not carry into
        // the next.
        List<String> templates = raw instanceof List<?> list
                ? list.stream().map(String::valueOf).toList()
                : List.of(String.valueOf(raw));
        // Built once and shared across lines, so the prefix is looked up and parsed only once per
        // call.
        TagResolver resolver = resolver(language, placeholders);
        List<Component> lines = new ArrayList<>(templates.size());
        for (String template : templates) {
            lines.add(miniMessage.deserialize(template, resolver));
        }
        return lines;
    }

    /** Plain text (MiniMessage tags stripped). */
    public String plain(String language, MessageKey key, TagResolver... placeholders) {
        // Tags are consumed during deserialization; the serializer then keeps only the text,
        // including placeholder values.
        return PlainTextComponentSerializer.plainText().serialize(component(language, key, placeholders));
    }

    public void send(Audience audience, MessageKey key, TagResolver... placeholders) {
        String language = language(audience);
        // A key set to an empty string or empty list suppresses the message; a missing key is not
        // empty, because `raw` then returns the key name, which gets sent.
        if (!isEmpty(language, key)) {
            audience.sendMessage(component(language, key, placeholders));
        }
    }

    public void actionBar(Audience audience, MessageKey key, TagResolver... placeholders) {
        String language = language(audience);
        if (!isEmpty(language, key)) {
            audience.sendActionBar(component(language, key, placeholders));
        }
    }

    public void title(Audience audience, MessageKey title, MessageKey subtitle, Title.Times times,
                      TagResolver... placeholders) {
        String language = language(audience);
        // Shown when either part has text; an empty part renders as an empty component.
        if (isEmpty(language, title) && isEmpty(language, subtitle)) {
            return;
        }
        audience.showTitle(Title.title(
                component(language, title, placeholders),
                component(language, subtitle, placeholders),
                times));
    }

    /** An item display name — non-italic by default. */
    public Component itemName(String language, MessageKey key, TagResolver... placeholders) {
        // decorationIfAbsent keeps an italic the template sets explicitly and only turns italic
        // off where the template left it undecided.
        return component(language, key, placeholders).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    /** An item lore — non-italic by default on every line. */
    public List<Component> itemLore(String language, MessageKey key, TagResolver... placeholders) {
        return lines(language, key, placeholders).stream()
                .map(line -> line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE))
                .toList();
    }

    // ----- Formatting that must agree with the rendered messages ------------------------

    /** A compact duration: at most two adjacent non-zero units, largest first. */
    public String duration(String language, Duration duration) {
        // Negative durations clamp to zero and render `frontiercore.time.zero`.
        long seconds = Math.max(0, duration.getSeconds());
        long days = seconds / 86_400;
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long secs = seconds % 60;

        long[] amounts = {days, hours, minutes, secs};
        String[] units = {"days", "hours", "minutes", "seconds"};
        List<String> parts = new ArrayList<>(2);
        // Zeros before the first non-zero unit are skipped, a zero after it stops the loop: 3725 s
        // is 0 d, 1 h, 2 min, 5 s and yields hours and minutes; 86700 s is 1 d, 0 h, 5 min and
        // yields days only.
        for (int i = 0; i < amounts.length && parts.size() < 2; i++) {
            if (amounts[i] > 0) {
                // Each unit has its own key and receives the amount as unparsed `<value>`, so
                // wording and plural forms live in the catalogue.
                parts.add(plain(language, MessageKey.of("frontiercore.time." + units[i]),
                        Placeholders.unparsed("value", amounts[i])));
            } else if (!parts.isEmpty()) {
                break;
            }
        }
        if (parts.isEmpty()) {
            return plain(language, MessageKey.of("frontiercore.time.zero"));
        }
        return String.join(" ", parts);
    }

    public String number(String language, Number number) {
        // Uses the JDK's locale data for the tag, so 1234.5 formats as "1,234.5" for "en" and with
        // French grouping and decimal comma for "fr".
        return NumberFormat.getNumberInstance(Locale.forLanguageTag(language)).format(number);
    }

    // ----- Issues ----------------------------------------------------------------------

    /**
     * Render an {@link Issue}.
     *
     * <p>The issue key is the translation key for the issue's message; its
     * placeholders fill that message's {@code <placeholder>}s. Where the issue
     * points is rendered under {@code frontiercore.issue.location} (or
     * {@code frontiercore.issue.location-line} for a line-level pointer), and the
     * severity picks the wrapping key.
     */
    public Component issue(String language, Issue issue) {
        Component message;
        try {
            // The issue's placeholder values are inserted as literal text, so tags inside values
            // read from files are shown, not applied.
            message = component(language, MessageKey.of(issue.key()), Placeholders.unparsed(issue.placeholders()));
        } catch (IllegalArgumentException invalid) {
            // An invalid key or placeholder name degrades to the raw key.
            log.warnOnce("invalid-issue:" + issue.key(),
                    "An issue cannot be translated: its key or placeholder names are not valid message names",
                    "key", issue.key(), "reason", invalid.getMessage());
            // Falls back to the key followed by the placeholder map's string form, leaving the
            // values visible even without a translation.
            message = Component.text(issue.key()
                    + (issue.placeholders().isEmpty() ? "" : " " + issue.placeholders()));
        }
        // A location with an empty description renders nothing, so the chrome's `<location>` slot
        // gets an empty component.
        Component location = issue.location()
                .filter(found -> !found.describe().isEmpty())
                .map(found -> found.hasLine()
                        ? component(language, MessageKey.of("frontiercore.issue.location-line"),
                                Placeholders.unparsed("where", where(found)),
                                Placeholders.unparsed("line", found.line()),
                                Placeholders.unparsed("column", found.column()))
                        : component(language, MessageKey.of("frontiercore.issue.location"),
                                Placeholders.unparsed("where", where(found))))
                .orElse(Component.empty());

        // The switch has no default, so adding a severity constant fails compilation here until it
        // gets a chrome key.
        String chrome = switch (issue.severity()) {
            case ERROR -> "frontiercore.issue.error";
            case WARNING -> "frontiercore.issue.warning";
            case INFO -> "frontiercore.issue.info";
        };
        // The chrome template decides where `<location>` and `<issue>` sit; both go in as finished
        // components and are not parsed again.
        return component(language, MessageKey.of(chrome),
                Placeholders.component("location", location),
                Placeholders.component("issue", message));
    }

    /** The rendered issue as plain text. */
    public String plainIssue(String language, Issue issue) {
        return PlainTextComponentSerializer.plainText().serialize(issue(language, issue));
    }

    /**
     * Joins whichever of file and path are non-empty: file "messages/fr.yml" and path "greeting"
     * give "messages/fr.yml › greeting"; with both empty it returns the empty path.
     */
    private static String where(Issue.Location location) {
        if (location.file().isEmpty()) {
            return location.path();
        }
        if (location.path().isEmpty()) {
            return location.file();
        }
        return location.file() + " › " + location.path();
    }

    // ----- Internals -------------------------------------------------------------------

    private boolean isEmpty(String language, MessageKey key) {
        // Uses the same fallback chain as rendering, so emptiness is judged on the template that
        // would actually be shown.
        Object raw = raw(language, key.key());
        return raw instanceof List<?> list ? list.isEmpty() : String.valueOf(raw).isEmpty();
    }

    /**
     * The template for a key: the requested language, then the configured
     * default, then English, then the key itself. Fallbacks are logged once.
     */
    private Object raw(String language, String key) {
        State current = state;
        // A language with no catalogue behaves like one missing every key and falls through to the
        // chain.
        Map<String, Object> requested = current.catalogs().get(language);
        Object value = requested == null ? null : requested.get(key);
        // Only absence falls back: a key set to an empty string is present and returned, which is
        // how a translation blanks a message on purpose.
        if (value != null) {
            return value;
        }

        for (String fallback : new String[] {current.settings().language(), CatalogLoader.FALLBACK}) {
            Map<String, Object> catalog = current.catalogs().get(fallback);
            if (catalog != null && catalog.containsKey(key)) {
                // The log key holds both language and key, so each missing pair warns once however
                // often it is rendered.
                log.warnOnce("missing-translation:" + language + ":" + key,
                        "Missing translation, using another language", "language", language, "key", key, "used", fallback);
                return catalog.get(key);
            }
        }

        // The empty language slot makes this one warning per key, whichever language asked.
        log.warnOnce("missing-translation::" + key, "Missing translation key", "key", key);
        // Returning the key keeps output non-empty; it is then parsed as MiniMessage like any
        // template.
        return key;
    }

    private TagResolver resolver(String language, TagResolver... placeholders) {
        // Resolve the <prefix> placeholder from the active language, falling back
        // to the configured default language's prefix, and finally to an empty prefix.
        State current = state;
        Object prefixValue = current.catalogs().getOrDefault(language, Map.of()).get(PREFIX_KEY);
        // Unlike `raw`, the prefix chain stops at the default language and skips English, ending
        // at "" so a missing prefix renders as nothing and is not logged.
        if (prefixValue == null) {
            prefixValue = current.catalogs().getOrDefault(current.settings().language(), Map.of())
                    .getOrDefault(PREFIX_KEY, "");
        }
        // The prefix template is parsed once here and passed as a finished component, so it is not
        // parsed again inside the message.
        Component prefix = miniMessage.deserialize(String.valueOf(prefixValue));
        return TagResolver.resolver(Placeholders.component("prefix", prefix), TagResolver.resolver(placeholders));
    }
}
