package dev.ixvador.libs.faststats;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Contract;

/**
 * Represents a feature flag.
 */
public sealed interface FeatureFlag<T> permits SimpleFeatureFlag {

    /**
     * The feature flag ID.
     *
     * @return the feature flag ID
     */
    @Contract(pure = true)
    String getId();

    /**
     * The feature flag type.
     *
     * @return the feature flag type
     */
    @Contract(pure = true)
    Type getType();

    /**
     * The class of the value of the feature flag.
     *
     * @return the class of the value of the feature flag
     */
    @Contract(pure = true)
    Class<T> getTypeClass();

    /**
     * The cached value of the feature flag, if any.
     *
     * @return the feature flag value
     * @see #whenReady()
     */
    @Contract(pure = true)
    Optional<T> getCached();

    /**
     * Returns the expiration time of the feature flag (if cached).
     *
     * @return the expiration time
     */
    @Contract(pure = true)
    Optional<Instant> getExpiration();

    /**
     * Whether the entry has expired.
     *
     * @return {@code true} if the entry has expired, {@code false} otherwise
     */
    @Contract(pure = true)
    boolean isExpired();

    /**
     * Whether the entry is valid.
     *
     * @return {@code true} if the entry is valid, {@code false} otherwise
     */
    @Contract(pure = true)
    boolean isValid();

    /**
     * The feature flag value, once it is available.
     *
     * @return the feature flag value
     * @see #getCached()
     */
    CompletableFuture<T> whenReady();

    /**
     * Fetch a fresh feature flag value.
     *
     * @return {@link CompletableFuture} for the feature flag value
     */
    @Contract(mutates = "this")
    CompletableFuture<T> fetch();

    /**
     * Opt-in to this feature flag.
     *
     * @return {@link CompletableFuture} for the feature flag value
     */
    @Contract(mutates = "this")
    CompletableFuture<T> optIn();

    /**
     * Opt-out of this feature flag.
     *
     * @return {@link CompletableFuture} for the feature flag value
     */
    @Contract(mutates = "this")
    CompletableFuture<T> optOut();

    /**
     * The default value of this feature flag.
     *
     * @return the default value of this feature flag
     */
    @Contract(pure = true)
    T getDefaultValue();

    /**
     * Feature Flag Type.
     */
    enum Type {
        /**
         * The three kinds line up with the three define overloads of FeatureFlagService: String,
         * boolean and Number defaults. Reordering these constants changes their ordinal() values.
         */
        STRING,
        /**
         * Used for flags whose value class is Boolean.
         */
        BOOLEAN,
        /**
         * Used for flags whose value class is Number itself, not a specific subtype, so callers
         * read it through doubleValue() or a similar accessor.
         */
        NUMBER,
    }

}
