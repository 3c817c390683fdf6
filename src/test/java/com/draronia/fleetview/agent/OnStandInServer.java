/*
 * Runs the plugin the way a server does, for the tests: a stand-in server in a temporary folder
 * loads the plugin from its plugin.yml, enables it and registers its commands; console lines run on
 * its main thread, and every printed line is kept to be awaited.
 */
package com.draronia.fleetview.agent;

import static org.junit.jupiter.api.Assertions.fail;

import com.draronia.fleetview.standin.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class OnStandInServer implements AutoCloseable {

    final StandInServer server;
    final FleetViewAgent agent;
    final Path pluginFolder;
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

    OnStandInServer(Path folder) throws Exception {
        OutputStream sink = new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b == '\n') {
                    lines.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        };
        server = new StandInServer(folder, new PrintStream(sink, true, StandardCharsets.UTF_8));
        agent = (FleetViewAgent) server.load(FleetViewAgent.class.getClassLoader(),
                FleetViewAgent.class.getResourceAsStream("/plugin.yml"));
        pluginFolder = folder.resolve("plugins/FleetView-Agent");
    }

    OnStandInServer start() throws InterruptedException {
        server.start();
        return this;
    }

    /** Runs a console line and returns the lines printed while it ran. */
    List<String> console(String line) throws InterruptedException {
        lines.clear();
        server.console(line);
        List<String> printed = new ArrayList<>();
        lines.drainTo(printed);
        return printed;
    }

    /** Waits up to ten seconds for a printed line that contains {@code text}. */
    String await(String text) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (String line = lines.poll(1, TimeUnit.SECONDS); System.nanoTime() < end; line = lines.poll(1, TimeUnit.SECONDS)) {
            if (line != null && line.contains(text)) {
                return line;
            }
        }
        return fail("No line with " + text);
    }

    @Override
    public void close() {
        server.stop();
    }
}
