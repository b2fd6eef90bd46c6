/*
 * Holds the metrics a context sends and its after-send callback. The Factory collects metrics in
 * the order they are added and keeps only the last onFlush it was given. Its create() takes a
 * snapshot, so adding metrics afterwards leaves any Metrics already made unchanged.
 */
package dev.ixvador.libs.faststats;

import dev.ixvador.libs.faststats.data.Metric;

import java.util.ArrayList;
import java.util.List;

/** The metrics a context sends, and the callback run after each send. */
record SimpleMetrics(List<Metric<?>> metrics, Runnable onFlush) implements Metrics {

    static final class Factory implements Metrics.Factory {

        private final List<Metric<?>> metrics = new ArrayList<>();
        /**
         * A no-op until onFlush is called, so a factory that never sets a callback still yields a
         * runnable one.
         */
        private Runnable onFlush = () -> {};

        @Override
        public Factory addMetric(final Metric<?> metric) {
            metrics.add(metric);
            return this;
        }

        @Override
        public Factory onFlush(final Runnable onFlush) {
            this.onFlush = onFlush;
            return this;
        }

        @Override
        public Metrics create() {
            // List.copyOf gives an unmodifiable snapshot and throws on a null metric.
            return new SimpleMetrics(List.copyOf(metrics), onFlush);
        }
    }
}
