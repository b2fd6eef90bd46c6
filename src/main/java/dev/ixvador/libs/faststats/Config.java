package dev.ixvador.libs.faststats;

import java.util.UUID;

import org.jetbrains.annotations.Contract;

/**
 * Represents the metrics configuration.
 */
public interface Config {

    /**
     * The metrics ID for the server.
     *
     * @return the server ID
     */
    @Contract(pure = true)
    UUID serverId();

    /**
     * Whether metrics collection is enabled.
     *
     * @return whether metrics collection is enabled
     */
    @Contract(pure = true)
    boolean enabled();

    /**
     * Whether to submit metrics.
     *
     * @return whether to submit metrics data
     */
    @Contract(pure = true)
    boolean submitMetrics();

    /**
     * Whether error tracking is enabled.
     *
     * @return whether error tracking is enabled
     */
    @Contract(pure = true)
    boolean errorTracking();

    /**
     * Whether additional metrics should be provided.
     *
     * @return whether to include additional metrics
     */
    @Contract(pure = true)
    boolean additionalMetrics();

    /**
     * Whether debug mode is enabled.
     *
     * @return whether debug mode is enabled
     */
    @Contract(pure = true)
    boolean debug();

}
