/*
 * Owns a plugin's shared services, building a few in the constructor and creating the rest lazily
 * on first request, then caching them. Each lazily created service is registered once into the
 * ordered shutdown sequence and, where it reports state, into diagnostics, so close() tears
 * everything down stage by stage. The synchronized accessors guard the lazy fields, so concurrent
 * first calls build a single instance. The volatile closing flag is set by the REFUSE_NEW_WORK
 * stage and by close(), and the command service reads it through isClosing to turn work away
 * during shutdown.
 */
package com.draronia.fleetview.libs.frontiercore.paper;

import com.draronia.fleetview.libs.frontiercore.common.ValidationReport;
import com.draronia.fleetview.libs.frontiercore.config.ConfigFiles;
import com.draronia.fleetview.libs.frontiercore.config.ValueParsers;
import com.draronia.fleetview.libs.frontiercore.http.HttpService;
import com.draronia.fleetview.libs.frontiercore.http.HttpSettings;
import com.draronia.fleetview.libs.frontiercore.http.discord.DiscordService;
import com.draronia.fleetview.libs.frontiercore.http.discord.DiscordSettings;
import com.draronia.fleetview.libs.frontiercore.i18n.LanguageSettings;
import com.draronia.fleetview.libs.frontiercore.i18n.Messages;
import com.draronia.fleetview.libs.frontiercore.paper.audit.AuditLog;
import com.draronia.fleetview.libs.frontiercore.paper.audit.AuditSettings;
import com.draronia.fleetview.libs.frontiercore.paper.command.CommandService;
import com.draronia.fleetview.libs.frontiercore.paper.compat.PaperParsers;
import com.draronia.fleetview.libs.frontiercore.paper.diagnostics.Diagnostics;
import com.draronia.fleetview.libs.frontiercore.paper.integration.IntegrationStatus;
import com.draronia.fleetview.libs.frontiercore.paper.integration.Integrations;
import com.draronia.fleetview.libs.frontiercore.paper.internal.PaperScheduler;
import com.draronia.fleetview.libs.frontiercore.paper.internal.Sections;
import com.draronia.fleetview.libs.frontiercore.paper.internal.ShutdownSequence;
import com.draronia.fleetview.libs.frontiercore.paper.internal.WebLink;
import com.draronia.fleetview.libs.frontiercore.paper.scheduler.Scheduler;
import com.draronia.fleetview.libs.frontiercore.paper.session.PlayerSessions;
import com.draronia.fleetview.libs.frontiercore.paper.session.SessionLoader;
import com.draronia.fleetview.libs.frontiercore.storage.StorageService;
import com.draronia.fleetview.libs.frontiercore.web.WebService;

import io.papermc.paper.command.brigadier.Commands;

