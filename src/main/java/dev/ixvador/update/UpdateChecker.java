package dev.ixvador.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.ixvador.ManhuntHost;
import dev.ixvador.config.Messages;
import dev.ixvador.platform.GamePlayer;
import dev.ixvador.platform.ScheduledTask;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

/**
 * Looks for newer IxvaDor releases every six hours and tells operators when one is out.
 *
 * <p>{@link #check()} is the only thing that touches the network and runs on an async timer;
 * the in-game notices are sent back through the scheduler.
 */
public final class UpdateChecker {

    /** Permission node for operators; the same node the join notice is gated on. */
    public static final String PERMISSION = "ixvador.admin";

    private static final URI LATEST_RELEASE = URI.create(System.getProperty("ixvador.update-url",
            "https://api.github.com/repos/example-maker/IxvaDor/releases/latest"));

    /** First look a few seconds after enable, then every six hours. */
    private static final long FIRST_CHECK_TICKS = 200L;
    /**
     * 432000 ticks is six hours at 20 ticks per second (6 × 3600 × 20); the 200-tick first delay
     * above is ten seconds.
     */
    private static final long INTERVAL_TICKS = 432000L;

    private final ManhuntHost plugin;
    private final String current;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private ScheduledTask task;
    /**
     * Written on the async timer thread and read on the main thread by onJoin and notify, hence
     * volatile.
     */
    private volatile Release available;
    /** The last version we already wrote to the console, so a repeat check stays quiet. */
    private volatile String logged;

    public UpdateChecker(final ManhuntHost plugin, final String current) {
        this.plugin = plugin;
        this.current = current;
    }

    /** Starts or stops checking to match {@code enabled}; safe to call again after a reload. */
    public void apply(final boolean enabled) {
        if (enabled && this.task == null) {
            // The null check keeps a repeated apply(true) from starting a second timer.
            this.task = this.plugin.server().runTimerAsync(this::check, FIRST_CHECK_TICKS, INTERVAL_TICKS);
        } else if (!enabled && this.task != null) {
            this.task.cancel();
            this.task = null;
            // Clearing the result means joins after disabling get no notice, even if a newer
            // release was found.
            this.available = null;
        }
    }

    public void shutdown() {
        this.apply(false);
    }

    /** The newer release we found, or {@code null} while we are current (or before the first check). */
    public Release available() {
        return this.available;
    }

    private void check() {
        try {
            final HttpRequest request = HttpRequest.newBuilder(LATEST_RELEASE)
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "application/vnd.github+json")
                    .header("User-Agent", "IxvaDor/" + this.current)
                    .GET()
                    .build();
            final HttpResponse<String> response = this.http.send(request, HttpResponse.BodyHandlers.ofString());
            // A failed answer leaves the result of the previous check in place.
            if (response.statusCode() != 200) {
                // Any non-200 answer is only logged at fine level.
                this.plugin.logger().fine("Update check: GitHub answered HTTP " + response.statusCode() + ".");
                return;
            }

            final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            // A missing tag_name makes Gson's get return null, so this throws and lands in the
            // catch below.
            final String latest = stripPrefix(json.get("tag_name").getAsString());
            final String url = json.has("html_url")
                    ? json.get("html_url").getAsString()
                    : "https://github.com/example-maker/IxvaDor/releases";

            // A tag with no leading number parses as all zeros, so it never counts as newer.
            if (compare(latest, this.current) <= 0) {
                this.available = null; // current, or unreleased local development build
                return;
            }

            final Release release = new Release(latest, url);
            this.available = release;

            // Say it once per discovered version; the notice itself repeats on every operator join.
            if (!latest.equals(this.logged)) {
                this.logged = latest;
                this.plugin.logger().warning("A new version of IxvaDor is out: " + latest
                        + " (this server runs " + this.current + "). Download it at " + url);
                // The player list and messages are handled through the scheduler, not on this
                // async thread.
                this.plugin.server().runNextTick(() -> {
                    for (final GamePlayer p : this.plugin.server().onlinePlayers()) {
                        this.notify(p, release);
                    }
                });
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag so the thread's owner can still see it.
            Thread.currentThread().interrupt();
        } catch (final Exception e) {
            // No network, bad JSON, whatever: this must never reach an operator as an error.
            this.plugin.logger().log(Level.FINE, "Update check failed", e);
        }
    }

    /** Tells a joining operator about a known-newer version. */
    public void onJoin(final GamePlayer p) {
        final Release release = this.available;
        if (release == null) {
            return;
        }
        // 40 ticks is two seconds; notify checks again at send time, so a logout or a disable in
        // between drops the notice.
        this.plugin.server().runLater(() -> this.notify(p, release), 40L); // let them finish logging in
    }

    private void notify(final GamePlayer p, final Release release) {
        if (!p.isOnline() || !p.hasPermission(PERMISSION) || this.available == null) {
            return;
        }
        final Messages messages = this.plugin.messages();
        final Component link = messages.get("update.download")
                .clickEvent(ClickEvent.openUrl(release.url()))
                .hoverEvent(HoverEvent.showText(messages.get("update.hover")));
        messages.send(p, "update.available",
                Messages.p("version", release.version()),
                Messages.p("current", this.current),
                Messages.c("link", link));
    }

    // ---- version comparison ---------------------------------------------------------------------------------

    private static String stripPrefix(final String tag) {
        final String t = tag.trim();
        // Only one leading v or V is removed.
        return (t.startsWith("v") || t.startsWith("V")) ? t.substring(1) : t;
    }

    /** Compares the leading numeric components ({@code 2.4.0} vs {@code 2.3.9}); {@code <0} when a is older. */
    static int compare(final String a, final String b) {
        final List<Integer> x = numbers(a);
        final List<Integer> y = numbers(b);
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            // Missing components count as zero, so 2.4 and 2.4.0 compare equal.
            final int cmp = Integer.compare(i < x.size() ? x.get(i) : 0, i < y.size() ? y.get(i) : 0);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /** {@code "2.4.0-SNAPSHOT"} becomes [2, 4, 0]; anything non-numeric ends the list. */
    private static List<Integer> numbers(final String version) {
        final List<Integer> out = new ArrayList<>();
        // Anything after the first '-', '+' or space is cut, so 2.4.0-SNAPSHOT compares equal to
        // 2.4.0.
        final String core = stripPrefix(version).split("[-+ ]", 2)[0];
        for (final String part : core.split("\\.")) {
            try {
                out.add(Integer.parseInt(part));
            } catch (final NumberFormatException noop) {
                // Parsing stops at the first non-numeric part, so 2.x.5 gives [2].
                break;
            }
        }
        return out;
    }

    /** A release that is newer than the running build. */
    public record Release(String version, String url) {
    }
}
