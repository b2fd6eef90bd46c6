package dev.ixvador.libs.faststats;

import java.time.Duration;

import org.jetbrains.annotations.Contract;

/**
 * Service that manages feature flags.
 */
public sealed interface FeatureFlagService permits SimpleFeatureFlagService {

    /**
     * Define a boolean feature flag.
     *
     * @return the feature flag
     */
    @Contract(value = "_, _ -> new", pure = true)
    FeatureFlag<Boolean> define(String id, boolean defaultValue);

    /**
     * Define a boolean feature flag.
     *
     * @param attributes attributes associated with this feature flag
     * @return the feature flag
     */
    @Contract(value = "_, _, _ -> new", pure = true)
    FeatureFlag<Boolean> define(String id, boolean defaultValue, Attributes attributes);

    /**
     * Define a string feature flag.
     *
     * @return the feature flag
     */
    @Contract(value = "_, _ -> new", pure = true)
    FeatureFlag<String> define(String id, String defaultValue);

    /**
     * Define a string feature flag.
     *
     * @param attributes attributes associated with this feature flag
     * @return the feature flag
     */
    @Contract(value = "_, _, _ -> new", pure = true)
    FeatureFlag<String> define(String id, String defaultValue, Attributes attributes);

    /**
     * Define a number feature flag.
     *
     * @return the feature flag
     */
    @Contract(value = "_, _ -> new", pure = true)
    FeatureFlag<Number> define(String id, Number defaultValue);

    /**
     * Define a number feature flag.
     *
     * @param attributes attributes associated with this feature flag
     * @return the feature flag
     */
    @Contract(value = "_, _, _ -> new", pure = true)
    FeatureFlag<Number> define(String id, Number defaultValue, Attributes attributes);

    /**
     * The global service attributes.
     *
     * @return the global service attributes
     */
    @Contract(pure = true)
    Attributes getAttributes();

    /**
     * The amount of time to cache the flags.
     *
     * @return the TTL duration
     */
    Duration getTTL();

    /**
     * The service factory.
     */
    sealed interface Factory permits SimpleFeatureFlagService.Factory {

        /**
         * Assign this service a set of attributes.
         *
         * @param attributes the attributes
         * @return this factory
         */
        @Contract(mutates = "this")
        Factory attributes(Attributes attributes);

        /**
         * Set an amount of time to cache the flags.
         *
         * @param ttl the TTL
         * @return this factory
         */
        @Contract(mutates = "this")
        Factory ttl(Duration ttl) throws IllegalArgumentException;

        /**
         * Create a new instance of this service.
         *
         * @return new service instance
         */
        @Contract(value = " -> new", pure = true)
        FeatureFlagService create() throws IllegalArgumentException;

    }

}
