package dev.ixvador.metrics;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/** Whether FastStats runs for the first time in this JVM. */
public final class FirstRun {

    static final String PROPERTY = "faststats.first-run";

    private FirstRun() {}

    /**
     * True when the first-run property is set, or when the FastStats config file was
     * created after this JVM started.
     */
    public static boolean inThisJvm(File fastStatsConfig) {
        // The JVM start time and the file's creation time are both epoch milliseconds. A config
        // file created during this run therefore means a first run.
        return Boolean.getBoolean(PROPERTY) || createdSince(fastStatsConfig, ManagementFactory.getRuntimeMXBean().getStartTime());
    }

    /** Creation time on or after {@code since}; an unreadable creation time counts as a first run. */
    static boolean createdSince(File file, long since) {
        // A missing file is not taken as a first run here.
        if (!file.isFile()) return false;
        try {
            return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis() >= since;
        } catch (IOException e) {
            // If the creation time cannot be read, the check errs towards a first run, and
            // MetricsService then sends nothing.
            return true;
        }
    }
}
