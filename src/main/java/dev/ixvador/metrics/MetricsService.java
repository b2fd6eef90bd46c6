/*
 * Starts FastStats only when a valid token exists and statistics or error reports are on, and
 * never in the JVM where FastStats first ran. start picks an error-report mode, registers the
 * usage metrics, builds the context and waits for the ready callback. If building throws or the
 * callback never fires, it hands off to shutdown. shutdown clears both fields, so calling it again
 * does nothing.
 */
package dev.ixvador.metrics;

import dev.ixvador.IxvaDorPlugin;
import dev.ixvador.config.Settings;
import dev.ixvador.libs.faststats.ErrorTracker;
import dev.ixvador.libs.faststats.FastStatsContext;
import dev.ixvador.libs.faststats.bukkit.FastStatsBukkit;
import dev.ixvador.libs.faststats.data.Metric;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/** Starts and stops FastStats statistics and error reports. */
public final class MetricsService {

    private final IxvaDorPlugin plugin;
    private FastStatsContext context;
    private ErrorReports errors;

    public MetricsService(IxvaDorPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        String token = UsageStats.token();
        Settings settings = plugin.core().settings();
        boolean metrics = settings.statistics.on();
        boolean errorReports = settings.errorReports.on();
        // Because && binds tighter than ||, this stops on a missing token or when both switches
        // are off; error reports alone are still enough to continue.
        if (token.isEmpty() || !metrics && !errorReports) return;

        // Checked before any builder work so that a first run leaves nothing attached, not even a
        // logger handler.
        if (FirstRun.inThisJvm(plugin.fastStatsConfig())) {
            plugin.getLogger().info("FastStats runs for the first time on this server: Manhunt* sends nothing until the next restart.");
            return;
        }

        // With error reports on and FastStats' own config enabling submitErrors, the mode is
        // TRACK. Otherwise it is NONE when statistics are on and IDLE when they are off.
        ErrorReports.Mode mode = ErrorReports.mode(errorReports, metrics, plugin.fastStatsConfig());
        // A mutable holder the onReady lambda can write to, read after build to see whether the
        // callback ran.
        AtomicBoolean ready = new AtomicBoolean();
        try {
            var builder = FastStatsBukkit.builder(plugin).token(token);
            if (metrics) {
                UsageStats usage = plugin.core().usage();
                // The metrics take method references, so each collection reads whatever
                // UsageStats.update last stored, not a snapshot taken here.
                builder.metrics(f -> f
                        .addMetric(Metric.number(UsageStats.BOTS, usage::bots))
                        .addMetric(Metric.string(UsageStats.LANGUAGE, usage::language))
                        .addMetric(Metric.string(UsageStats.DEFAULT_DIFFICULTY, usage::defaultDifficulty))
                        .create());
            }
            switch (mode) {
                case TRACK -> {
                    // Stored in the field before build, so a failure below still lets shutdown
                    // remove the logger handler.
                    errors = new ErrorReports(plugin.getLogger());
                    // If the finished context will not actually run error tracking,
                    // closeUnlessSent detaches the handler again.
                    builder.errorTrackerService(errors.tracker()).onReady(errors::closeUnlessSent);
                }
                case IDLE -> builder.errorTrackerService(ErrorTracker.contextUnaware());
                // NONE: no error tracker
            }
            context = builder.onReady(c -> ready.set(true)).build();
            context.ready();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "FastStats could not start; no statistics or error reports this time.", e);
            shutdown();
            return;
        }
        // No ready callback means the context never came up, so it is torn down the same way as a
        // failure.
        if (!ready.get()) shutdown();
    }

    /** Shuts the context down and detaches the error reports. */
    public void shutdown() {
        // Each field is nulled after release, so a second shutdown, or one after a failed start,
        // is a no-op.
        if (context != null) {
            context.shutdown();
            context = null;
        }
        if (errors != null) {
            errors.close();
            errors = null;
        }
    }
}
