package dev.ixvador.libs.faststats;

import java.util.Optional;

import org.jetbrains.annotations.Contract;

/**
 * Represents information about the SDK.
 */
public sealed interface SdkInfo permits SimpleSdkInfo {

    /**
     * The build ID of the SDK, if any.
     *
     * @return The build ID of the SDK
     */
    Optional<String> getBuildId();

    /**
     * The name of the SDK.
     *
     * @return the SDK name
     */
    String getName();

    /**
     * The version of the SDK.
     *
     * @return The version of the SDK
     */
    String getVersion();

    /**
     * The user agent of the SDK.
     *
     * @return the user agent
     */
    String getUserAgent();

    /**
     * The user agent provider for the SDK.
     * <p>
     * This callback is used to format the user agent string.
     */
    interface UserAgentProvider {

        /**
         * Gets the user agent of the SDK.
         *
         * @param sdkInfo The SDK information
         * @return The user agent
         */
        @Contract(pure = true)
        String getUserAgent(SdkInfo sdkInfo);
    }

}
