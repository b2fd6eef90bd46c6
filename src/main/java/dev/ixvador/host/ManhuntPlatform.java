package dev.ixvador.host;

import dev.ixvador.ManhuntCore;
import dev.ixvador.platform.GameServer;
import dev.ixvador.platform.YamlFiles;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Everything the core has to ask of its embedding environment: the game's services, the plugin's files and
 * lifecycle, and the platform-specific {@link PlatformServices} (built via {@link #services(ManhuntCore)}).
 */
public interface ManhuntPlatform {

    GameServer server();

    YamlFiles yaml();

    Logger logger();

    /** The plugin's own data folder. */
    File dataFolder();

    /**
     * FastStats' config file path — by default {@code faststats/config.properties} in the parent directory
     * of this plugin's data folder.
     */
    default File fastStatsConfig() {
        // A data folder of plugins/Manhunt gives plugins/faststats/config.properties, a path
        // shared by every plugin in that parent folder. With no parent, new File(null, ...)
        // resolves against the working directory instead.
        return new File(new File(dataFolder().getParentFile(), "faststats"), "config.properties");
    }

    /**
     * bStats' config file path; {@code null} by default.
     */
    default File bStatsConfig() {
        // Null means there is no bStats config file, so callers must handle a null return.
        return null;
    }

    /** Open a bundled resource stream. */
    InputStream resource(String path);

    /** Copy a bundled resource into the data folder. */
    void saveResource(String path);

    /** The plugin version. */
    String version();

    /** The plugin description. */
    String description();

    /**
     * Builds the platform-specific services the core calls.
     */
    PlatformServices services(ManhuntCore core);

    /**
     * Bring the plugin up on the platform.
     */
    void start(ManhuntCore core);

    /** Called once the core has started. */
    void started(ManhuntCore core);
}