import java.time.Clock;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public final class CoreRuntime implements AutoCloseable {

  private final JavaPlugin plugin;
  private final CoreOptions options;
  private final PluginLog log;
  private final PaperScheduler scheduler;
  private final ShutdownSequence shutdown;

  /**
   * Volatile because isClosing is read from other threads while close() or the first shutdown
   * stage writes it, with no lock around either.
   */
  private volatile boolean closing;

  private @Nullable StorageService storage;
  private final Messages messages;
  /**
   * One registry shared by the whole runtime: the constructor fills it with server-aware parsers
   * and hands this same instance to ConfigFiles.
   */
  private final ValueParsers parsers = new ValueParsers();
  private final ConfigFiles configs;
  private final Diagnostics diagnostics;
  private final CommandService commands;
  private @Nullable Integrations integrations;
  @Nullable private AuditLog audit;
  @Nullable private HttpService http;
  @Nullable private HttpSettings httpSettings;
  @Nullable private DiscordService discord;
  @Nullable private WebService web;
  /**
   * Copy-on-write so the diagnostics supplier can stream over the list while the unsynchronized
   * sessions() appends to it, without a ConcurrentModificationException.
   */
  private final List<PlayerSessions<?>> sessionSets = new CopyOnWriteArrayList<>();

  /**
   * Package-private: FrontierCore.bootstrap checks that the plugin is enabled before calling this.
   */
  CoreRuntime(JavaPlugin plugin, CoreOptions options) {
    this.plugin = Objects.requireNonNull(plugin, "plugin");
    this.options = Objects.requireNonNull(options, "options");
    this.log = new PluginLog(plugin.getLogger());
    this.shutdown = new ShutdownSequence(log);
    this.scheduler = new PaperScheduler(plugin, log);
    this.messages = new Messages(plugin.getDataFolder().toPath(), plugin::getResource, log);
    // Registers parsers that need the server into the registry before ConfigFiles is given it, so
    // config reads can use them from the start.
    PaperParsers.registerAll(parsers, plugin.getServer());
    this.configs =
        new ConfigFiles(
            plugin.getDataFolder().toPath(), plugin::getResource, parsers, options.clock());
    this.diagnostics = new Diagnostics(plugin, log);
    // The closing state is passed as a method reference, so each command check reads the flag's
    // current value rather than a copy taken at construction.
    this.commands =
        new CommandService(
            plugin, messages, log, scheduler, options.clock(), this::isClosing, () -> configs, () -> diagnostics);
    // The first stage only flips the flag; the scheduler itself is not closed until TASKS, after
    // the web server has stopped at WEB_SERVER.
    shutdown.register(ShutdownStage.REFUSE_NEW_WORK, "new work", () -> closing = true);
    shutdown.register(ShutdownStage.TASKS, "scheduler", scheduler);
  }

  public JavaPlugin plugin() {
    return plugin;
  }

  public PluginLog log() {
    return log;
  }

  public Scheduler scheduler() {
    return scheduler;
  }

  public Clock clock() {
    return options.clock();
  }

  /**
   * Created on first call. Its coalescing writers are closed at WRITERS, which runs before
   * DATABASE, where the service itself is closed.
   */
  public synchronized StorageService storage() {
    if (storage == null) {
      StorageService created =
          new StorageService(plugin.getDataFolder().toPath(), plugin.getName(), log, options.clock());
      shutdown.register(ShutdownStage.WRITERS, "coalescing writers", created::closeWriters);
      shutdown.register(ShutdownStage.DATABASE, "databases", created);
      // The supplier captures the local instance rather than the field, so it never sees a null
      // storage.
      diagnostics.register("storage", () -> Sections.storage(created));
      storage = created;
    }
    return storage;
  }

  public ConfigFiles configs() {
    return configs;
  }

  /** Typed string parsers for config reading. */
  public ValueParsers parsers() {
    return parsers;
  }

  public Diagnostics diagnostics() {
    return diagnostics;
  }

  /** Outgoing HTTP with the default settings. */
  public synchronized HttpService http() {
    return http(HttpSettings.defaults());
  }

  /** Outgoing HTTP. Settings bind on first use; later changes apply at the next restart. */
  public synchronized HttpService http(HttpSettings settings) {
    // Only the settings from the very first call configure the client; the service is named and
    // given a user agent built from the plugin's name and version.
    if (http == null) {
      HttpService created =
          new HttpService(
              plugin.getName() + "-HTTP",
              HttpService.userAgent(plugin.getName(), plugin.getPluginMeta().getVersion()),
              settings,
              log);
      shutdown.register(ShutdownStage.HTTP, "outgoing HTTP", created);
      diagnostics.register("http", () -> Sections.http(created.stats()));
      http = created;
    } else if (!settings.equals(httpSettings)) {
      log.debug("HTTP settings change at the next restart");
    }
    // Recorded on both branches, so the next call is compared with the latest settings passed, not
    // the ones the service was built with.
    httpSettings = settings;
    return http;
  }

  /** Discord notifications over the shared HTTP service. */
  public synchronized DiscordService discord(DiscordSettings settings) {
    // Calls http() with the defaults; if HTTP already exists with custom settings, that logs the
    // restart notice and overwrites httpSettings with the defaults.
    if (discord == null) {
      DiscordService created =
          new DiscordService(http(), settings, plugin.getName() + "-Discord", log);
      // Registered at WRITERS, which runs before HTTP, so the Discord groups close before the HTTP
      // service they send through.
      shutdown.register(ShutdownStage.WRITERS, "discord groups", created);
      diagnostics.register("discord", () -> Sections.discord(created.stats()));
      discord = created;
    } else {
      // Unlike http(), later settings are applied to the live service in place through reload.
      discord.reload(settings);
    }
    return discord;
  }

  /**
   * The web surface. Re-evaluates permissions every minute and adds a "web link"
   * admin subcommand.
   */
  public synchronized WebService web() {
    if (web == null) {
      WebService created =
          new WebService(
              plugin.getName(), log, options.clock(), scheduler.mainThread(), plugin::getResource);
      // Two registrations: new requests are refused in the first stage, and the server itself
      // closes at WEB_SERVER.
      shutdown.register(ShutdownStage.REFUSE_NEW_WORK, "web requests", created::refuseNewRequests);
      shutdown.register(ShutdownStage.WEB_SERVER, "web server", created);
      diagnostics.register("web", () -> Sections.web(created.status()));
      // The first re-evaluation runs one minute after the first web() call, then every minute
      // after that.
      scheduler.runRepeating(
          Duration.ofMinutes(1), Duration.ofMinutes(1),
          created::reevaluatePermissions);
      // Inside the null branch, so the admin "web link" subcommand is added only once; it runs
      // through the guarded admin wrapper.
      commands.addAdminSubcommand(
          "web",
          Commands.literal("web")
              .then(
                  Commands.literal("link")
                      .executes(
                          commands.guardedAdmin(
                              "web", (ctx, sender) -> WebLink.run(created, messages, sender)))));
      web = created;
    }
    return web;
  }

  /** Third-party plugin hooks. */
  public synchronized Integrations integrations() {
    if (integrations == null) {
      Integrations created = new Integrations(plugin, log);
      shutdown.register(ShutdownStage.WRITERS, "integrations", created);
      diagnostics.register(
          "integrations",
          () -> {
            // LinkedHashMap keeps the statuses in the order they are returned; a repeated id
            // overwrites the earlier entry.
            Map<String, String> entries = new LinkedHashMap<>();
            for (IntegrationStatus status : created.statuses()) {
              // Example: state READY with plugin Foo, version 1.2 and an empty detail renders as
              // "ready (Foo 1.2)"; an empty version drops the parenthesised part.
              entries.put(
                  status.id(),
                  status.state().name().toLowerCase(Locale.ROOT)
                      + (status.version().isEmpty()
                          ? ""
                          : " (" + status.plugin() + " " + status.version() + ")")
                      + (status.detail().isEmpty() ? "" : ": " + status.detail()));
            }
            return entries;
          });
      integrations = created;
    }
    return integrations;
  }

  /** The audit log under the plugin's logs folder. */
  public synchronized AuditLog audit(AuditSettings settings) {
    // Logs go under the plugin's data folder in "logs". Later calls apply their settings to the
    // existing log, and AUDIT, the final stage, closes it.
    if (audit == null) {
      AuditLog created =
          new AuditLog(
              plugin.getDataFolder().toPath().resolve("logs"),
              plugin.getName() + "-Audit",
              options.clock(),
              log,
              settings);
      shutdown.register(ShutdownStage.AUDIT, "audit log", created);
      audit = created;
    } else {
      audit.apply(settings);
    }
    return audit;
  }

  public CommandService commands() {
    return commands;
  }

  /** A per-player session set, closed with the shutdown sequence. */
  public <S> PlayerSessions<S> sessions(SessionLoader<S> loader) {
    // Neither cached nor synchronized: every call builds a new session set, and each one is
    // registered to close at SESSIONS.
    PlayerSessions<S> sessions =
        new PlayerSessions<>(plugin, scheduler, log, options.clock(), loader);
    shutdown.register(ShutdownStage.SESSIONS, "player sessions", sessions);
    // Only the first set registers the "sessions" diagnostics entry; that entry sums over every
    // set added later.
    if (sessionSets.isEmpty()) {
      // Example: two sets holding 3 and 5 sessions report open "8" and kinds "2".
      diagnostics.register(
          "sessions",
          () ->
              Map.of(
                  "open",
                      String.valueOf(
                          sessionSets.stream().mapToInt(PlayerSessions::size).sum()),
                  "kinds",
                  String.valueOf(sessionSets.size())));
    }
    sessionSets.add(sessions);
    return sessions;
  }

  /** Translations. */
  public Messages messages() {
    return messages;
  }

  /** Load translations and render logged issues through them. */
  public ValidationReport loadMessages(LanguageSettings settings, List<String> bundled) {
    // Translations are loaded first, so the renderer installed next can use them, and the load's
    // own issues are already logged in the default language.
    ValidationReport report = messages.load(settings, bundled);
    log.issueRenderer(issue -> messages.plainIssue(messages.defaultLanguage(), issue));
    log.issues(report);
    return report;
  }

  public boolean isClosing() {
    return closing;
  }

  /** Register module-owned workers into the shutdown sequence. */
  public void onClose(ShutdownStage stage, String name, AutoCloseable resource) {
    // Where the stage falls in the enum order decides whether the resource closes before or after
    // the core's own services.
    shutdown.register(stage, name, resource);
  }

  /** Run the ordered shutdown sequence. */
  @Override
  public void close() {
    // The flag is set before the sequence starts, so isClosing is already true while earlier
    // stages are still running.
    closing = true;
    shutdown.run();
  }
}
