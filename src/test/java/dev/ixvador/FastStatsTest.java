/*
 * Checks what the plugin sends to the FastStats endpoint, whose address is set through the
 * faststats.url property before any server starts. Each server folder gets the FastStats config as
 * a symbolic link. Posts are read only after halting, because the last send happens on stop.
 * FASTSTATS and its post list are static and shared by every test, so each test records the post
 * count first and looks only at later posts.
 */
package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;
import dev.ixvador.standin.web.FastStatsStandIn;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.error.YAMLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * FastStats statistics and error reports. Runs in a JVM of its own (plugin.pom.xml) with src/test/faststats on
 * the classpath: its ixvador.properties is the token, its faststats.properties the server's FastStats config,
 * linked into each server folder so that it is older than the JVM (a file made during the run is a first run).
 */
@Tag("faststats")
class FastStatsTest extends PluginTest {
    /**
     * Static, so one recorder and its list of posts serve every test in the class.
     */
    static final FastStatsStandIn FASTSTATS;

    static {
        try {
            // A failure here aborts loading the class, because a static initializer cannot throw a
            // checked exception.
            FASTSTATS = new FastStatsStandIn(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set in the static block so the address is in place before the first server starts.
        System.setProperty("faststats.url", FASTSTATS.url());
    }

    @Override
    void start() throws Exception {
        Path config = dir.resolve("plugins/faststats/config.properties");
        // Checks the link itself, not its target, so a folder reused across restarts keeps its one
        // link. A second createSymbolicLink on the same path would throw.
        if (!Files.exists(config, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(config.getParent());
            Files.createSymbolicLink(config, Path.of(getClass().getResource("/faststats.properties").toURI()));
        }
        super.start();
    }

    /** The posts to path since the index from, after stopping the server (its last send). */
    List<JsonObject> sentAfterStop(int from, String path) {
        // halt stops the server, which makes its last send. The sublist from the given index then
        // skips posts from earlier tests and earlier starts.
        halt();
        return FASTSTATS.posts().subList(from, FASTSTATS.posts().size()).stream()
                .filter(p -> p.path().equals(path)).map(FastStatsStandIn.Post::body).toList();
    }

    @Test
    void sendsTheMetricsWithTheirValues() throws Exception {
        StandinPlayer alex = server.join("Alex", true);
        as(alex, "manhunt create Hunter 2");
        tickUntil(() -> plugin.core().botManager().aliveBots().size() == 2, 2000, "two bots");
        console("manhunt settings defaultdifficulty easy");
        // from is taken after the restart, so only the stop of the restarted server, with the new
        // default difficulty, is counted.
        restart();
        int from = FASTSTATS.posts().size();
        List<JsonObject> sent = sentAfterStop(from, "/v1/collect");
        assertEquals(1, sent.size(), sent::toString);
        // The metrics object must match exactly, key order included, because it is compared as
        // JSON text.
        assertEquals("{\"bots\":2,\"plugin_language\":\"en\",\"default_difficulty\":\"easy\"}",
                sent.getFirst().get("metrics").toString());
        assertEquals("00000000-0000-4000-8000-000000000001", sent.getFirst().get("serverId").getAsString());
        assertEquals("0123456789abcdef0123456789abcdef", FASTSTATS.posts().getLast().token());
    }

    @Test
    void reportsOnlyThePluginsOwnSevereErrors() {
        int from = FASTSTATS.posts().size();
        // Of the five records, only this one may be reported. The others come from another
        // package, from the dev.ixvador.libs package, at WARNING level, or with a YAMLException
        // cause.
        plugin.getLogger().log(Level.SEVERE, "ours", thrownAt("dev.ixvador.bot.Bot", new IllegalStateException("ours")));
        plugin.getLogger().log(Level.SEVERE, "elsewhere", thrownAt("org.example.Other", new IllegalStateException("other")));
        plugin.getLogger().log(Level.SEVERE, "library", thrownAt("dev.ixvador.libs.faststats.Lib", new IllegalStateException("lib")));
        plugin.getLogger().log(Level.WARNING, "warning", thrownAt("dev.ixvador.bot.Bot", new IllegalStateException("warn")));
        plugin.getLogger().log(Level.SEVERE, "config", thrownAt("dev.ixvador.bot.Bot", new IllegalStateException("yaml",
                new YAMLException("bad config"))));
        List<JsonObject> sent = sentAfterStop(from, "/v1/error");
        assertEquals(1, sent.size(), sent::toString);
        // Exactly one post with one entry, and its message must be that of the first record.
        assertEquals(1, sent.getFirst().getAsJsonArray("errors").size(), sent::toString);
        assertEquals("ours", sent.getFirst().getAsJsonArray("errors").get(0).getAsJsonObject().get("message").getAsString());
    }

    /**
     * Replaces the whole stack with one frame in the given class, so the reported origin is
     * decided by className alone.
     */
    static <T extends Throwable> T thrownAt(String className, T error) {
        error.setStackTrace(new StackTraceElement[] {new StackTraceElement(className, "run", null, 1)});
        return error;
    }

    @Test
    void optOutsSendNothing() throws Exception {
        // The settings, from the next start on.
        console("manhunt settings statistics false");
        console("manhunt settings errorreports false");
        restart();
        int from = FASTSTATS.posts().size();
        // With reports on, this SEVERE record from the plugin would be sent. With both settings
        // off, nothing is posted at all, so the count stays at from.
        plugin.getLogger().log(Level.SEVERE, "ours", new IllegalStateException("ours"));
        assertEquals(List.of(), sentAfterStop(from, "/v1/collect"));
        assertEquals(from, FASTSTATS.posts().size());

        // The bStats opt-out, on a server where config.yml is written for the first time.
        Path manhunt = dir.resolve("plugins/Manhunt");
        // Deleting config.yml makes the next start write it anew, and that is when the bStats
        // file's "enabled: false" becomes the statistics setting.
        Files.delete(manhunt.resolve("config.yml"));
        Files.createDirectories(dir.resolve("plugins/bStats"));
        Files.writeString(dir.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        // start, not restart, because sentAfterStop has already halted the server.
        start();
        assertTrue(text(console("manhunt settings statistics")).contains("statistics: false"));
        assertEquals(List.of(), sentAfterStop(from, "/v1/collect"));

        // FastStats' first run: its config made during this JVM.
        Files.delete(dir.resolve("plugins/bStats/config.yml"));
        Files.delete(manhunt.resolve("config.yml"));
        Path config = dir.resolve("plugins/faststats/config.properties");
        Files.delete(config);
        // Files.copy makes a regular file with a fresh time instead of the link, so FastStats sees
        // its first run and sends nothing.
        Files.copy(Path.of(getClass().getResource("/faststats.properties").toURI()), config);
        start();
        assertEquals(List.of(), sentAfterStop(from, "/v1/collect"));
        // The total count is unchanged across both starts, so no post of any kind was made.
        assertEquals(from, FASTSTATS.posts().size());
    }
}
