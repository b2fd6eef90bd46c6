package dev.ixvador.libs.faststats;

import dev.ixvador.libs.faststats.data.Metric;

import org.jetbrains.annotations.Contract;

/**
 * The main Metrics API that manages and submits statistical data.
 */
public sealed interface Metrics permits SimpleMetrics {

    /**
     * The Metrics factory.
     * <p>
     * Used to create an instance of {@link Metrics}.
     */
    sealed interface Factory permits SimpleMetrics.Factory {

        /**
         * Adds a metric.
         *
         * @param metric The {@link Metric} to add
         * @return {@link Metrics.Factory} for chaining
         */
        @Contract(mutates = "this")
        Metrics.Factory addMetric(Metric<?> metric) throws IllegalArgumentException;

        /**
         * Callback invoked on flush.
         *
         * @param onFlush the callback to invoke
         * @return {@link Metrics.Factory} for chaining
         */
        @Contract(mutates = "this")
        Metrics.Factory onFlush(Runnable onFlush);

        /**
         * Constructs a {@link Metrics} instance.
         *
         * @return a {@link Metrics} instance
         */
        @Contract(value = " -> new", pure = true)
        Metrics create() throws IllegalStateException;

    }

}
