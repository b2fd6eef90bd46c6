package dev.ixvador.libs.faststats.bukkit;

import dev.ixvador.libs.faststats.Metrics;
import dev.ixvador.libs.faststats.data.Metric;

/**
 * Bukkit-specific implementation.
 */
public sealed interface BukkitMetrics extends Metrics permits BukkitMetricsImpl {

    /**
     * {@inheritDoc}
     */
    sealed interface Factory extends Metrics.Factory permits BukkitMetricsImpl.Factory {

        /**
         * {@inheritDoc}
         */
        @Override
        Factory addMetric(final Metric<?> metric) throws IllegalArgumentException;

        /**
         * {@inheritDoc}
         */
        @Override
        Factory onFlush(final Runnable callback);

        /**
         * {@inheritDoc}
         */
        @Override
        BukkitMetrics create() throws IllegalStateException;
    }
}
