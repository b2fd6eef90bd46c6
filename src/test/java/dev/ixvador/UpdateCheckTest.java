package dev.ixvador;

import dev.ixvador.standin.StandinPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The update check against the releases stand-in; the first check runs 200 ticks after enable. */
class UpdateCheckTest extends PluginTest {
    /**
     * The release page served as the newer version, and the link expected in the notices.
     */
    static final String PAGE = "https://example.invalid/releases/v1.2.0";

    /**
     * Filled by the log handler and read by the test as it ticks; a copy-on-write list allows adds
     * while it is being read.
     */
    final List<String> warnings = new CopyOnWriteArrayList<>();
    final Handler log = new Handler() {
        @Override public void publish(LogRecord r) { if (r.getLevel() == Level.WARNING) warnings.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void listen() {
        // JUnit runs PluginTest's boot first, so the plugin exists when the handler is attached.
        plugin.getLogger().addHandler(log);
    }

    @AfterEach
    void back() {
        plugin.getLogger().removeHandler(log);
        // RELEASES is static and shared by every test class, so it goes back to the plugin's own
        // version.
        RELEASES.serve("v1.0.0", "https://example.invalid/releases/v1.0.0");
    }

    static boolean told(StandinPlayer p) {
        // The exact notice an operator gets, link included.
        return p.received().stream().anyMatch(l -> l.contains("Manhunt* 1.2.0 is out (you have 1.0.0). [Download] <" + PAGE + ">"));
    }

    static boolean heard(StandinPlayer p) {
        // Matches any update notice, to prove that a player got none.
        return p.received().stream().anyMatch(l -> l.contains(" is out "));
    }

    /** Ticks until the releases stand-in is asked again, then gives the check time to finish. */
    void checked() throws InterruptedException {
        int asked = RELEASES.requests();
        // The request count only rises once a check has started, hence the baseline taken before
        // ticking.
        tickUntil(() -> RELEASES.requests() > asked, 400, "an update check");
        // The request is counted before the check reads its answer and reports, so the test gives
        // it real time to finish.
        Thread.sleep(300);
    }

    /** The setting off and on again: a new check 200 ticks later. */
    void checkAgain() throws InterruptedException {
        console("manhunt settings updatecheck false");
        console("manhunt settings updatecheck true");
        checked();
    }

    @Test
    void newerReleaseIsLoggedOnceAndToldToOperators() throws Exception {
        RELEASES.serve("v1.2.0", PAGE);
        StandinPlayer alex = server.join("Alex", true), bob = server.join("Bob", false);
        // 300 ticks covers the first check, which runs 200 ticks after enable.
        tickUntil(() -> told(alex), 300, "the notice to the operator online");
        // The console gets exactly one warning, with both versions and the page.
        assertEquals(List.of("A new version of IxvaDor is out: 1.2.0 (this server runs 1.0.0). Download it at " + PAGE), warnings);

        // Checked again, the console is not told twice; an operator who joins is told.
        checkAgain();
        StandinPlayer carl = server.join("Carl", true), dan = server.join("Dan", false);
        tickUntil(() -> told(carl), 60, "the notice to the operator who joins");
        assertEquals(1, warnings.size(), warnings::toString);
        // Neither non-operator is told at any point.
        assertTrue(!heard(bob) && !heard(dan));
    }

    @Test
    void sameOrOlderReleaseOrCheckOffSaysNothing() throws Exception {
        StandinPlayer alex = server.join("Alex", true);
        // The first check sees v1.0.0, which equals the plugin's version, so nothing is reported.
        checked(); // v1.0.0, the plugin's own
        RELEASES.serve("v0.9.0", "https://example.invalid/releases/v0.9.0");
        checkAgain();
        StandinPlayer carl = server.join("Carl", true);
        ticks(60);
        assertTrue(!heard(alex) && !heard(carl) && warnings.isEmpty(), alex.received() + " " + warnings);

        RELEASES.serve("v1.2.0", PAGE);
        console("manhunt settings updatecheck false");
        int asked = RELEASES.requests();
        // 260 ticks is past the 200-tick delay, so a check would have run if the setting were
        // still on.
        ticks(260);
        StandinPlayer dan = server.join("Dan", true);
        ticks(60);
        // No request at all while the check is off.
        assertEquals(asked, RELEASES.requests());
        assertTrue(!heard(alex) && !heard(dan) && warnings.isEmpty(), warnings.toString());
    }
}
