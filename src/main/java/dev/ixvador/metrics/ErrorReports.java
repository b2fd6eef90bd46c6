package dev.ixvador.metrics;

import dev.ixvador.libs.faststats.ErrorTracker;
import dev.ixvador.libs.faststats.FastStatsContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Error reporting: a handler on the plugin logger forwards SEVERE records with a
 * throwable to the error tracker, which only keeps errors whose stack trace runs
 * through Manhunt*'s own classes.
 */
public final class ErrorReports {

    /** Only our own package: other plugins' problems must not end up under our name. */
    private static final String OUR_PACKAGE = "dev.ixvador.";
    /** Our bundled libraries, which do not count as our own code. */
    private static final String OUR_LIBRARIES = OUR_PACKAGE + "libs.";
    /** SnakeYAML errors are configuration mistakes, not bugs. */
    private static final String YAML_PACKAGE = "org.yaml.snakeyaml.";

    private final ErrorTracker tracker;
    private final Logger logger;
    private final Handler handler;

    /** Creates the tracker and attaches its handler to the logger. */
    public ErrorReports(Logger logger) {
        this.logger = logger;
        tracker = ErrorTracker.contextAware(ErrorReports.class.getClassLoader());
        // Drops every error whose trace never passes through our own classes, including errors
        // that only reach our bundled libraries.
        tracker.addExclusionRule((thread, error) -> !isOurs(error));
        handler =
                new Handler() {
                    @Override
                    public void publish(LogRecord record) {
                        // Runs for every record on this logger. Only SEVERE records with a
                        // throwable and no SnakeYAML cause reach the tracker.
                        if (isReported(record)) tracker.trackError(record.getThrown());
                    }

                    @Override
                    public void flush() {}

                    @Override
                    public void close() {}
                };
        logger.addHandler(handler);
    }

    /** How error reporting is set up for FastStats. */
    public enum Mode {
        /** No error tracker. */
        NONE,
        /** Our logger-backed tracker. */
        TRACK,
        /** A context-unaware tracker. */
        IDLE
    }

    /**
     * Picks the tracker setup. With error reports off, the result is NONE. If FastStats' own
     * config submits errors, it is TRACK. Otherwise statistics on gives NONE and statistics off
     * gives IDLE.
     */
    public static Mode mode(boolean errorReports, boolean statistics, File fastStatsConfig) {
        if (!errorReports) return Mode.NONE;
        if (sentBy(fastStatsConfig)) return Mode.TRACK;
        return statistics ? Mode.NONE : Mode.IDLE;
    }

    /**
     * Whether FastStats' own config file enables it together with error submission.
     * An unreadable file counts as not enabled.
     */
    public static boolean sentBy(File fastStatsConfig) {
        // Parsing means any property value other than "true" (ignoring case) turns this off. An
        // unset property counts as enabled.
        if (!Boolean.parseBoolean(System.getProperty("faststats.enabled", "true"))) return false;
        // Boolean.getBoolean is true only when the property is set to "true".
        if (Boolean.getBoolean(FirstRun.PROPERTY)) return false;
        if (!fastStatsConfig.isFile()) return false;
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(fastStatsConfig.toPath())) {
            props.load(in);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        return isTrue(props, "enabled") && isTrue(props, "submitErrors");
    }

    private static boolean isTrue(Properties props, String key) { // a missing key counts as true
        // The value is trimmed. Anything other than "true" (ignoring case) counts as false.
        return Boolean.parseBoolean(props.getProperty(key, "true").trim());
    }

    public ErrorTracker tracker() {
        return tracker;
    }

    /** Detaches again unless the context actually runs error tracking. */
    public void closeUnlessSent(FastStatsContext context) {
        // If tracking is not actually running, the logger handler and the error context are
        // removed again.
        boolean sent =
                !Boolean.getBoolean(FirstRun.PROPERTY)
                        && context.getConfig().errorTracking()
                        && context.errorTrackerService().isPresent();
        if (!sent) close();
    }

    /** Removes the logger handler and detaches the tracker's error context. */
    public void close() {
        logger.removeHandler(handler);
        tracker.detachErrorContext();
    }

    /**
     * Whether a stack trace, including its causes, runs through our own classes
     * outside the bundled libraries.
     */
    static boolean isOurs(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        // The identity set ends the walk on a cyclic cause chain, which would otherwise loop
        // forever.
        for (Throwable t = error; t != null && seen.add(t); t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                String name = frame.getClassName();
                // Classes under the libs subpackage share our prefix, so they must be ruled out
                // explicitly.
                if (name.startsWith(OUR_PACKAGE) && !name.startsWith(OUR_LIBRARIES)) return true;
            }
        }
        return false;
    }

    /**
     * Whether a log record becomes a report: it must be SEVERE, carry a throwable,
     * and have no SnakeYAML exception in its cause chain.
     */
    static boolean isReported(LogRecord record) {
        Throwable thrown = record.getThrown();
        // Levels are compared by int value, so custom levels above SEVERE are reported too.
        if (thrown == null || record.getLevel().intValue() < Level.SEVERE.intValue()) return false;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable t = thrown; t != null && seen.add(t); t = t.getCause()) {
            if (t.getClass().getName().startsWith(YAML_PACKAGE)) return false;
        }
        return true;
    }
}
