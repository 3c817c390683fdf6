/*
 * Stand-in for a Paper server program, only as much of one as a plugin needs to run: it loads
 * the jars of plugins/ (their plugin.yml), gives each plugin its data folder, enables them, fires
 * the COMMANDS lifecycle event so their Brigadier trees register, then ServerLoadEvent. A main
 * thread ticks 20 times a second, running the due tasks and firing ServerTickEndEvent with the
 * tick's real duration; TPS comes from the real tick times. The console reads standard input and
 * runs each line through the registered trees as a sender holding every permission, printing what
 * it is sent as plain text. Its own commands: stop, say <text>, join <name>, quit <name>.
 */
package com.draronia.fleetview.standin.server;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, Commands {

    private static final long TICK_NANOS = 50_000_000L;
    private static final String MINECRAFT = "1.21.4";

    /** plugin.yml as the server reads it. */
    private record Meta(String getName, String getVersion, List<String> getAuthors) implements PluginMeta {}

    private final Path folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final World world = new StandInWorld(this, "world");
    private final StandInScheduler scheduler = new StandInScheduler();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** Work handed to the main thread from other threads. */
    private final ConcurrentLinkedQueue<Runnable> lines = new ConcurrentLinkedQueue<>();
    /** Start times of the ticks of the last 15 minutes, for TPS. */
    private final Deque<Long> tickStarts = new ArrayDeque<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };
    private volatile @Nullable Thread mainThread;
    private volatile boolean running;

    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** {@code java -jar}: runs in the current folder, with plugins/ beside it, until stop. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath(), System.out);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(server.folder.resolve("plugins"), "*.jar")) {
            for (Path jar : jars) {
                server.loadJar(jar);
            }
        } catch (java.nio.file.NoSuchFileException none) {
            server.print("No plugins/ folder: starting without plugins");
        }
        server.start();
        server.print("Done. Type stop to stop the server; say <text>, join <name>, quit <name>.");
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    server.console(line);
                }
            } catch (IOException | InterruptedException closed) {
                // No more input: the server keeps running until stop.
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        server.stopped.await();
        System.exit(0);
    }

    /** Loads a plugin jar: its plugin.yml and its main class, in a class loader of its own. */
    public void loadJar(Path jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        try (InputStream description = loader.getResourceAsStream("plugin.yml")) {
            if (description == null) {
                throw new IOException(jar.getFileName() + " has no plugin.yml");
            }
            load(loader, description);
        }
    }

    /** Loads a plugin whose classes the class loader holds, from its plugin.yml. */
    public JavaPlugin load(ClassLoader loader, InputStream description) throws ReflectiveOperationException {
        Map<String, Object> yaml = new Yaml().load(description);
        Object authors = yaml.getOrDefault("authors", List.of());
        Meta meta = new Meta(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")),
                authors instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of());
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yaml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, meta, folder.resolve("plugins").resolve(meta.getName()).toFile());
        plugins.add(plugin);
        return plugin;
    }

    /**
     * Starts the main thread, then on it enables the plugins, registers their commands and fires
     * the load event; returns once that is done.
     */
    public void start() throws InterruptedException {
        running = true;
        Thread thread = new Thread(this::tickLoop, "Server thread");
        mainThread = thread;
        thread.start();
        onMain(() -> {
            for (JavaPlugin plugin : List.copyOf(plugins)) {
                print("Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
                try {
                    plugin.setEnabled(true);
                } catch (RuntimeException | LinkageError failure) {
                    logger.log(Level.SEVERE, "Error enabling " + plugin.getName(), failure);
                    disablePlugin(plugin);
                    continue;
                }
                if (plugin.isEnabled()) {
                    HandlerList.fire(new PluginEnableEvent(plugin));
                }
            }
            for (JavaPlugin plugin : plugins) {
                plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, () -> this);
            }
            HandlerList.fire(new ServerLoadEvent());
        });
    }

    /** Runs a console line on the main thread and returns once it ran. */
    public void console(String line) throws InterruptedException {
        onMain(() -> runConsoleLine(line.trim()));
    }

    /** Makes a simulated player join, an operator or not. */
    public void join(String name, boolean op) throws InterruptedException {
        onMain(() -> addPlayer(name, op));
    }

    private void addPlayer(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(this, name, op);
        players.put(name, player);
        print(name + " joined the game");
        HandlerList.fire(new PlayerJoinEvent(player));
    }

    /** Runs a command line as a player, on the main thread. */
    public void runAs(String name, String line) throws InterruptedException {
        onMain(() -> dispatchCommand(players.get(name), line));
    }

    /** Disables the plugins in the reverse order, then stops the main thread. */
    public void stop() {
        Runnable stop = () -> {
            print("Stopping the server");
            for (JavaPlugin plugin : List.copyOf(plugins).reversed()) {
                disablePlugin(plugin);
            }
            running = false;
        };
        if (isPrimaryThread()) {
            stop.run();
        } else {
            try {
                onMain(stop);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runConsoleLine(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.isEmpty()) {
            return;
        }
        String[] words = command.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "stop" -> stop();
            case "join" -> {
                if (argument.isEmpty()) {
                    print("Usage: join <name>");
                } else {
                    addPlayer(argument, false);
                }
            }
            case "quit" -> {
                StandInPlayer player = players.remove(argument);
                if (player == null) {
                    print("No player is named " + argument);
                } else {
                    print(argument + " left the game");
                    HandlerList.fire(new PlayerQuitEvent(player));
                }
            }
            default -> {
                if (!dispatchCommand(console, command)) {
                    print("Unknown command. Commands: stop, say <text>, join <name>, quit <name>, and the plugins' own.");
                }
            }
        }
    }

    private void onMain(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        lines.add(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The main thread did not run the task within 30 s");
        }
    }

    private void tickLoop() {
        long tick = 0;
        long next = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            synchronized (tickStarts) {
                tickStarts.addLast(start);
                while (start - tickStarts.peekFirst() > TimeUnit.MINUTES.toNanos(15)) {
                    tickStarts.pollFirst();
                }
            }
            for (Runnable task = lines.poll(); task != null; task = lines.poll()) {
                runSafely(task);
            }
            scheduler.tick(++tick);
            HandlerList.fire(new ServerTickEndEvent((System.nanoTime() - start) / 1_000_000.0));
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException interrupted) {
                    running = false;
                }
            } else {
                next = System.nanoTime();
            }
        }
        lines.forEach(this::runSafely);
        scheduler.shutdown();
        stopped.countDown();
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException | LinkageError failure) {
            logger.log(Level.SEVERE, "A task of the main thread failed", failure);
        }
    }

    /** Prints a line on the console. */
    void print(String line) {
        out.println(line);
        out.flush();
    }

    // --- Server ----------------------------------------------------------------------------

    @Override
    public String getName() {
        // Paper's server gives its own name here; this one always answers with this fixed text.
        return "Paper stand-in";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: " + MINECRAFT + ")";
    }

    @Override
    public String getMinecraftVersion() {
        return MINECRAFT;
    }

    @Override
    public int getMaxPlayers() {
        // Always 20 here, while Paper reads max-players from server.properties.
        return 20;
    }

    @Override
    public boolean getOnlineMode() {
        // Always false here, while Paper takes online-mode from server.properties, where it
        // defaults to true.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        return players.get(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return new OfflinePlayer() {
            @Override
            public @Nullable String getName() {
                return null;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }
        };
    }

    @Override
    public @Nullable OfflinePlayer getOfflinePlayerIfCached(String name) {
        // Only players online right now are found, and a player who quit is gone. Paper also finds
        // players it has seen before and kept in its user cache.
        return players.get(name);
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, from the real start times of the ticks. */
    @Override
    public double[] getTPS() {
        synchronized (tickStarts) {
            if (tickStarts.size() < 2) {
                return new double[] {20, 20, 20};
            }
            long now = tickStarts.peekLast();
            double[] tps = new double[3];
            int[] minutes = {1, 5, 15};
            for (int i = 0; i < 3; i++) {
                long window = Math.min(TimeUnit.MINUTES.toNanos(minutes[i]), now - tickStarts.peekFirst());
                long count = tickStarts.stream().filter(start -> now - start < window).count();
                tps[i] = Math.min(20.0, count * 1_000_000_000.0 / Math.max(window, TICK_NANOS));
            }
            return tps;
        }
    }

    @Override
    public List<World> getWorlds() {
        // The one world here is all there is. A default Paper server also loads a nether and an
        // end, so code that walks every world sees just one world here.
        return List.of(world);
    }

    @Override
    public @Nullable World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.trim();
        // say is answered here before the dispatcher, outside the registered trees, while in Paper
        // it is a vanilla Brigadier command. A plugin node named say is therefore never reached
        // from this method.
        if (line.equals("say") || line.startsWith("say ")) {
            broadcast(Component.text("[" + sender.getName() + "] " + line.substring(3).trim()));
            return true;
        }
        try {
            dispatcher.execute(line, () -> sender);
            return true;
        } catch (CommandSyntaxException refused) {
            // An unknown command is the caller's to report; a known one with a bad argument is told.
            boolean known = !refused.getMessage().startsWith("Unknown");
            if (known) {
                sender.sendMessage(Component.text(refused.getMessage() + ": " + line));
            }
            return known;
        }
    }

    @Override
    public int broadcast(Component message) {
        console.sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
        return players.size() + 1;
    }

    @Override
    public void savePlayers() {
        players.values().forEach(StandInPlayer::saveData);
    }

    @Override
    public Inventory createInventory(@Nullable Object owner, int size) {
        // The owner is ignored here. A Bukkit inventory reports it as its holder.
        return new StandInInventory(size);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public RegionScheduler getRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    // --- PluginManager ---------------------------------------------------------------------

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public @Nullable Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.register(listener, plugin);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !java.isEnabled()) {
            return;
        }
        print("Disabling " + plugin.getName());
        try {
            java.setEnabled(false);
        } catch (RuntimeException | LinkageError failure) {
            logger.log(Level.SEVERE, "Error disabling " + plugin.getName(), failure);
        }
        scheduler.cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        HandlerList.fire(new PluginDisableEvent(plugin));
    }

    // --- Commands --------------------------------------------------------------------------

    @Override
    public void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        // The description is ignored here, and only the bare label and its aliases are registered.
        // Paper also uses the description for help and adds each command under its
        // plugin-namespaced label.
        dispatcher.register(node);
        for (String alias : aliases) {
            dispatcher.register(new LiteralCommandNode<>(alias, node.getCommand(), node.getRequirement(), node));
        }
    }
}
