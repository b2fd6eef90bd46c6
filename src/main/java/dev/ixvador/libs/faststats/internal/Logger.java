package dev.ixvador.libs.faststats.internal;

import java.util.logging.Level;

import org.jspecify.annotations.Nullable;

/** A logger of the library, made by a {@link LoggerFactory} for one calling class. */
public interface Logger {

    /** The name of the class the logger was made for. */
    String caller();

    LoggerFactory factory();

    void print(LogLevel level, @Nullable Throwable throwable, String message);

    /** The levels the library prints at, each with its {@link java.util.logging} level. */
    enum LogLevel {
        INFO(Level.INFO),
        WARN(Level.WARNING);

        private final Level level;

        LogLevel(Level level) {
            this.level = level;
        }

        public Level getLevel() {
            return level;
        }
    }
}
