package dev.ixvador.config.upgrade;

import dev.ixvador.config.Settings;
import dev.ixvador.metrics.BStatsOptOut;
import dev.ixvador.platform.ConfigNode;
import dev.ixvador.platform.YamlFiles;
import dev.ixvador.util.SafeFiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Writes and upgrades {@code config.yml}: creating it from the bundled file and applying the {@link #VERSIONS
 * version} steps when the file was written by an older IxvaDor.
 * <p>
 * A changed file is rewritten from the bundled copy, with the user's values carried over; the old file is copied to
 * the {@code old/} folder first.
 */
public final class ConfigUpgrade {
    /** The steps that update {@code config.yml}, versioned by its {@code config-version} key. */
    public static final FileVersions VERSIONS = new FileVersions("config-version", 1, List.of(
        FileVersions.nothing(), FileVersions.nothing()));

    /** The config version below which a FastStats opt-out is carried over. */
    public static final int FASTSTATS = 2;

    private ConfigUpgrade() {
    }

    /**
     * Writes {@code config.yml} from the bundled file, turning FastStats off in it when {@code fastStatsOff} is set.
     *
     * @return whether the file was written; failure to write it is already reported in the log
     */
    public static boolean create(YamlFiles yaml, File dataFolder, Supplier<InputStream> bundled, boolean fastStatsOff, Logger logger) {
        try {
            Files.createDirectories(dataFolder.toPath());
            // The opt-out is written into the temporary copy before the swap, so config.yml never
            // appears with FastStats on.
            write(dataFolder, bundled, temporary -> {
                if (fastStatsOff) {
                    ConfigNode cfg = yaml.load(temporary.toFile());
                    BStatsOptOut.turnOff(cfg);
                    yaml.save(cfg, temporary.toFile());
                }
            });
        } catch (IOException e) {
            logger.warning("Could not write config.yml: " + e.getMessage());
            return false;
        }
        // This is logged only once the file was written.
        if (fastStatsOff) BStatsOptOut.logCarriedOver(logger);
        return true;
    }

    /**
     * {@link #upgrade(YamlFiles, File, Supplier, Settings, Logger, boolean)} without carrying a FastStats opt-out
     * over.
     */
    public static int upgrade(YamlFiles yaml, File dataFolder, Supplier<InputStream> bundled, Settings settings, Logger logger) {
        return upgrade(yaml, dataFolder, bundled, settings, logger, false);
    }

    /**
     * Upgrades a {@code config.yml} an older IxvaDor wrote: the steps are applied, the values are loaded into
     * {@code settings} and the file is rewritten, and the previous file is kept in the {@code old/} folder.
     * <p>
     * A file from a newer version is read as it is and not saved. A file that can't be read is reported in the log and
     * left untouched rather than overwritten.
     *
     * @param fastStatsOff whether FastStats should be turned off in a file older than {@link #FASTSTATS}
     * @return the version the file had, or the latest version when the file is newer
     */
    public static int upgrade(YamlFiles yaml, File dataFolder, Supplier<InputStream> bundled, Settings settings, Logger logger,
                              boolean fastStatsOff) {
        File config = new File(dataFolder, "config.yml");
        ConfigNode node = yaml.load(config);
        int from = VERSIONS.versionOf(node);
        int latest = VERSIONS.latest();
        // This is checked before the version is compared. An unreadable file loads to no keys, so
        // it would read as the first version and be upgraded and overwritten.
        if (FileVersions.unreadable(node, config)) {
            logger.warning("config.yml can't be read (see the error above), so it isn't updated: fix it and restart.");
            return from;
        }
        if (from > latest) {
            logger.warning("config.yml is from a newer IxvaDor (version " + from + "; this one writes " + latest
                + "): it is read as it is.");
            return latest;
        }
        // An up-to-date file gets no backup and no rewrite.
        if (from == latest) return latest;
        VERSIONS.upgrade(node);
        // Only files below version 2 get the opt-out. Newer files already have their own setting.
        boolean carryOver = fastStatsOff && from < FASTSTATS;
        if (carryOver) BStatsOptOut.turnOff(node);
        // A version-1 file goes to old/config-v1.yml, replacing any earlier backup of that
        // version.
        File backup = new File(new File(dataFolder, "old"), "config-v" + from + ".yml");
        try {
            Files.createDirectories(backup.getParentFile().toPath());
            // The backup is taken before anything is written. If the rewrite fails, config.yml is
            // still the old file and the copy also exists.
            Files.copy(config.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // Settings must hold the user's values before rewrite. The rewritten file starts from
            // the bundled copy, and only what settings saves is carried over.
            settings.load(node, logger);
            rewrite(yaml, dataFolder, bundled, settings);
        } catch (IOException e) {
            logger.warning("Could not update config.yml to version " + latest + ": " + e.getMessage());
            // On failure the file's own version is still returned, and the update runs again next
            // time.
            return from;
        }
        logger.info("config.yml updated to version " + latest + " (new options added with their comments); the"
            + " previous one is in old/" + backup.getName() + ".");
        if (carryOver) BStatsOptOut.logCarriedOver(logger);
        return from;
    }

    /**
     * Rewrites {@code config.yml} from the bundled copy, with {@code settings} saved into it.
     *
     * @throws IOException if the file cannot be written or the bundled copy is missing
     */
    public static void rewrite(YamlFiles yaml, File dataFolder, Supplier<InputStream> bundled, Settings settings)
        throws IOException {
        write(dataFolder, bundled, temporary -> settings.saveOrThrow(yaml, temporary.toFile()));
    }

    /**
     * Whether {@code config.yml} is missing, legacy, or older than {@link #FASTSTATS}.
     */
    public static boolean withoutFastStats(YamlFiles yaml, File config) {
        // A missing or legacy file short-circuits before the file is loaded.
        return !config.isFile() || Settings.isLegacy(yaml, config)
            || VERSIONS.versionOf(yaml.load(config)) < FASTSTATS;
    }

    /**
     * Writes the bundled copy into a temporary file, applies {@code change} to it, and swaps it over the real file,
     * so no change ever starts from a half-written file.
     */
    private static void write(File dataFolder, Supplier<InputStream> bundled, Change change) throws IOException {
        // The temporary file sits next to config.yml, so the swap stays in one folder.
        Path temporary = Files.createTempFile(dataFolder.toPath(), "config-", ".tmp");
        try {
            try (InputStream in = bundled.get()) {
                // A null stream from the supplier is reported as a missing bundled file.
                if (in == null) throw new IOException("Missing bundled config.yml");
                Files.copy(in, temporary, StandardCopyOption.REPLACE_EXISTING);
            }
            change.apply(temporary);
            SafeFiles.replace(temporary, new File(dataFolder, "config.yml").toPath());
        } finally {
            // Runs on success and failure alike. deleteIfExists does nothing once the swap has
            // moved the file away.
            Files.deleteIfExists(temporary);
        }
    }

    /** A change applied to the fresh bundled copy before it replaces the file. */
    @FunctionalInterface
    private interface Change {
        void apply(Path temporary) throws IOException;
    }
}
