package dev.ixvador.libs.faststats;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ixvador.libs.faststats.internal.Logger;
import dev.ixvador.libs.faststats.internal.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Sends a plugin's metrics and tracked errors to FastStats with its token: from {@link #ready()} on,
 * 30 seconds after it, then every 30 minutes and once more on {@link #shutdown()}, off the main thread.
 */
public final class FastStatsContext {

    private static final Gson GSON = new Gson();

    /** The collect service; the system property {@code faststats.url} points it elsewhere. */
    private final String url = System.getProperty("faststats.url", "https://metrics.faststats.dev");
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final SimpleConfig config;
    private final Logger logger;
    private final String token;
    private final @Nullable SimpleMetrics metrics;
    private final @Nullable SimpleErrorTrackerService errors;
    private final List<Consumer<FastStatsContext>> onReady;
    private @Nullable ScheduledExecutorService timer;

    private FastStatsContext(final Builder builder) {
        config = SimpleConfig.read(builder.configFile);
        logger = builder.loggers.getLogger(FastStatsContext.class);
        token = builder.token;
        metrics = builder.metrics;
        errors = builder.errors;
        onReady = List.copyOf(builder.onReady);
    }

    /** A builder whose context reads (or, on the first run, writes) {@code configFile}. */
    public static Builder builder(final File configFile, final LoggerFactory loggers) {
        return new Builder(configFile, loggers);
    }

    public Config getConfig() {
        return config;
    }

    public Optional<ErrorTrackerService> errorTrackerService() {
        return Optional.ofNullable(errors);
    }

    /** Starts sending and runs the onReady callbacks, unless FastStats is off or runs for the first time. */
    public void ready() {
        if (Boolean.getBoolean("faststats.first-run") || !config.enabled()) return;
        timer = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform().name("FastStats").daemon().factory());
        timer.scheduleAtFixedRate(this::flush, 30, 30 * 60, TimeUnit.SECONDS);
        onReady.forEach(callback -> callback.accept(this));
    }

    /** Sends once more and stops, waiting a few seconds for that last send. */
    public void shutdown() {
        if (timer == null) return;
        timer.execute(this::flush);
        timer.shutdown();
        try {
            timer.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        timer = null;
    }

    private void flush() {
        try {
            if (metrics != null && config.submitMetrics()) {
                final JsonObject values = new JsonObject();
                metrics.metrics().forEach(metric -> values.add(metric.id(), GSON.toJsonTree(metric.value().get())));
                post("/v1/collect", "metrics", values);
                metrics.onFlush().run();
            }
            if (errors != null) {
                final JsonArray list = new JsonArray();
                errors.trackers.forEach(tracker -> tracker.drainTo(list));
                if (config.errorTracking() && !list.isEmpty()) post("/v1/error", "errors", list);
            }
        } catch (IOException | RuntimeException e) {
            if (config.debug()) logger.print(Logger.LogLevel.WARN, e, "FastStats could not send");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void post(final String path, final String key, final JsonElement content) throws IOException, InterruptedException {
        final JsonObject body = new JsonObject();
        body.addProperty("serverId", config.serverId().toString());
        body.add(key, content);
        final HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        final int status = http.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        if (config.debug()) logger.print(Logger.LogLevel.INFO, null, "FastStats " + path + ": HTTP " + status + " for " + body);
    }

    /** Collects the token, the metrics, the error tracker and the onReady callbacks of a context. */
    public static final class Builder {

        private final File configFile;
        private final LoggerFactory loggers;
        private final List<Consumer<FastStatsContext>> onReady = new ArrayList<>();
        private String token = "";
        private @Nullable SimpleMetrics metrics;
        private @Nullable SimpleErrorTrackerService errors;

        private Builder(final File configFile, final LoggerFactory loggers) {
            this.configFile = configFile;
            this.loggers = loggers;
        }

        public Builder token(final String token) {
            this.token = token;
            return this;
        }

        /** The metrics to send, made by {@code metrics} from a fresh factory. */
        public Builder metrics(final Function<Metrics.Factory, Metrics> metrics) {
            this.metrics = (SimpleMetrics) metrics.apply(new SimpleMetrics.Factory());
            return this;
        }

        /** Sends the errors of {@code tracker}, which becomes the global tracker. */
        public Builder errorTrackerService(final ErrorTracker tracker) {
            errors = new SimpleErrorTrackerService(tracker);
            return this;
        }

        public Builder onReady(final Consumer<FastStatsContext> callback) {
            onReady.add(callback);
            return this;
        }

        public FastStatsContext build() {
            return new FastStatsContext(this);
        }
    }
}
