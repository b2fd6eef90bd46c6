package dev.ixvador.libs.faststats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.UUID;

/** The config file every plugin on the server shares, written with everything on when it is missing. */
record SimpleConfig(UUID serverId, boolean enabled, boolean submitMetrics, boolean errorTracking,
                    boolean additionalMetrics, boolean debug) implements Config {

    /** Reads the file, first writing it and setting {@code faststats.first-run} when it is missing. */
    static SimpleConfig read(final File file) {
        try {
            if (!file.isFile()) {
                Files.createDirectories(file.toPath().getParent());
                Files.writeString(file.toPath(), "# FastStats: anonymous usage statistics and error reports of the plugins on this server.\n"
                        + "serverId=" + UUID.randomUUID() + "\nenabled=true\nsubmitMetrics=true\nsubmitErrors=true\n"
                        + "additionalMetrics=true\ndebug=false\n");
                // Nothing is sent in the run that wrote the file, so the owner can turn it off first.
                System.setProperty("faststats.first-run", "true");
            }
            final Properties props = new Properties();
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(in);
            }
            // The system property turns FastStats off for every plugin in this JVM.
            final boolean enabled = Boolean.parseBoolean(System.getProperty("faststats.enabled", "true")) && on(props, "enabled");
            return new SimpleConfig(UUID.fromString(props.getProperty("serverId", "").trim()), enabled,
                    enabled && on(props, "submitMetrics"), enabled && on(props, "submitErrors"),
                    on(props, "additionalMetrics"), Boolean.parseBoolean(props.getProperty("debug", "false").trim()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean on(final Properties props, final String key) { // a missing key counts as true
        return Boolean.parseBoolean(props.getProperty(key, "true").trim());
    }
}
