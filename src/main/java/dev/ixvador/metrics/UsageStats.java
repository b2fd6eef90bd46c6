package dev.ixvador.metrics;

import dev.ixvador.ManhuntCore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

/** The usage statistics collected by FastStats, and the shipped FastStats token ({@link #token()}). */
public final class UsageStats {

    public static final String BOTS = "bots";
    public static final String LANGUAGE = "plugin_language";
    public static final String DEFAULT_DIFFICULTY = "default_difficulty";

    /** Update interval in ticks (60 seconds). */
    public static final int UPDATE_TICKS = 1200;

    /**
     * The token must be exactly 32 lowercase letters or digits. Anything else yields the empty
     * token, which MetricsService treats as disabled.
     */
    private static final Pattern TOKEN = Pattern.compile("[a-z0-9]{32}");

    /** Written by {@link #update(ManhuntCore)}, read by the metric threads. */
    private volatile int bots;

    /**
     * Written by update and read by the metric threads. The value is null until update first runs.
     */
    private volatile String language;
    private volatile String defaultDifficulty;

    public void update(ManhuntCore core) {
        // Each field is written separately, so a reader may see values from two different updates.
        bots = core.botManager().aliveBots().size();
        language = core.messages().language();
        defaultDifficulty = core.settings().defaultDifficulty.get().configName();
    }

    public int bots() {
        return bots;
    }

    public String language() {
        return language;
    }

    public String defaultDifficulty() {
        return defaultDifficulty;
    }

    /**
     * The shipped FastStats token from {@code ixvador.properties}, or an empty string
     * if it is missing, unreadable or not in the expected format.
     */
    public static String token() {
        try (InputStream in = UsageStats.class.getResourceAsStream("/ixvador.properties")) {
            if (in == null) return "";
            Properties props = new Properties();
            props.load(in);
            // Surrounding whitespace is trimmed before the format check.
            String token = props.getProperty("faststats-token", "").trim();
            return TOKEN.matcher(token).matches() ? token : "";
        } catch (IOException e) {
            return "";
        }
    }
}
