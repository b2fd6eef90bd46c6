package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;
import dev.ixvador.standin.StandinServer;
import dev.ixvador.standin.web.MineSkinStandIn;
import dev.ixvador.standin.web.MojangStandIn;
import dev.ixvador.standin.web.ReleasesStandIn;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Boots the real plugin on the stand-in server in a fresh server folder for each test, with the outside web
 * services (Mojang, MineSkin, the releases page) answered by their local stand-ins.
 */
abstract class PluginTest {
    static final MojangStandIn MOJANG;
    static final MineSkinStandIn MINESKIN;
    static final ReleasesStandIn RELEASES;

    static {
        try {
            MOJANG = new MojangStandIn(0, "Alex", "Steve", "Notch");
            MINESKIN = new MineSkinStandIn(0);
            RELEASES = new ReleasesStandIn(0, "v1.0.0", "https://example.invalid/releases/v1.0.0");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("ixvador.mojang-api", MOJANG.url());
        System.setProperty("ixvador.session-server", MOJANG.url());
        System.setProperty("ixvador.mineskin-api", MINESKIN.url());
        System.setProperty("ixvador.update-url", RELEASES.url());
    }

    @TempDir
    Path dir;
    StandinServer server;
    IxvaDorPlugin plugin;

    @BeforeEach
    void boot() throws Exception {
        start();
    }

    @AfterEach
    void halt() {
        if (server != null) server.stop();
        server = null;
    }

    /** Starts the server on the test's folder and loads the plugin from the build's classes. */
    void start() throws Exception {
        server = new StandinServer(dir.toFile());
        plugin = (IxvaDorPlugin) server.load(classes());
    }

    /** Stops the server and starts it again on the same folder, as a server restart does. */
    void restart() throws Exception {
        halt();
        start();
    }

    static File classes() {
        try {
            return new File(IxvaDorPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a console line; what the console received meanwhile. */
    List<String> console(String line) {
        List<String> received = server.getConsoleSender().received();
        int from = received.size();
        server.command(server.getConsoleSender(), line);
        return new ArrayList<>(received.subList(from, received.size()));
    }

    /** Runs a line typed by the player; what the player received meanwhile. */
    List<String> as(StandinPlayer p, String line) {
        int from = p.received().size();
        server.command(p, line);
        return new ArrayList<>(p.received().subList(from, p.received().size()));
    }

    /** Ticks the server, giving the plugin's worker threads (skins, paths) time between ticks. */
    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            Thread.onSpinWait();
        }
    }

    /** Ticks until the condition holds, failing after maxTicks. */
    void tickUntil(BooleanSupplier done, int maxTicks, String what) {
        for (int i = 0; i < maxTicks; i++) {
            if (done.getAsBoolean()) return;
            server.tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!done.getAsBoolean()) fail("Not reached in " + maxTicks + " ticks: " + what);
    }

    /** Text of the messages, joined, for assertions on content. */
    static String text(List<String> lines) {
        return String.join("\n", lines);
    }
}
