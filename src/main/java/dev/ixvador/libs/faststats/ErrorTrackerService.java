package dev.ixvador.libs.faststats;

import org.jetbrains.annotations.Contract;

/**
 * A service that owns the {@link ErrorTracker}s.
 *
 * <p>This provides:
 * <ul>
 *   <li>Access to the {@link #globalErrorTracker() global} {@link ErrorTracker}</li>
 *   <li>The ability to {@link #registerErrorTracker(ErrorTracker) register} a {@link ErrorTracker}</li>
 * </ul>
 */
public sealed interface ErrorTrackerService permits SimpleErrorTrackerService {

    /**
     * The global {@link ErrorTracker}.
     *
     * @return the global {@link ErrorTracker}
     */
    @Contract(pure = true)
    ErrorTracker globalErrorTracker();

    /**
     * Register an {@link ErrorTracker}.
     *
     * @param errorTracker the {@link ErrorTracker} to register
     * @return this service
     */
    @Contract(value = "_ -> this", mutates = "this")
    ErrorTrackerService registerErrorTracker(ErrorTracker errorTracker);

}
