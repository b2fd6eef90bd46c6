package dev.ixvador.libs.faststats.data;

import java.util.function.Supplier;

/** One value sent under its source id, read again at every send. */
public record Metric<T>(@SourceId String id, Supplier<T> value) {

    public static Metric<Number> number(@SourceId String id, Supplier<Number> value) {
        return new Metric<>(id, value);
    }

    public static Metric<String> string(@SourceId String id, Supplier<String> value) {
        return new Metric<>(id, value);
    }
}
