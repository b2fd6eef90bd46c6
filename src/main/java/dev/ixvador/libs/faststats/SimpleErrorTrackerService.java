package dev.ixvador.libs.faststats;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The trackers whose errors a context sends; the first one is the global tracker. */
final class SimpleErrorTrackerService implements ErrorTrackerService {

    final List<ErrorTracker> trackers = new CopyOnWriteArrayList<>();

    SimpleErrorTrackerService(final ErrorTracker global) {
        trackers.add(global);
    }

    @Override
    public ErrorTracker globalErrorTracker() {
        return trackers.getFirst();
    }

    @Override
    public ErrorTrackerService registerErrorTracker(final ErrorTracker errorTracker) {
        trackers.add(errorTracker);
        return this;
    }
}
