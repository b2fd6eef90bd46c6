package dev.ixvador.metrics;

import dev.ixvador.config.Settings;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.YamlFiles;

import java.io.File;
import java.util.logging.Logger;

/**
 * Carries a global bStats opt-out from the shared {@code bstats/config.txt} over into
 * Manhunt*'s FastStats settings.
 */
public final class BStatsOptOut {

    private BStatsOptOut() {}

    /** True when the shared {@code bstats/config.txt} opts out of <em>all</em> plugins. */
    public static boolean isOff(YamlFiles yaml, File bStatsConfig) {
        // A missing path or a non-regular file means there is no global opt-out, so the FastStats
        // settings are left as they are.
        if (bStatsConfig == null || !bStatsConfig.isFile()) return false;
        // Only an explicit enabled: false counts as an opt-out. A missing key defaults to true.
        return !yaml.load(bStatsConfig).getBoolean("enabled", true);
    }

    /** Turns off both statistics and error reports in the config. */
    public static void turnOff(ConfigNode config) {
        config.set(Settings.STATISTICS_PATH, false);
        config.set(Settings.ERROR_REPORTS_PATH, false);
    }

    /** Same as {@link #turnOff(ConfigNode)}, for the settings already in memory. */
    public static void turnOff(Settings settings) {
        settings.statistics.set(false);
        settings.errorReports.set(false);
    }

    /** One info line telling the operator that the bStats opt-out was carried over. */
    public static void logCarriedOver(Logger logger) {
        logger.info("bStats was off for every plugin, so FastStats starts off too (faststats section in config.yml).");
    }
}
