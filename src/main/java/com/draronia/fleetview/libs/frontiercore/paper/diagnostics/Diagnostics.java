/*
 * Gathers diagnostic key/value sections, masks values that look secret, and renders them as plain
 * text or sends them to an audience. collect first builds four built-in sections from the plugin,
 * the server and the JVM. It then appends provider sections in registration order and passes every
 * section through safe. send calls collect and uses a translated section title when one exists,
 * falling back to the id. Players also get a clickable copy of the same text. Registration is
 * synchronized and collect works on a snapshot of the providers, so registering during a
 * collection is allowed.
 */
package com.draronia.fleetview.libs.frontiercore.paper.diagnostics;

import com.draronia.fleetview.libs.frontiercore.common.FrontierCoreVersion;
import com.draronia.fleetview.libs.frontiercore.common.Log;
import com.draronia.fleetview.libs.frontiercore.common.Secrets;
import com.draronia.fleetview.libs.frontiercore.common.Texts;
import com.draronia.fleetview.libs.frontiercore.i18n.MessageKey;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.i18n.Placeholders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/// Collects sanitized, copyable diagnostics.
///
/// A registered provider that throws is logged and its section is left out.
public final class Diagnostics {

    /// Entry names whose values are masked in diagnostics output.
    private static final Pattern SECRET_NAME = Pattern.compile(
            "(?i).*(password|passwd|secret|token|key|credential).*");

    private final Plugin plugin;
    private final Log log;
    /**
     * Insertion order drives output order; re-registering an id replaces its provider but keeps
     * its original position.
     */
    private final Map<String, Supplier<Section>> providers = new LinkedHashMap<>();

    public Diagnostics(Plugin plugin, Log log) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.log = Objects.requireNonNull(log, "log");
    }

    /// Registers a diagnostics provider exposing key/value data for one area of the plugin.
    public synchronized void register(String id, Supplier<Map<String, String>> provider) {
        Objects.requireNonNull(provider, "provider");
        // The provider is called on every collect, so values are current at collection time; the
        // wrapper attaches the id to the returned map.
        providers.put(id, () -> new Section(id, provider.get()));
    }

    /// Collects all registered sections plus built-in plugin/server/runtime sections.
    public List<Section> collect() {
        final List<Section> sections = new ArrayList<>();
        // Map.of rejects null values and has no defined iteration order, so each getter here must
        // be non-null and built-in entries appear in an unspecified order.
        sections.add(new Section("plugin", Map.of(
                "name", plugin.getName(),
                "version", plugin.getPluginMeta().getVersion(),
                "frontier-core", FrontierCoreVersion.get())));
        sections.add(new Section("server", Map.of(
                "software", plugin.getServer().getName(),
                "version", plugin.getServer().getVersion(),
                "minecraft", plugin.getServer().getMinecraftVersion(),
                "online-players", String.valueOf(plugin.getServer().getOnlinePlayers().size()))));
        final Runtime runtime = Runtime.getRuntime();
        sections.add(new Section("java", Map.of(
                "version", System.getProperty("java.version", "?"),
                "vendor", System.getProperty("java.vendor", "?"),
                "max-memory-mb", String.valueOf(runtime.maxMemory() / (1024 * 1024)),
                "used-memory-mb", String.valueOf((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)))));
        sections.add(new Section("system", Map.of(
                "os", System.getProperty("os.name", "?") + " " + System.getProperty("os.version", ""),
                "arch", System.getProperty("os.arch", "?"),
                "processors", String.valueOf(runtime.availableProcessors()))));
        final List<Supplier<Section>> registered;
        // Providers are copied under the lock and called outside it, so a slow provider never
        // blocks register.
        synchronized (this) {
            registered = new ArrayList<>(providers.values());
        }
        for (final Supplier<Section> provider : registered) {
            try {
                sections.add(provider.get());
            } catch (final RuntimeException | LinkageError failure) {
                log.warn("A diagnostics section failed", failure);
            }
        }
        // Masking runs last, so built-in and provider values are treated the same way.
        return sections.stream().map(Diagnostics::safe).toList();
    }

    /// Renders the collected sections as plain text suitable for clipboard or logs.
    public static String text(List<Section> sections) {
        final StringBuilder text = new StringBuilder();
        for (final Section section : sections) {
            // Output looks like "[plugin]" on one line followed by indented "  name: value" lines.
            text.append("[").append(section.id()).append("]\n");
            section.entries().forEach((name, value) -> text.append("  ")
                    .append(name).append(": ").append(value).append('\n'));
        }
        return text.toString();
    }

    /// Sends the diagnostics to an audience; players also get a "copy as text" action.
    public void send(Audience audience, Messages messages) {
        // Resolved once, so every message in one send uses the same language.
        final String language = messages.language(audience);
        final List<Section> sections = collect();
        for (final Section section : sections) {
            final MessageKey title = MessageKey.of("frontiercore.diagnostics."
                    + section.id().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "-"));
            final String rendered = messages.has(language, title) ? messages.plain(language, title) : section.id();
            messages.send(audience, MessageKey.of("frontiercore.diagnostics.section"),
                    Placeholders.unparsed("title", rendered));
            section.entries().forEach((name, value) -> messages.send(audience,
                    MessageKey.of("frontiercore.diagnostics.entry"),
                    Placeholders.unparsed("name", name),
                    Placeholders.unparsed("value", value)));
        }
        final MessageKey copyKey = MessageKey.of("frontiercore.diagnostics.copy");
        // The copy action goes only to players and only when the copy message renders non-empty,
        // so an empty translation turns it off; the copied text comes from the same sanitized
        // sections.
        if (audience instanceof Player && !messages.plain(language, copyKey).isEmpty()) {
            audience.sendMessage(messages.component(language, copyKey).clickEvent(ClickEvent.copyToClipboard(text(sections))));
        }
    }

    private static Section safe(Section section) {
        final Map<String, String> entries = new LinkedHashMap<>();
        section.entries().forEach((name, value) -> {
            String clean = Texts.sanitizeForLog(value);
            // Mask secret-named values; scrub credentials embedded in URL-shaped values.
            if (SECRET_NAME.matcher(name).matches()) {
                clean = Secrets.mask(clean);
            } else {
                clean = Secrets.maskUrls(clean);
            }
            // If two names sanitize to the same text, the later value overwrites the earlier one.
            entries.put(Texts.sanitizeForLog(name), clean);
        });
        return new Section(section.id(), entries);
    }

    /// One diagnostics section with an ordered key/value map.
    public record Section(String id, Map<String, String> entries) {

        public Section {
            // The ordered copy keeps the caller's later changes out of the section, and the
            // wrapper makes the exposed map read-only.
            entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }
}
