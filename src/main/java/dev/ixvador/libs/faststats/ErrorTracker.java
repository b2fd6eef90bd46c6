package dev.ixvador.libs.faststats;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import org.jspecify.annotations.Nullable;

/** Keeps the errors handed to it, less those its exclusion rules match, until its context sends them. */
public final class ErrorTracker {

    private final List<BiPredicate<Thread, Throwable>> exclusions = new CopyOnWriteArrayList<>();
    private final Queue<TrackedError> pending = new ConcurrentLinkedQueue<>();
    private final @Nullable ClassLoader loader;
    private final Thread.@Nullable UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    private final Thread.UncaughtExceptionHandler hook = this::uncaught;
    private volatile boolean attached;

    private ErrorTracker(final @Nullable ClassLoader loader) {
        this.loader = loader;
        attached = loader != null;
        if (attached) Thread.setDefaultUncaughtExceptionHandler(hook);
    }

    /** A tracker that also takes the uncaught errors thrown through classes of {@code loader}. */
    public static ErrorTracker contextAware(final ClassLoader loader) {
        return new ErrorTracker(loader);
    }

    /** A tracker that takes only the errors handed to it. */
    public static ErrorTracker contextUnaware() {
        return new ErrorTracker(null);
    }

    /** Drops every error for which {@code rule} is true. */
    public void addExclusionRule(final BiPredicate<Thread, Throwable> rule) {
        exclusions.add(rule);
    }

    public TrackedError trackError(final Throwable error) {
        return track(Thread.currentThread(), error);
    }

    /** Stops taking uncaught errors and puts back the handler found before, if none came after. */
    public void detachErrorContext() {
        attached = false;
        if (Thread.getDefaultUncaughtExceptionHandler() == hook) Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    private TrackedError track(final Thread thread, final Throwable error) {
        final TrackedError tracked = new TrackedError(error);
        if (exclusions.stream().noneMatch(rule -> rule.test(thread, error))) pending.add(tracked);
        return tracked;
    }

    private void uncaught(final Thread thread, final Throwable error) {
        if (attached && throughLoader(error)) track(thread, error).handled(false);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        } else { // what the JVM prints when there is no handler
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            error.printStackTrace();
        }
    }

    private boolean throughLoader(final Throwable error) {
        for (StackTraceElement frame : error.getStackTrace()) {
            try {
                if (Class.forName(frame.getClassName(), false, loader).getClassLoader() == loader) return true;
            } catch (ClassNotFoundException | LinkageError e) {
                // a class the loader cannot see is not one of its own
            }
        }
        return false;
    }

    /** Moves the pending errors into {@code errors}. */
    void drainTo(final JsonArray errors) {
        for (TrackedError tracked; (tracked = pending.poll()) != null; ) errors.add(tracked.json());
    }

    /** One tracked error, sent as handled unless told otherwise. */
    public static final class TrackedError {

        private final Throwable error;
        private volatile boolean handled = true;

        private TrackedError(final Throwable error) {
            this.error = error;
        }

        public TrackedError handled(final boolean handled) {
            this.handled = handled;
            return this;
        }

        private JsonObject json() {
            final StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            final JsonObject json = new JsonObject();
            json.addProperty("type", error.getClass().getName());
            json.addProperty("message", error.getMessage());
            json.addProperty("stack", trace.toString());
            json.addProperty("handled", handled);
            return json;
        }
    }
}
